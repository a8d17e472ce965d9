/*
 * Wraps an ImageView as a form button whose visibility and image follow the element state. Each
 * visible refresh registers this element as the click listener and loads the drawable named by
 * DisplayField from the form resource provider.
 */
package com.velbetra.agent.FormEngine;

import android.view.View;
import android.widget.ImageView;

import com.velbetra.agent.DataItem.DataKey;

public class FormElementImageButton extends FormElement implements View.OnClickListener {

    ImageView _imageButton;
    String[] _compoundName;

    public FormElementImageButton(View imageButton, DataKey ruleOutKey, FormManager mgr) throws Exception {
        super(ruleOutKey, mgr);

        if (!(imageButton instanceof ImageView)) {
            throw new IllegalArgumentException("Wrong element type. ImageView is required");
        }
        _imageButton = (ImageView) imageButton;

        //parsing ElementId
        _compoundName = ElementId.split("\\.");
    }

    public void initialize() {
        refresh();
    }


    public void refresh() {
        if (isNotVisible()) {
            // GONE rather than INVISIBLE, so a hidden button frees its space.
            _imageButton.setVisibility(View.GONE);
        } else {
            _imageButton.setVisibility(View.VISIBLE);

            // Hiding does not remove the listener set on an earlier visible refresh.
            _imageButton.setOnClickListener(this);

            _imageButton.setImageDrawable(_formManager.getRP().getDrawable(DisplayField));
        }
    }

    public View getView() {
        return _imageButton;
    }


}
