package com.velbetra.agent.FormEngine;

import android.view.View;
import android.widget.Button;

import com.velbetra.agent.DataItem.DataKey;

/**
 * FormElementButton implement button form element
 */
public class FormElementButton extends FormElement implements  View.OnClickListener {

    String[] _compoundName;
    Button _button;

    /**
     * FormElementButton constructor
     * @param element -  button
     * @param rowAsKey - row context
     * @param formManager current form manager object
     * @throws IllegalArgumentException
     */
    public FormElementButton(View element, DataKey rowAsKey, FormManager formManager) throws Exception {
        super(rowAsKey, formManager);

        if (!(element instanceof Button)) {
            throw new IllegalArgumentException("Wrong element type. Button is required");
        } else {
            _button = (Button) element;
        }
        // The dot is escaped because split takes a regex.
        _compoundName = this.ElementId.split("\\.");
    }

    @Override
    public void initialize(){
        refresh();
    }

    @Override
    public void refresh() {
        // GONE removes the button from the layout. Listener and text are set only while visible,
        // and each refresh applies them again.
        if (this.isNotVisible())
            _button.setVisibility(View.GONE);
        else {
            _button.setVisibility(View.VISIBLE);
            // The filter panel's apply button (FormManager takes it from the panel) keeps the panel's
            // listener, which asks onBeforeApplyFilter and then calls this element.
            if (ElementId.equalsIgnoreCase("btnFilterApply"))
                _formManager.getFilterPanel().getApplyButton(this, true);
            else
                _button.setOnClickListener(this);
            _button.setText(_formManager.getRP().getStringValue(this.DisplayField));
        }
    }

    @Override
    public View getView() {
        return _button;
    }
}
