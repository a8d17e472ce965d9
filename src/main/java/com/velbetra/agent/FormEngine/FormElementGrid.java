/*
 * Binds a Grid view to the form. It loads a data item named by the element's conditional method
 * from the form context, refreshes it against the assigned database and hands it to the grid. It
 * then applies the extended properties for XGrid mode, expandable rows, read-only state and
 * text-filter columns. The constructor wires the grid's link-cell and context-menu callbacks back
 * into this element. A link activation either runs a bracketed callback or opens a linked form,
 * and onReturnFromCellLink picks how much to refresh afterwards. After each load or refresh,
 * dataToContext stores the grid's current row as the rule-out key.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuCreateListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellActivatedListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellCheckConditionListener;
import com.velbetra.agent.Controls.GridControls.Grid.CellDescription;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Form element wrapping a Grid control.
 * Supports XGrid mode, expandable rows, read-only mode,
 * clickable cell links and context menu action links.
 */

public class FormElementGrid extends FormElement implements OnGridBeforeContextMenuCreateListener {


    private CellDescription desc;
    private Grid _gridControl;
    private DataItem _controlItem;
    private MADatabase _database = null;
    /**
     * Starts as an empty list, so the context-menu hook works before setActionLinks is called;
     * setActionLinks replaces the list rather than adding to it.
     */
    private ArrayList<FormElementActionLinkGrid> actionLinks = new ArrayList<FormElementActionLinkGrid>();
    /**
     * Passed to the grid's own refresh when the method is unchanged; it defaults to an empty
     * context unless the constructor argument or setter supplies one.
     */
    private MADataContext _refreshLocalContext = new MADataContext();

    /**
     * Clickable cell link support
     */
    private OnGridLinkCellActivatedListener onGridLinkCellActivated = new OnGridLinkCellActivatedListener() {
        @Override
        public void OnGridLinkCellActivated(String LinkedFormId, ColumnInfo ci) {
            // Empty link ids and cells without column info are ignored.
            if (!CmnUtil.IsNullOrEmpty(LinkedFormId) && ci != null) {

                // A bracketed id names a form callback, for example "[onPick]" runs callback
                // "onPick" with this element; any other id is treated as a target form id.
                if (LinkedFormId.startsWith("[") && LinkedFormId.endsWith("]")) {
                    // execute callback function
                    _formManager.executeCallback(FormElementGrid.this, LinkedFormId.replace("[", "").replace("]", ""));
                } else {

                    navigateCellLink(LinkedFormId, ci);
                }
            }
        }
    };

    /**
     * Clickable cell link support
     */
    private OnGridLinkCellCheckConditionListener onGridLinkCellCheckConditionListener = new OnGridLinkCellCheckConditionListener() {
        @Override
        public boolean OnGridLinkCellCheckCondition(String condition) {
            if (!CmnUtil.IsNullOrEmpty(condition)) {
                // A fresh context is built for each check: form context entries first, then the
                // current row's fields, which are set after the form values.
                MADataContext ctx = new MADataContext();

                // add form context

                for (Map.Entry<String, Object> contextItem : _formManager.getContext()) {
                    ctx.set(contextItem.getKey(), contextItem.getValue());
                }

                // Row fields are added only when the item has rows, and they come from the item's
                // current row rather than the clicked one.
                if (_controlItem.getRowsCount() > 0){
                    // add row
                    for (int i = 0; i <  _controlItem.getColumnCount(); i++) {
                        ctx.set( _controlItem.getFieldName(i),  _controlItem.getField(i));
                    }
                }

                _conditionChecker.setContext(ctx);
                return _conditionChecker.checkCondition(condition);
            }

            // An empty or null condition counts as met.
            return true;
        }
    };

    public FormElementGrid(View element, DataKey ruleOutKey, FormManager mgr) throws Exception {
        this(element, ruleOutKey, mgr, null);
    }


    /**
     * An optional local context, when non-null, replaces the default empty one used for plain grid
     * refreshes.
     */
    public FormElementGrid(View element, DataKey ruleOutKey, FormManager mgr, MADataContext refreshLocalContext) throws Exception {
        super(ruleOutKey, mgr);

        // Check that this is Grid
        if (!(element instanceof Grid)) {
            throw new IllegalArgumentException("Wrong element type. Grid is required");
        }

        if (refreshLocalContext != null){
            _refreshLocalContext = refreshLocalContext;
        }
        _gridControl = (Grid) element;
        _gridControl.setFormResourceProvider(_formManager.getRP());

        // Default:
        _gridControl.setExpandableRows(false);

        // Configure support for a clickable cell links
        _gridControl.setOnGridLinkCellActivatedListener(onGridLinkCellActivated);
        _gridControl.setOnGridLinkCellCheckCondition(onGridLinkCellCheckConditionListener);
        _gridControl.formManager = _formManager;

        // The checker is shared: the link check swaps in its own context on each call, so
        // setXGridMode resets it to the form context before evaluating.
        _conditionChecker = new ConditionChecker((_formManager.getContext()));

        _gridControl.setOnGridBeforeContextMenuCreate(this);
    }

    /**
     * Sets the database used by the grid's data item
     */
    public void setDatabase(MADatabase database) {
        _database = database;
    }

    /**
     * Initialization when opening a form.
     */
    public void initialize() throws Exception {
        // XGrid, expand and read-only options are applied only when a data item was loaded; an
        // empty method leaves the grid settings as they were.
        if (setGridItem(getConditionalMethod())) {
            setXGridMode();
            setExpandRows();
            setReadOnly();
        }
    }

    /**
     * setup grid
     */
    private boolean setGridItem(String gridMethod) throws Exception {

        // With no method the rule-out key is still updated from whatever the grid already holds,
        // and false tells callers nothing was loaded.
        if (CmnUtil.IsNullOrEmpty(gridMethod)) {
            dataToContext();
            return false;
        }

        _controlItem = _formManager.getContext().getDataItem(gridMethod);
        // _database is whatever setDatabase last assigned, and stays null if it was never called.
        _controlItem.setDatabase(_database);

        // If reloading fails, the grid still receives the item and the rule-out key is updated
        // before the error is rethrown to the caller.
        try {
            _controlItem.refresh();
        } catch (Exception e) {
            _gridControl.setDataItem(_controlItem);
            dataToContext();
            throw e;
        }
        // A bracketed LinkedFormId runs as a callback after the data is loaded but before the grid
        // receives the item.
        if (LinkedFormId != null && LinkedFormId.startsWith("[") && LinkedFormId.endsWith("]")) {
            // execute callback function
            _formManager.executeCallback(this, LinkedFormId.replace("[", "").replace("]", ""));
        }

        _gridControl.setDataItem(_controlItem);

        // Must follow loading, because the "*" wildcard expands from the loaded item's column
        // info.
        setTextFilterColumns();

        dataToContext();
        return true;
    }

    public void setRefreshLocalContext(MADataContext refreshLocalContext) {
        _refreshLocalContext = refreshLocalContext;
    }

    private void setTextFilterColumns() {

        if (extProperties.containsKey("FilterFields")) {
            setTextFilterColumns(extProperties.get("FilterFields"));
        }

    }

    private void setTextFilterColumns(String columns) {
        if (!CmnUtil.IsNullOrEmpty(columns)) {

            ArrayList<String> columnsForTextFilter = _gridControl.getColumnsForTextFilter();

            if (columnsForTextFilter == null) {
                columnsForTextFilter = new ArrayList<String>();
            }

            // Clearing first means each call replaces the previous filter columns.
            columnsForTextFilter.clear();
            // Spaces are stripped, then the value is split on semicolons: "Name; *" gives "Name"
            // and "*", and "*" is then replaced by the names of all columns that are not hidden,
            // appended after the explicit names.
            String[] colFields = columns.replace(" ", "").split(";");
            Collections.addAll(columnsForTextFilter, colFields);

            //process * wildcard
            if (_controlItem != null && columnsForTextFilter.contains("*")) {
                columnsForTextFilter.remove("*");
                for (int i = 0; i < _controlItem.getColumnCount(); i++) {
                    //add all visible columns
                    if (_controlItem.getColumnInfo(i) != null && !_controlItem.getColumnInfo(i).IsHidden) {
                        columnsForTextFilter.add(_controlItem.getColumnInfo(i).Name);
                    }
                }


            }
        }
    }

    /**
     * Refreshes the grid, reloading the data item if the grid method changed
     */
    public void refresh() throws Exception {
        String gridMethod = getConditionalMethod();

        // An empty method also counts as changed; then setGridItem returns false and refresh ends
        // before read-only is rechecked.
        if (isGridMethodChanged(gridMethod)) {
            // When the method changes, XGrid mode is reapplied before reloading; expandable rows
            // keep their earlier setting.
            setXGridMode();
            boolean dataItemChanged = setGridItem(gridMethod);

            if (!dataItemChanged) {
                return;
            }
        } else {
            // Same method: the grid reloads its current item with the local context instead of
            // fetching a new one.
            _gridControl.refresh(_refreshLocalContext);
            dataToContext();
        }

        //Check conditional ReadOnly method
        setReadOnly();
    }

    private boolean isGridMethodChanged(String gridMethod) {
        // Compared case-insensitively with the method name of the grid's current item, so a
        // non-empty method needs the grid to already hold an item.
        return CmnUtil.IsNullOrEmpty(gridMethod) || !gridMethod.equalsIgnoreCase(_gridControl.dataItem.getMethodName());
    }

    private ConditionChecker _conditionChecker;

    private void setXGridMode() {
        // "true" in any case turns XGrid on directly; any other value is evaluated as a condition
        // against the form context. Without the key the mode is untouched.
        if (extProperties.containsKey("XGrid")) {
            Object val = extProperties.get("XGrid");
            if (val != null) {
                if (val.toString().equalsIgnoreCase("true")) {
                    _gridControl.setXGridMode(true);
                } else {
                    _conditionChecker.setContext(_formManager.getContext());
                    _gridControl.setXGridMode(_conditionChecker.checkCondition(val.toString()));
                }
            }
        }
    }

    private void setExpandRows() {
        if (extProperties.containsKey("ExpandRows")) {
            Object val = extProperties.get("ExpandRows");
            // This can only turn expansion on; any other value leaves the constructor default of
            // false.
            if (val != null && val.toString().equalsIgnoreCase("true")) {
                _gridControl.setExpandableRows(true);
            }
        }
    }

    private void setReadOnly() {
        if (extProperties.containsKey("ReadOnly")) {
            String val = extProperties.get("ReadOnly");
            // Read-only is set both ways, so a later refresh can clear it once the condition turns
            // false; without the key the state is untouched.
            if (_formManager.isConditionTrue(val)) {
                _gridControl.setReadOnly(true);
            } else {
                _gridControl.setReadOnly(false);
            }

        }
    }

    /**
     * Object of data control
     */
    public DataItem getDataItem() {
        return _controlItem;
    }

    /**
     * Processing return from CellLink
     */

    public void onReturnFromCellLink(DataKey returnRowKey) throws Exception {

        // The column is looked up by the grid's selected column name and is expected to exist.
        ColumnInfo selectedColumn = _gridControl.dataItem.getColumnInfo(_gridControl.getSelectedColumnName());

        // Action is matched by substring. "refreshonlyview" applies the column's update rules from
        // the returned key and redraws without reloading, doing nothing for an empty key.
        // "refreshfullform" refreshes the whole form, and anything else refreshes only this grid.
        // It takes precedence if both words appear.
        if (selectedColumn.Action != null && selectedColumn.Action.contains("refreshonlyview")) {

            if (returnRowKey.size() > 0) {
                selectedColumn.Rules.applyUpdateRules(returnRowKey, _gridControl.dataItem, _formManager.getContext(), _formManager);
                _gridControl.refreshView();
            }
        } else {
            if (selectedColumn.Action != null && selectedColumn.Action.contains("refreshfullform")) {
                _formManager.refresh();
            } else {
                refresh();
            }
        }
    }

    /**
     * Processing for CellLink
     */
    private void navigateCellLink(String LinkedFormId, String columnName) {
        // The column name is resolved against the loaded item, not the grid's current item.
        ColumnInfo ci = _controlItem.getColumnInfo(columnName);
        navigateCellLink(LinkedFormId, ci);
    }

    /**
     * Processing for CellLink
     */
    private void navigateCellLink(String LinkedFormId, ColumnInfo ci) {
        // Sync rules fill a new key from the form context and the grid's item, and that key
        // becomes the target form's input.
        DataKey ruleOutKey = new DataKey();
        ci.Rules.applySyncRules(_formManager.getContext(), _gridControl.dataItem, ruleOutKey);
        // Navigation errors are shown as an alert and logged, not propagated.
        try {
            _formManager.navigateForm(ElementId, LinkedFormId, ruleOutKey);
        } catch (Exception e) {
            CmnUtil.showAlertMessage(_gridControl.context, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * Assignment for the grid ActionLinks actions.
     */
    public void setActionLinks(ArrayList<FormElementActionLinkGrid> Links) {
        actionLinks = Links;
    }

    /**
     * View object
     */
    public View getView() {
        return (View) _gridControl;
    }

    /**
     * Fills the context menu with the visible action links for the clicked row.
     * Always returns true.
     */
    public boolean onGridBeforeContextMenuCreate(IGridCell cell, ArrayList<ActionItem> arrMenuItems) {

        // With no action links the grid's proposed menu items are kept; otherwise they are
        // replaced entirely.
        if (actionLinks.size() == 0) {
            return true;
        }

        arrMenuItems.clear();

        int rowIndex = cell.getRowIndex();
        DataItem item = _controlItem;
        // Each link receives the clicked row's key before its visibility is checked, so visibility
        // can depend on that row.
        DataKey rowKey = item.getRowAsKey(rowIndex);

        for (FormElementActionLinkGrid link : actionLinks) {
            link.setRowKey(rowKey);
            if (!link.isNotVisible())
                arrMenuItems.add(link.getActionItem());
        }

        return true;

    }

    @Override
    public void dataToContext() {
        // if there are RuleOut rules, take the key from the current row
        if (updateRules.isExistRulesOut()) {

            DataKey selectedRuleOutKey = new DataKey();

            // With no rows an empty key is stored, clearing any earlier rule-out key; nothing
            // happens unless rule-out rules exist.
            if (_gridControl.dataItem != null && _gridControl.dataItem.getRowsCount() > 0) {
                selectedRuleOutKey = _gridControl.dataItem.getRowAsKey();
            }

            updateRules.setRulesKey(selectedRuleOutKey);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if (_gridControl != null)
            _gridControl.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (_gridControl != null)
            _gridControl.onRestoreInstanceState(bundle);
    }


}
