/*
 * Shows or hides any view on each refresh from its Visible condition, leaving it unchanged when
 * that property is absent.
 */
package com.velbetra.agent.FormEngine;

import android.view.View;

import com.velbetra.agent.DataItem.DataKey;

/**
 * Shows or hides a layout according to its Visible property.
 */
public class FormElementLayout extends FormElement {

    private View _view;

    public FormElementLayout(View label, DataKey ruleOutKey, FormManager mgr) throws IllegalArgumentException {
        super(ruleOutKey, mgr);
        _view = label;
    }

    public void initialize() {
        refresh();
    }

    public void refresh() {
        if (extProperties.containsKey("Visible")) {
            _view.setVisibility(isNotVisible() ? View.GONE : View.VISIBLE);
        }
    }

    public View getView() {
        return _view;
    }
}
