package com.velbetra.agent.FormEngine;

import Lib.QuickActions.ActionItem;

import android.view.View;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;

/**
 * FormElementActionLinkGrid - link as grid context menu
 */
public class FormElementActionLinkGrid extends FormElement implements View.OnClickListener {

    private View _parentElement;
    ActionItem _actionItem = null;
    DataKey _currentRowKey = null;
    private ConditionChecker conditionChecker;

    /**
     * FormElementActionLinkGrid constructor
     * @param parentElement - parent element on parent form, where we add child
     * @param rowAsKey - context data field key
     * @param formManager - current form manage
     */
    public FormElementActionLinkGrid(View parentElement, DataKey rowAsKey, FormManager formManager) {
        super(rowAsKey, formManager);
        _actionItem = new ActionItem();

        _actionItem.setTitle(_formManager.getRP().getStringValue(this.DisplayField));
        if (this.extProperties.containsKey("Image"))
            _actionItem.setIcon(_formManager.getRP().getDrawable(this.extProperties.get("Image")));
        _actionItem.setOnClickListener(this);
        _parentElement = parentElement;
        // Visibility conditions are checked against the form context, plus a local context
        // replaced per row in setRowKey.
        conditionChecker = new ConditionChecker(formManager.getContext());
    }


    @Override
    public void setParentElement(FormElement parentElement) {
        super.setParentElement(parentElement);
        // Replaces the view passed to the constructor with the view of the parent element.
        _parentElement = parentElement.getView();
    }

    @Override
    public void initialize(){
    }

    @Override
    public View getView() {
        return _parentElement;
    }

    /**
     * When we click on quick action button than init data context by current row key
     * and execute link action depends by field
     * @param v - quick action view
     */
    @Override
    public void onClick(View v) {
        // The clicked row key is pushed into the form context before the link action, so the
        // action sees that row. Without a key, the context is left as it is.
        if (_currentRowKey!=null) {
            _formManager.getContext().setKey(_currentRowKey);
        }
        executeLinkAction();
    }

    public ActionItem getActionItem() {
        return _actionItem;
    }

    public void setRowKey(DataKey rowKey) {
        // A null key is ignored: the previous row key and local context stay in effect.
        if (rowKey != null) {
            this._currentRowKey = rowKey;
            MADataContext localContext = new MADataContext();
            localContext.setKey(rowKey);
            conditionChecker.setLocalContext(localContext);
        }
    }

    public DataKey getRowKey() {
        return _currentRowKey;
    }

    @Override
    public boolean isNotVisible() {
        // Visible by default; hidden only when a Visible condition exists and evaluates false.
        return this.extProperties.containsKey("Visible") && !conditionChecker.checkCondition(this.extProperties.get("Visible"));
    }
}
