/*
 * Binds a CheckBox to a context field named by DisplayField without its '&'. refresh sets
 * visibility and reads the field into the checked state, and a user change writes 1 or 0 back to
 * the field, then refreshes dependent elements.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velbetra.agent.DataItem.DataKey;

/**
 * FormElementCheckBox implement checkbox form element
 */
public class FormElementCheckBox extends FormElement implements CompoundButton.OnCheckedChangeListener {

    private CheckBox _checkBox;

    public FormElementCheckBox(View element, DataKey rowAsKey, FormManager formManager)
            throws IllegalArgumentException {
        super(rowAsKey, formManager);

        if (!(element instanceof CheckBox)) {
            throw new IllegalArgumentException("Wrong element type. CheckBox is required");
        } else {
            _checkBox = (CheckBox) element;
        }
    }

    @Override
    public void initialize(){
        // refresh runs before the listener is attached, so setting the initial checked state does
        // not write to the context or trigger a dependent refresh.
        refresh();
        _checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void refresh() {

        if (this.isNotVisible()) {
            _checkBox.setVisibility(View.GONE);
            // Both branches report the new visibility to the form manager under this ElementId.
            _formManager.filterVisibility(ElementId, false);
        } else {
            _checkBox.setVisibility(View.VISIBLE);
            _formManager.filterVisibility(ElementId,true);

            if (CmnUtil.IsNullOrEmpty(this.DisplayField))
                _checkBox.setChecked(false);
            else {
                // Every '&' is removed, so "&IsActive" reads field IsActive; a missing field or a
                // value other than "1" leaves the box unchecked.
                String fieldName = this.DisplayField.replace("&", "");
                if (CmnUtil.IsNullOrEmpty(fieldName) || !_formManager.getContext().IsProperty(fieldName))
                    _checkBox.setChecked(false);
                else
                    _checkBox.setChecked(_formManager.getContext().get(fieldName).toString().equals("1"));
            }

            // Only ids without a dot get their text from getFilterLabel; others keep their
            // existing text.
            if (!this.ElementId.contains("."))
                _checkBox.setText(getFilterLabel());
        }

    }

    @Override
    public View getView() {
        return _checkBox;
    }

    @Override
    public void dataToContext() {
        this.valueToContext();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (!this.skipAutoUpdate()) {
            dataToContext();
            try {
                // refresh linked elements (depend from this element)
                _formManager.refreshFrom(this);
            } catch (Exception ex) {
                // Failures are only logged here, with no alert to the user.
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    private void valueToContext() {
        // Only a DisplayField starting with '&' is written back; any other value shows a state but
        // never stores one.
        if (!CmnUtil.IsNullOrEmpty(this.DisplayField))
            if (this.DisplayField.startsWith("&")) {
                String fieldName = this.DisplayField.replace("&", "");
                Log.d("FormManager", "'" + (_checkBox.isChecked() ? 1 : 0) + "' --> [" + fieldName + "]");
                _formManager.getContext().set(fieldName, _checkBox.isChecked() ? 1 : 0);
            }
    }
}
