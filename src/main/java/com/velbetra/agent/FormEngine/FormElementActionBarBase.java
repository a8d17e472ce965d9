/*
 * Base for form elements shown as an inflated view linked to the action bar, each acting as its
 * own click listener so taps reach FormElement.onClick and its link handling. refreshView keeps
 * the view and an optional MenuItem showing or hiding together, driven by the Visible condition.
 */
package com.velbetra.agent.FormEngine;

import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.velbetra.agent.DataItem.DataKey;

public abstract class FormElementActionBarBase extends FormElement implements View.OnClickListener {

    protected ActionBar _actionBar;
    protected View _linkButton = null;
    protected MenuItem _menuItem = null;

    public FormElementActionBarBase(ActionBar actionBar, DataKey rowAsKey, FormManager formManager, int elementLayoutId) throws Exception {
        super(rowAsKey, formManager);
        _actionBar = actionBar;

        // Inflated with the parent form's inflater and no root; if inflation yields null, the
        // visibility methods do nothing.
        LayoutInflater inflater = _formManager._parentForm.getLayoutInflater();
        _linkButton = inflater.inflate(elementLayoutId, null);

        if (_linkButton != null) {
            _linkButton.setOnClickListener(this);
        }
    }

    public void refreshView() {
        if (_linkButton != null) {
            refreshView(!isNotVisible());
        }
    }

    public void refreshView(boolean isVisible) {
        if (_linkButton != null) {

            if (_menuItem != null) {
                _menuItem.setVisible(isVisible);
            }
            _linkButton.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
        }
    }

    public void setActionBarMenuItem(MenuItem menuItem) {
        _menuItem = menuItem;
        if ((_linkButton != null) && (_menuItem != null)) {
            // A menu item attached later copies the view's current visibility, so it matches
            // whether refreshView ran before or after.
            _menuItem.setVisible(_linkButton.getVisibility() == View.VISIBLE);
        }


    }


}
