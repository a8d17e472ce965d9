/*
 * Shows the form string for DisplayField in a TextView, either a plain one or the caption label
 * inside an ActivityCaption; visibility changes only when a "Visible" property exists.
 */
package com.velbetra.agent.FormEngine;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.DataItem.DataKey;

public class FormElementLabel extends FormElement {

    private TextView _textView;
    private boolean isCaption = false;

    public FormElementLabel(View label, DataKey ruleOutKey, FormManager mgr) throws IllegalArgumentException {
        super(ruleOutKey, mgr);

        // A caption view gives its inner label and marks the element as a caption.
        if (label instanceof ActivityCaption) {
            _textView = ((ActivityCaption) label).getCaptionLabel();
            isCaption = true;
        } else if (label instanceof TextView) {
            _textView = (TextView) label;
        } else {
            // Check that this is TextView
            throw new IllegalArgumentException("Wrong element type. TextView is required");
        }
    }

    public void initialize() {
        refresh();
    }

    public void refresh() {
        if (extProperties.containsKey("Visible")) {
            // Without a "Visible" key the current visibility is kept.
            _textView.setVisibility(isNotVisible() ? View.GONE : View.VISIBLE);
        }
        _textView.setText(_formManager.str(DisplayField));
    }

    public View getView() {
        return _textView;
    }

    public String getActivityCaptionConditionalMethod() {
        // Only caption labels expose their conditional method; other labels give null.
        return (! isCaption) ? null : getConditionalMethod();
    }
}
