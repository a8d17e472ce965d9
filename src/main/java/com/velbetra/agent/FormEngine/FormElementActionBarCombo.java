/*
 * Shows an action bar button that opens a popup list of a data item's rows and keeps the chosen
 * row in the element's update rules key. initialize and refresh lead to refreshData, which fetches
 * the data item from the form context, refreshes it, may insert a default row, and hands it to the
 * nested adapter before reselecting the row from the rules key. The adapter draws each row from
 * the visible columns and marks the current one. A click moves the current row and calls back into
 * the combo, which stores the row and has the form manager refresh dependent elements.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboItemView;
import com.velbetra.agent.Controls.ListPopupHelper;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FormElementActionBarCombo extends FormElementActionBarBase implements OnComboItemSelected {

    /**
     * Data item currently shown in the popup; it is replaced on each refreshData and shared with
     * the adapter, whose current row is the selection.
     */
    private DataItem _controlItem; // dataitem to combo field manipulation (add/get data combo values)
    private ImageView _linkImage = null;
    /**
     * Single adapter for this combo, created with no data item; it gets one in setDefaultKey and
     * reports row clicks to this element through onItemSelected.
     */
    private FormElementActionBarCombo.ActionBarComboPopupAdapter _actionBarComboAdapter;
    private ListPopupHelper _actionBarComboPopupWindow;

    public FormElementActionBarCombo(ActionBar actionBar, DataKey rowAsKey, FormManager formManager) throws Exception {
        super(actionBar, rowAsKey, formManager, R.layout.action_bar_item_layout);
        // If the inflated layout has no item_image view, initialize loads neither the view nor the
        // data.
        _linkImage = (ImageView) _linkButton.findViewById(R.id.item_image);

        _actionBarComboAdapter = new ActionBarComboPopupAdapter(formManager._parentForm, null, this);
        _actionBarComboPopupWindow = new ListPopupHelper(formManager._parentForm, _actionBarComboAdapter, _linkButton,_actionBarComboAdapter);
    }

    @Override
    public void onClick(View view) {

        // The popup is shown only when the helper has a view to anchor to; otherwise a click does
        // nothing.
        if (_actionBarComboPopupWindow.hasAnchorView())
            _actionBarComboPopupWindow.show();

    }

    @Override
    public void initialize() throws Exception {

        // Without a method name there is nothing to load, so neither the view nor the data is
        // refreshed here.
        if (this.MethodName != null) {
            // parse MethodName beetwen - MethodName:FilterCondition
            this._conditionalMethods =
                    parseConditionalMethods(MethodName, ":");

            // modify action bar item view

            if (_linkImage != null) {

                // A DisplayField naming a drawable gives an icon; any other value is resolved as
                // text and set only as the content description, with the image cleared.
                if (_formManager.getRP().isDrawable(this.DisplayField)) {
                    // PID with image
                    _linkImage.setImageDrawable(_formManager.getRP().getDrawable(this.DisplayField));
                } else {
                    // load to action bar simpletext
                    _linkImage.setImageDrawable(null);  // clearing previous image
                    _linkImage.setContentDescription(_formManager.getRP().getStringValue(this.DisplayField));
                }
                refreshView();
                refreshData();

            }
        }
    }

    @Override
    public void refresh() throws Exception {
        this.refreshView();
        // With SkipRefresh equal to "1" the view is still refreshed, but the data item is not
        // reloaded, so the list and selection stay as they were.
        if (this.extProperties.containsKey("SkipRefresh") && this.extProperties.get("SkipRefresh").equals("1")) {
            Log.d("FormManager", "combo '" +this.ElementId+"' refresh is skipped");
        }
        else {
            this.refreshData();
        }
    }

    private void refreshData() throws Exception {
        // Index in the previous data item, or -1 when the adapter has none yet, as on the first
        // load; setDefaultKey only writes it to the log.
        int beforeRefreshSelectedIndex = _actionBarComboAdapter.getSelectedIndex(); // update before selected row (after refresh FrameItem can be changed  in FormManager)
        // The data item is looked up from the form context by the current conditional method on
        // every refresh, then reloaded.
        _controlItem = _formManager.getContext().getDataItem(getConditionalMethod());
        _controlItem.refresh();
        // The default row is inserted before the adapter gets the data item, so it counts toward
        // the row total and can be selected like any data row.
        this.setDefaultRow();
        this.setDefaultKey(beforeRefreshSelectedIndex);
    }

    private void setDefaultRow() {
        if (this.extProperties.containsKey("Default")) {

            _controlItem.gotoRow(0);
            _controlItem.add();
            for (int colCounts = 0; colCounts < _controlItem.getColumnCount(); colCounts++) {
                ColumnInfo column = _controlItem.getColumnInfo(colCounts);
                // Fill Default values
                if (column != null) {
                    // The key column test comes before the hidden test, so a key column gets null
                    // and never the Default text, even when it is visible; hidden non-key columns
                    // and columns without info are left unset.
                    if (column.IsKeyColumn)
                        _controlItem.setField(colCounts, null);
                    else
                    if (!column.IsHidden)
                        _controlItem.setField(colCounts, _formManager.getRP().getStringValue(extProperties.get("Default")));
                }
            }
        }
    }

    private void setDefaultKey(int beforeRefreshSelectedIndex)  {
        Log.d("FormManager", "combo '" +this.ElementId+"' before selected: "+beforeRefreshSelectedIndex);
        // A LinkedFormId wrapped in square brackets names a callback: "[OnLoad]" runs callback
        // "OnLoad". Every bracket in the string is removed, not only the outer pair. The callback
        // runs before the adapter receives the new data item.
        if (this.LinkedFormId != null && this.LinkedFormId.startsWith("[") && this.LinkedFormId.endsWith("]")) {
            _formManager.executeCallback(this, this.LinkedFormId.replace("[","").replace("]",""));
        }
        // setDataItem resets the current row to 0, so it must come before setSelectedKey; in the
        // other order the row chosen from the rules key would be lost.
        _actionBarComboAdapter.setDataItem(_controlItem);
        // The key kept in the update rules from the last selection picks the row to reselect after
        // the reload.
        DataKey key=this.updateRules.getRulesKey();
        _actionBarComboAdapter.setSelectedKey(key);
        // The full current row, or every column set to null when there are no rows, is written
        // back so the rules key matches the row that is now current.
        updateRules.setRulesKey( this._actionBarComboAdapter.getSelectedRow());
        int afterSelected = _actionBarComboAdapter.getSelectedIndex();
        Log.d("FormManager", "combo '" +this.ElementId+"' after selected: " + afterSelected);
    }

    @Override
    public DataItem getDataItem() {
        return _controlItem;
    }

    @Override
    public void onItemSelected(DataItem dataItem, int position)  {
        // skipAutoUpdate can suppress both the context update and the dependent refresh; otherwise
        // the selection is stored first, so dependent elements see it when refreshFrom reloads
        // them.
        if (!this.skipAutoUpdate()) {
            dataToContext();
            try {
                // refresh linked elements (depend from this element)
                _formManager.refreshFrom(this);
            } catch (Exception ex) {
                // A failure while refreshing dependents is logged and shown to the user as an
                // alert instead of being thrown out of the selection callback.
                LogHelper.ExceptionWrite(ex);
                CmnUtil.showAlertMessage(_formManager._parentForm, ex.toString());
            }
        }
    }

    @Override
    public View getView() {
        return _linkButton;
    }

    @Override
    public void dataToContext() {

        // Stores a whole row as the rules key, with every column set to null when there are no
        // rows.
        DataKey selectedKey=_actionBarComboAdapter.getSelectedRow();
        updateRules.setRulesKey(selectedKey);
    }


    // adapter class
    public class ActionBarComboPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private DataItem _dataItem;
        private DataRow _selectedRowMark;
        private ArrayList<ColumnInfo> _visibleColumns;
        private OnComboItemSelected _onItemSelectedListener;
        private Context _context;
        private LayoutInflater mInflater;

        /**
         * Pixel sizes converted from dp in the constructor: a 1 dp margin around each cell, and 3
         * dp horizontal and 7 dp vertical padding inside it.
         */
        int layoutMargin;
        int horizontalPadding;
        int verticalPadding;
        private int minPopupWidth;

        private final int _itemLayout = R.layout.action_bar_combo_item;
        private int _backgroundColor;
        private int _textColor;

        /**
         * Orders columns by ascending ViewOrder; Collections.sort is stable, so columns with equal
         * ViewOrder keep their data item column order.
         */
        Comparator<ColumnInfo> columnViewOrderComparator =  new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo obj1, ColumnInfo obj2) {
                return (obj1.ViewOrder < obj2.ViewOrder) ? -1 : ((obj1.ViewOrder > obj2.ViewOrder) ? 1 : 0);
            }
        };

        private int _dividerColor;

        /**
         * The context is used for dp conversion, the layout inflater and every view created; a
         * null data item, as the combo passes, leaves the adapter empty until setDataItem.
         */
        public ActionBarComboPopupAdapter(Context context, DataItem dataItem, OnComboItemSelected onItemSelectedListener) {
            layoutMargin = CmnUtil.convertDPtoPX(1, context.getResources());
            horizontalPadding = CmnUtil.convertDPtoPX(3, context.getResources());
            verticalPadding = CmnUtil.convertDPtoPX(7, context.getResources());
            minPopupWidth = CmnUtil.convertDPtoPX(200, context.getResources());
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _onItemSelectedListener = onItemSelectedListener;
            _context = context;
            _visibleColumns = new ArrayList<>();

            _backgroundColor = Color.parseColor("#303030");
            _textColor = Color.BLACK;
            if (dataItem != null)
                setDataItem(dataItem);
        }

        public void setOnItemSelectedListener(OnComboItemSelected listener) {
            _onItemSelectedListener = listener;
        }

        public void setDataItem(DataItem dataItem) {
            _dataItem = dataItem;
            initialize();
        }

        /**
         * Rebuilds the visible column list and notifies the list, then makes row 0 current when
         * there are rows, so a new data item starts with its first row selected.
         */
        private void initialize() {

            if (_dataItem != null) {
                fillVisibleColumns();
                notifyDataSetChanged();
                if (getCount() > 0) {
                    // select first row
                    _dataItem.gotoRow(0);
                }
            }
        }



        /**
         * The list stays empty when the data item has no rows; otherwise it holds the non-hidden
         * columns that have info.
         */
        private void fillVisibleColumns() {
            this._visibleColumns.clear();
            if (_dataItem == null){
                return; }
            if (_dataItem.getRowsCount() == 0) { return; }

            for (int colCount = 0; colCount < _dataItem.getColumnCount(); colCount++)
            {
                ColumnInfo colInfo = _dataItem.getColumnInfo(colCount);
                if (colInfo != null && !colInfo.IsHidden)
                    _visibleColumns.add(colInfo);
            }

            // sort visible columns by ViewOrder
            Collections.sort(_visibleColumns, columnViewOrderComparator);
        }

        /**
         * Both setters move the data item's current row, which is the selection itself; they need
         * a data item to be set.
         */
        public void setSelectedKey(DataKey key) {
            _dataItem.gotoRow(key);
        }

        public void setSelectedIndex(int index) {
            _dataItem.gotoRow(index);
        }

        /**
         * Returns an empty key without a data item, the current row's key when a row is selected,
         * and otherwise a key with each key column name mapped to null.
         */
        public DataKey getSelectedKey() {
            DataKey key=new DataKey();
            if (_dataItem!= null)
                if ( getSelectedIndex()>=0)
                {
                    key=_dataItem.getKey();
                }
                else{
                    for(int ind = 0;ind<_dataItem.getColumnCount();ind++)
                    {
                        ColumnInfo inf=_dataItem.getColumnInfo(ind);
                        if (inf!=null && inf.IsKeyColumn) {
                            key.set(_dataItem.getFieldName(ind),null);
                        }
                    }
                }
            return key;
        }

        /**
         * Unlike getSelectedKey this covers every column, not only key columns: the current row as
         * a key, or every column name mapped to null when nothing is selected.
         */
        public DataKey getSelectedRow() {
            DataKey key;
            if (this.getSelectedIndex() >= 0) {
                // selected some real row in dataitem
                key=_dataItem.getRowAsKey();
            } else {
                // no row selected: all fields are null
                key = new DataKey();
                for(int ind = 0;ind<_dataItem.getColumnCount();ind++) {
                    key.set(_dataItem.getFieldName(ind),null);
                }
            }
            return key;
        }

        /**
         * -1 means no selection, when there is no data item or it has no rows; otherwise the data
         * item's current index is the selection.
         */
        public int getSelectedIndex() {
            return (_dataItem == null || _dataItem.getRowsCount() == 0) ? -1 : _dataItem.getCurrentIndex();
        }

        // get data item  to load popup list items
        private DataItem getDataItem() {
            return _dataItem;
        }

        // Get view for custom   drop down page
        public ComboItemView getItemView(View convertedView, int position) {
            ComboItemView itemView;

            // A missing data item or a position below zero or above the row count yields a blank
            // ComboItemView; a convertedView that is not a ComboItemView is replaced by a newly
            // built one, and a matching one is refilled in place.
            if (_dataItem == null
                    || position < 0 || position > _dataItem.getRowsCount()) {
                itemView = new ComboItemView(_context);
            } else if (convertedView == null || !(convertedView instanceof ComboItemView)) {
                itemView = getView(position);
            } else {
                itemView = fillView((ComboItemView) convertedView, position);
            }
            return itemView;
        }

        // Create view basing on columns info and bind data from DataRow
        private ComboItemView getView(int position) {
            ComboItemView itemView;

            // A position with no data row yields null instead of a view.
            DataRow dataRow = _dataItem.getDataRow(position);
            if (dataRow == null) {
                return null;
            }
           itemView = new ComboItemView(_context);
            // Sum of WidthPercent over percent-sized columns; the unsized columns share what
            // remains of 100.
            int totalPercentWidth = 0;
            ArrayList<View> unsizedColumns = new ArrayList<>();
            // create layout
            for (int colCount = 0; colCount < _visibleColumns.size(); colCount++) {
                ColumnInfo column = _visibleColumns.get(colCount);
                TextView tv = createView(dataRow.getByName(column.Name));
                TableRow.LayoutParams pars = (TableRow.LayoutParams) tv.getLayoutParams();
                // Width gives a fixed pixel width with no weight, WidthPercent becomes a weight
                // out of 1.0 (25 gives 0.25), and a column with neither starts at weight 1.
                if (column.Width > 0) {
                    pars.width = column.Width;
                    pars.weight = 0;
                } else if (column.WidthPercent > 0) {
                    pars.width = 0;
                    pars.weight = column.WidthPercent/100f;
                    totalPercentWidth += column.WidthPercent;
                } else {
                    unsizedColumns.add(tv);
                    pars.width = 0;
                    pars.weight = 1;
                }
                itemView.addChildView(column.Name, tv);
                // Separators go only between cells, so n visible columns get n-1 separators.
                if (colCount < _visibleColumns.size() - 1) {
                    itemView.addSeparator();
                }
            }

            // Unsized columns split the remaining percent evenly, and the last one takes the
            // remainder of the integer division. Example: percents 30 and 20 leave 50 for three
            // unsized columns; 50 / 3 = 16, so the first two get weight 0.16 and the last gets (50
            // - 32) / 100 = 0.18. When the percents already reach 100, unsized columns keep weight
            // 1.
            if (unsizedColumns.size() > 0 && totalPercentWidth < 100) {
                int delta = 100 - totalPercentWidth;

                int colWidth = delta / unsizedColumns.size();
                int curDelta = 0;
                for (int z = 0; z < unsizedColumns.size(); z++ ){
                    TableRow.LayoutParams pars = (TableRow.LayoutParams) unsizedColumns.get(z).getLayoutParams();
                    pars.width = 0;
                    if (z < unsizedColumns.size() - 1) {
                        pars.weight = colWidth / (float)100;
                        curDelta += colWidth;
                    }else{
                        pars.weight = (delta - curDelta) / (float)100;
                    }
                }
            }

            return itemView;
        }

        // create TextView object
        private TextView createView(Object cellValue) {
            TextView tv = new TextView(_context);
            // Width 0 lets the weights set in getView decide the cell width, unless a fixed Width
            // replaces it there.
            TableRow.LayoutParams pars = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);

            pars.setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);
            tv.setLayoutParams(pars);
            tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Values go through ValueToVisibleString, as in fillView, so new and reused cells show
            // a value the same way.
            tv.setText(CmnUtil.ValueToVisibleString(_context, cellValue));
            tv.setTextColor(_textColor);
            return tv;
        }

        // put datarrow in existing layout
        private ComboItemView fillView(ComboItemView convertView, int position) {
            ComboItemView itemView = convertView;
            if (itemView == null)
                return null;

            // get data row
            DataRow row = _dataItem.getDataRow(position);
            // A missing data row returns null and leaves the old cell texts unchanged.
            if (row == null)
                return null;
            // set cell values
            for (ColumnInfo column : _visibleColumns) {
                // Cells are found by the column name they were registered under by addChildView in
                // getView; a column without a matching cell, or whose cell is not a TextView, is
                // skipped.
                View v = itemView.getChildView(column.Name);
                if (v != null) {
                    Object value = row.getByName(column.Name);
                    if (v instanceof TextView)
                        ((TextView)v).setText(CmnUtil.ValueToVisibleString(_context, value));
                }
            }
            return itemView;
        }

        // ==================================================
        // BaseAdapter Implementations
        // ==================================================
        @Override
        public int getCount() {
            // Needs a data item to be set; the count includes any default row added by
            // setDefaultRow.
            return this._dataItem.getRowsCount();
        }

        @Override
        public Object getItem(int position) {
            return _dataItem.getDataRow(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(_itemLayout, parent, false);
            }

            View viewToRefresh;

            RelativeLayout comboViewParent = (RelativeLayout) convertView.findViewById(R.id.action_bar_combo_item_value_placeholder);
            // A recycled convertView keeps its placeholder content, so the row view built on first
            // use is refilled in place rather than rebuilt.
            if (comboViewParent.getChildCount() > 0)
            {
                viewToRefresh = comboViewParent.getChildAt(0);
                fillView((ComboItemView) viewToRefresh, position);
            } else {
                ComboItemView itemView = getView(position);
                // The row view fills the placeholder's width, so its weighted cells spread across
                // it.
                itemView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                comboViewParent.addView(itemView);
            }

            // The mark follows the data item's current row; INVISIBLE keeps its space, so marked
            // and unmarked rows stay aligned.
            View selectedMark = convertView.findViewById(R.id.action_bar_combo_selected_item_mark_layout);
            if (selectedMark != null)
                selectedMark.setVisibility(_dataItem.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Clicking the row that is already selected does nothing, so no context update or
            // dependent refresh runs. The check goes through the combo's adapter field, which
            // holds this adapter.
            if (position != _actionBarComboAdapter.getSelectedIndex()) {
                _dataItem.gotoRow(position);
                // The listener is the combo itself, set in its constructor, unless
                // setOnItemSelectedListener replaced it.
                if (_onItemSelectedListener != null)
                    _onItemSelectedListener.onItemSelected(_dataItem, position);
            }
        }
    }
}
