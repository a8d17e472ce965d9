package com.velbetra.agent.FormEngine;

import android.view.View;

import com.velbetra.agent.DataItem.DataKey;

/**
 * FormElementActionLinkField - link as control field
 */
public class FormElementActionLinkField extends FormElementActionLinkGrid {
    /**
     * FormElementActionLinkField constructor
     * @param parentElement - parent element on parent form, where we add child
     * @param rowAsKey - data context field key
     * @param formManager - current formmanager
     */
    public FormElementActionLinkField(View parentElement, DataKey rowAsKey, FormManager formManager) {
        // Adds nothing to FormElementActionLinkGrid; a field link behaves exactly as a grid link.
        super(parentElement, rowAsKey, formManager);
    }
}
