/*
 * Puts a link button on a TopBar, as an image when DisplayField names a drawable and as text
 * otherwise, and rebuilds it on each refresh.
 */
package com.velbetra.agent.FormEngine;

import android.view.View;

import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.DataItem.DataKey;

/**
 * FormElementActionLink - link from top menu
 */
public class FormElementActionLink extends FormElement implements View.OnClickListener {

    View _linkButton = null;
    TopBar _parentTopBar;
    String[] _compoundName;

    /**
     * FormElementActionLink constructor
     * @param element - top bar
     * @throws IllegalArgumentException
     */
    public FormElementActionLink(View element, DataKey rowAsKey, FormManager formManager) throws Exception {
        super(rowAsKey, formManager);

        // Any view other than a TopBar is rejected, since buttons are added to and removed from
        // the TopBar.
        if (!(element instanceof TopBar)) {
            throw new IllegalArgumentException("Wrong element type. TopBar is required");
        } else {
            _parentTopBar = (TopBar) element;
        }
        _compoundName = this.ElementId.split("\\.");

    }

    @Override
    public void initialize(){
        refresh();
    }

    @Override
    public void refresh(){
        // The old button is removed first, so repeated refreshes leave one button, and none when
        // the element is not visible.
        removeElement();
        if (!this.isNotVisible()) {
            if (_formManager.getRP().isDrawable(this.DisplayField)) {
                _linkButton = _parentTopBar.addImageButton(_formManager.getRP().getDrawable(this.DisplayField), this);
            } else {
                _linkButton = _parentTopBar.addButton(_formManager.getRP().getStringValue(this.DisplayField), this);
            }
        }
    }

    private void removeElement() {
        if (_linkButton != null)
            _parentTopBar.removeButton(_linkButton);
        _linkButton = null;
    }

    @Override
    public View getView() {
        // Falls back to the TopBar while no button exists, so callers get a view even for a hidden
        // link.
        return _linkButton == null ? _parentTopBar : _linkButton;
    }
}
