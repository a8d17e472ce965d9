/*
 * Uses a CustomGrid as a single-selection list. Each refresh resolves the conditional method to a
 * data item from the form context and reloads it. It can add a default row, then restores the
 * selection from the rule-out key, falling back to the first row. A user selection change writes
 * the selected row to the rule-out key and asks the form manager to refresh from this element;
 * selections made by the code itself are skipped through afterManualKeySet. Row layouts are found
 * by name among the R.layout fields via reflection.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.util.Log;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridSelectedRowChangedListener;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.forms.R;

/**
 * Form element that uses a CustomGrid as a selection list.
 * The selected row is written to the context and dependent elements are refreshed.
 */

public class FormElementListBox extends FormElement implements OnGridGetCellEditorTypeListener, OnGridSelectedRowChangedListener {

    private CustomGrid _gridControl;
    private DataItem _controlItem;
    /**
     * True only while setDefaultKey changes the selection, so the resulting selection event is
     * skipped once.
     */
    private boolean afterManualKeySet;

    public FormElementListBox(View element, DataKey ruleOutKey, FormManager mgr) throws Exception {
        super(ruleOutKey, mgr);

        // Check that this is CustomGrid
        if (!(element instanceof CustomGrid)) {
            throw new IllegalArgumentException("Wrong element type. CustomGrid is required");
        }

        _gridControl = (CustomGrid) element;

    }

    public void initialize() throws Exception {
        // Without a method the element is left unwired: no layouts, listeners or data.
        if (MethodName == null) {
            return;
        }

        initGridLayouts();

        _gridControl.setFormResourceProvider(_formManager.getRP());
        _gridControl.setFormManager(_formManager);

        _gridControl.setOnGridGetCellEditorTypeListener(this);
        _gridControl.setOnGridSelectedRowChangedListener(this);

        // retrieve _controlItem
        _conditionalMethods = parseConditionalMethods(MethodName, ":");
        // Conditional methods are parsed from MethodName, split on ":", before the first refresh,
        // because doRefresh resolves the method from them.
        doRefresh();
    }

    /**
     * Initializing grid layouts
     */
    private void initGridLayouts() {

        // 25 applies when "MinRowHeight" is missing or empty; a non-numeric value throws
        // NumberFormatException.
        int minRowHeight = 25;

        if (extProperties.containsKey("MinRowHeight") && !CmnUtil.IsNullOrEmpty(extProperties.get("MinRowHeight"))) {
            minRowHeight = Integer.parseInt(extProperties.get("MinRowHeight"));
        }

        if (extProperties.containsKey("RowLayout") && !CmnUtil.IsNullOrEmpty(extProperties.get("RowLayout"))) {
            String layoutName = extProperties.get("RowLayout");
            int layoutId = getLayoutIdByLayoutName(layoutName);

            if (layoutId != 0) {
                _gridControl.setRowLayout(layoutId, minRowHeight);

                // The selected-row layout defaults to the row layout name plus "_selected", e.g.
                // "list_row" gives "list_row_selected", unless "SRowLayout" names another; if it
                // isn't found, no selected layout is set.
                layoutName = layoutName + "_selected";

                if (extProperties.containsKey("SRowLayout") && !CmnUtil.IsNullOrEmpty(extProperties.get("SRowLayout"))) {
                    layoutName = extProperties.get("SRowLayout");
                }

                layoutId = getLayoutIdByLayoutName(layoutName);
                if (layoutId != 0) {
                    _gridControl.setSelectedRowLayout(layoutId);
                }


            }
        }

    }

    public int getLayoutIdByLayoutName(String name) {
        if (!CmnUtil.IsNullOrEmpty(name)) {
            int id = 0;
            try {
                // The layout id is read from a static field of R.layout; an unknown name is logged
                // and returns 0, which callers treat as not found.
                Class<R.layout> layoutClass = R.layout.class;
                java.lang.reflect.Field field = layoutClass.getField(name);
                id = field.getInt(null);
            } catch (Exception e) {
                LogHelper.ExceptionWrite(e);
            }
            return id;
        }
        return 0;
    }

    public void refresh() throws Exception {
        // Only the exact value "1" skips; initialize still loads the data because it calls
        // doRefresh directly.
        if (extProperties.containsKey("SkipRefresh") && extProperties.get("SkipRefresh").equals("1")) {
            Log.d("FormManager", "combo '" + ElementId + "' refresh is skipped");
            return;
        }

        doRefresh();
    }

    private void doRefresh() throws Exception {
        // A hidden list is not reloaded; the form manager is told of the visibility either way.
        if (isNotVisible()) {
            _gridControl.setVisibility(View.GONE);
            _formManager.filterVisibility(ElementId, false);
        } else {
            _formManager.filterVisibility(ElementId, true);
            _gridControl.setVisibility(View.VISIBLE);

            // save the selected row index
            int beforeRefreshSelectedIndex = _gridControl.getSelectedRowIndex();

            String resolvedConditionalMethod = getConditionalMethod();
            _controlItem = _formManager.getContext().getDataItem(resolvedConditionalMethod);
            _controlItem.refresh();

            setDefaultRow();

            // The earlier index is only logged; the selection is restored from the rule-out key.
            setDefaultKey(beforeRefreshSelectedIndex);

            // scroll to the selected row if it is not fully visible
            if (_gridControl.isRowFullyVisible(_gridControl.getDataItem().dataRowToVisibleRow(_gridControl.getSelectedRowIndex()))==false){
                // Scrolls when the selected row, mapped to its visible row position, is not fully
                // on screen.
                _gridControl.scrollToRow(_gridControl.getSelectedRowIndex());
            }
        }
    }

    private void setDefaultRow() {
        if (extProperties.containsKey("Default")) {


            // add default values for cells
            _controlItem.gotoRow(0);

            // The new row is filled with the resource value of "Default" in every visible non-key
            // column; key columns get null and hidden columns are left untouched.
            _controlItem.add();

            // set key to null, visible columns get the default text
            for (int i = 0; i < _controlItem.getColumnCount(); i++) {
                ColumnInfo colInfo = _controlItem.getColumnInfo(i);

                if (colInfo != null) {

                    if (colInfo.IsKeyColumn) {
                        _controlItem.setField(i, null);
                        continue;
                    }

                    if (!colInfo.IsHidden) {
                        _controlItem.setField(i, _formManager.getRP().getStringValue(extProperties.get("Default")));
                        continue;
                    }
                }
            }

        }
    }


    private void setDefaultKey(int beforeRefreshSelectedIndex) {

        // get the position of the cursor before the refresh
        Log.d("FormManager", "combo '" + ElementId + "' before selected: " + beforeRefreshSelectedIndex);

        // A bracketed LinkedFormId runs as a callback after reloading and before the grid receives
        // the item.
        if (LinkedFormId != null && LinkedFormId.startsWith("[") && LinkedFormId.endsWith("]")) {
            // execute callback function
            _formManager.executeCallback(this, LinkedFormId.replace("[", "").replace("]", ""));
        }


        _gridControl.setDataItem(_controlItem);

        DataKey rulesKey = updateRules.getRulesKey();

        // set manual select key
        afterManualKeySet = true;
        // Tries to reselect the row matching the saved rule-out key and falls back to row 0 if
        // none matches; the flag around this suppresses the selection event it fires.
        if (!_gridControl.setSelectedKey(rulesKey)) {
            // fall back to the first row
            _gridControl.setSelectedRow(0);
        }
        // unset manual select key
        afterManualKeySet = false;


        // Writes back the row actually selected, so the rule-out key matches what is shown.
        updateRules.setRulesKey(_gridControl.getSelectedRow());

        // get the position of the cursor after the refresh (possibly changed)
        int afterRefreshSelectedIndex = _gridControl.getSelectedRowIndex();
        Log.d("FormManager", "combo '" + ElementId + "' after selected: " + afterRefreshSelectedIndex);
    }


    public int onGridGetCellEditor(IGridCell cell) {
        // Returning no editor type keeps every cell read-only.
        return GridFieldExFactory.EDITOR_TYPE_None;
    }

    public DataItem getDataItem() {
        return _controlItem;
    }

    public void onSelectedRowChanged(IMnGrid Sender) {

        // Consumes one event raised by setDefaultKey and clears the flag.
        if (afterManualKeySet) {
            Log.d("FormManager", "Skip selected event for combo " + ElementId);
            afterManualKeySet = false;
        } else {
            // When auto-update is skipped, neither the context nor dependent elements change.
            if (skipAutoUpdate())
                return;

            // store the selection in the context and refresh dependent elements
            dataToContext();
            // Errors from dependent refreshes are logged and shown as an alert, not thrown to the
            // grid.
            try {
                _formManager.refreshFrom(this);
            } catch (Exception e) {
                LogHelper.ExceptionWrite(e);
                CmnUtil.showAlertMessage(_gridControl.getContext(), e.toString());
            }
        }
    }

    public View getView() {
        return _gridControl;
    }

    @Override
    public void dataToContext() {
        DataKey selectedRuleOutKey = _gridControl.getSelectedRow();
        updateRules.setRulesKey(selectedRuleOutKey);
    }
}
