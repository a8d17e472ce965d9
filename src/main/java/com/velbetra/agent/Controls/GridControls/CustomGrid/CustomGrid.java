/*
 * Shows the rows of a DataItem in a scrolling list: a CustomGridDataAdapter builds the row views,
 * while a GridSortController, a GridImageManager and a GridFieldExFactory handle sorting, images
 * and cell editing, and each of them is given this grid when created in the constructor. Setting
 * or refreshing the data item first reads the current row's key. It then notifies the refresh
 * listeners, redraws or re-sorts, and finally reselects the row with that key. The selection is
 * kept twice, as selectedRowIndex and as the data item's cursor, and setSelectedRow and
 * setSelectedKey move both before firing the selection listener. A popup opened from an external
 * anchor view lists the sortable columns, and a default context-menu handler builds drop-down
 * menus from items that form listeners supply.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.CmnUtil;
import Common.MapEntry;

import Lib.QuickActions.ActionItem;
import Lib.QuickActions.QuickActionDropDown;

import SyncClient.LogHelper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.GridSortController;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuCreateListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuShowListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCheckChangeViewRow;
import com.velbetra.agent.Controls.GridControls.Common.OnGridFieldContextMenuListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridSelectedRowChangedListener;
import com.velbetra.agent.Controls.GridControls.Common.OnShowCellContextMenuListener;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellEndEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellActivatedListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellCheckConditionListener;
import com.velbetra.agent.Controls.GridControls.ImageManager.GridImageManager;
import com.velbetra.agent.Controls.GridControls.ImageManager.OnGridGetImageCellColumnInfo;
import com.velbetra.agent.Controls.ListPopupHelper;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.ConditionChecker;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;

/**
 * Calls such as refresh, setSelectedRow, setSelectedKey and getSelectedRow read _dataItem
 * directly, so they need a data item set first.
 */
public class CustomGrid extends ListView implements IMnGrid {
    public FormManager _formManager;
    private boolean _isReadOnly;
    private FormResourceProvider _formResourceProvider;
    /**
     * Receives onGridDataRefreshed, onGridRefreshed and onGridViewRefreshed, while the text-filter
     * listener below only ever receives onGridDataRefreshed, and always just before this one.
     */
    private OnGridRefreshedListener onGridRefreshedListener;
    private OnGridRefreshedListener onGridRefreshedForTextFilterListener;
    private OnGridSelectedRowChangedListener onGridSelectedRowChangedListener;
    private OnGridFieldContextMenuListener onGridFieldContextMenuListener;
    private OnGridBeforeContextMenuCreateListener onGridBeforeContextMenuCreate;
    private OnGridBeforeContextMenuShowListener onGridBeforeContextMenuShow;
    private OnGridCheckChangeViewRow onGridCheckChangeViewRow;
    private ArrayList<String> _arrSortedColumns = new ArrayList<String>();
    /**
     * Rebuilt by setDataItem and used live as the item list of ColumnSortPopupAdapter, so its
     * order is the popup's row order.
     */
    private ArrayList<String> _columnsForSortList = new ArrayList<String>();
    /**
     * getColumnsForTextFilter hands out this same instance, so callers that change the returned
     * list change the grid's list.
     */
    private ArrayList<String> _columnForTextFiltering = new ArrayList<String>();
    private ListPopupHelper _sortPopupWindow;
    /**
     * Tracks whether the sort anchor should be shown; setDataItem turns it on exactly when
     * _columnsForSortList is non-empty.
     */
    private boolean _isSortEnabled = false;
    private View _sortAnchorView;
    private Resources _resources;
    /**
     * A fraction from 0 to 1 stored by setRowSideSpotArea; it stays -1 until a valid value
     * arrives, because the setters drop anything outside that range.
     */
    private double _rowSideSpotArea = -1;
    private boolean _isOneRowChangeViewMode = false;

    protected DataItem _dataItem;
    private CustomGridDataAdapter _dataAdapter;
    /**
     * A data-row index, not a list position; -1 means nothing is selected. Convert it with
     * dataRowToVisibleRow before passing it to ListView methods such as setSelection.
     */
    protected int selectedRowIndex = -1;
    protected ColumnInfo selectedColumn = null;

    protected GridImageManager _gridImageManager;
    protected GridFieldExFactory _fieldExFactory;

    /**
     * Evaluates visibility expressions and checkCondition. setDataItem swaps its main context, and
     * checkCondition can set a per-row local context on it.
     */
    private ConditionChecker _conditionChecker;

    private GridSortController _sortController;


    /**
     * The shorter constructors all delegate to the four-argument one, filling in null attributes,
     * style 0 and no data item where those are not given.
     */
    public CustomGrid(Context context) {
        this(context, null, 0, null);
    }

    public CustomGrid(Context context, DataItem dataItem) {
        this(context, null, 0, dataItem);
    }

    public CustomGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0, null);
    }

    public CustomGrid(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, null);
    }

    public CustomGrid(Context context, AttributeSet attrs, int defStyle,DataItem dataItem) {
        super(context, attrs, defStyle);
        // In a layout editor preview the constructor stops here, so the adapter, controllers,
        // popup and resources stay null and most methods cannot be used in that mode.
        if (isInEditMode()) {
            return;
        }
        _resources = context.getResources();

        // The adapter also implements OnItemClickListener, and its onItemClick applies
        // setColumnSort to the tapped column.
        ColumnSortPopupAdapter _sortAdapter = new ColumnSortPopupAdapter(context, this);
        _sortPopupWindow = new ListPopupHelper(context, _sortAdapter, null, _sortAdapter);

        // A failure while setting up the scrollbars is only logged, and construction continues
        // with the list settings that follow.
        try {
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(true);
            TypedArray a =
                    context.obtainStyledAttributes(
                            R.styleable.View);

            initializeScrollbars(a);
            a.recycle();

            // Scrollbar fading is turned off so the bar stays drawn, and the fading edge is 3 dp
            // converted to pixels for the current density.
            this.setScrollbarFadingEnabled(false);
            this.setFadingEdgeLength(CmnUtil.convertDPtoPX(3, this.getResources()));
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
        this.setFastScrollEnabled(true);
        this.setAlwaysDrawnWithCacheEnabled(false);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // A light grey divider 1 dp high separates the rows.
        this.setDivider(new ColorDrawable(Color.parseColor("#CDCDCD")));
        this.setDividerHeight(CmnUtil.convertDPtoPX(1, this.getResources()));

        // The item may be null. The constructor neither builds the sort column list nor calls
        // initRowLayout; only setDataItem does that.
        _dataItem = dataItem;

        _dataAdapter = new CustomGridDataAdapter(this);
        // The checker starts with an empty context even when a data item was passed in; only
        // setDataItem switches it to the item's own context.
        _conditionChecker = new ConditionChecker(new MADataContext());
        _gridImageManager = new GridImageManager(this);
        _fieldExFactory = new GridFieldExFactory(this);

        _sortController = new GridSortController(this);

        this.setAdapter(_dataAdapter);
    }

    /* IMPLEMENTATION INTERFACE IMnGrid */
    public void setFormResourceProvider(FormResourceProvider provider) {
        // The image manager is recreated when it is null, as after the early return in edit mode,
        // so the provider always reaches a manager.
        _formResourceProvider = provider;
        if (_gridImageManager == null) {
            _gridImageManager = new GridImageManager(this);
        }
        _gridImageManager.setFormResourceProvider(provider);
    }

    public void setFormManager(FormManager formManager) {
        _formManager = formManager;
    }

    public void saveInstanceState(Bundle paramBundle) {
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Only toggles the anchor's visibility. If no anchor is set yet, setAnchorView applies the
     * stored flag later.
     */
    public void setSortEnabled(boolean isSortEnabled) {
        _isSortEnabled = isSortEnabled;
        if (_sortAnchorView != null) {
            _sortAnchorView.setVisibility((_isSortEnabled) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null view only clears the field and leaves the popup's earlier anchor alone; a non-null
     * view becomes the popup anchor, gets the current visibility and gets the click handler.
     */
    public void setAnchorView(View anchorView) {
        _sortAnchorView = anchorView;
        if (_sortAnchorView != null) {
            _sortPopupWindow.setAnchorView(_sortAnchorView);
            _sortAnchorView.setVisibility((_isSortEnabled) ? View.VISIBLE : View.GONE);
            attachSortPopupToSortAnchor();
        }
    }

    /**
     * Replaces any click listener already on the anchor view; a tap opens the popup only when
     * ListPopupHelper reports that it has an anchor.
     */
    public void attachSortPopupToSortAnchor() {
        if (_sortAnchorView != null) {
            _sortAnchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_sortPopupWindow.hasAnchorView()) {
                        _sortPopupWindow.show();
                    }
                }
            });
        }
    }

    /**
     * Wraps a single layout id in a one-element list so that both overloads go through the
     * adapter's list-based setRowLayout.
     */
    public void setRowLayout(int layoutId, int minRowHeight) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(layoutId);
        setRowLayoutList(list, minRowHeight);
    }

    public void setRowLayoutList(ArrayList<Integer> layoutIdList, int minRowHeight) {
        _dataAdapter.setRowLayout(layoutIdList, minRowHeight);
    }

    public void setSelectedRowLayout(int layoutId) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(layoutId);
        setSelectedRowLayoutList(list);
    }

    public void setSelectedRowLayoutList(ArrayList<Integer> layoutIdList) {
        _dataAdapter.setSelectedRowLayout(layoutIdList);
    }

    /**
     * Swapping the item also resets its cursor, rebuilds the row layouts and sort columns, raises
     * the refresh events and tries to reselect the previous key.
     */
    public void setDataItem(DataItem dataItem) {
        // This is the previous item's getKey, taken before the swap so a row with the same key can
        // be reselected in the new item; it is null when there was no previous item.
        DataKey selectedRowKey = (_dataItem == null) ? null : _dataItem.getKey();
        _dataItem = dataItem;
        if (dataItem != null) {
            _conditionChecker.setContext(dataItem.getContext());
        } else {
            _conditionChecker.setContext(new MADataContext());
        }

        // A non-empty new item starts with its cursor on row 0; an empty item is left as it is.
        if (dataItem != null && dataItem.getRowsCount() > 0) {
            dataItem.gotoRow(0);
        }

        // обновляем layout'ы строк грида в соответствии с conditionChecker'ом
        _dataAdapter.initRowLayout();

        // A column is added only when it is non-null, allows user sort and is VISIBLE with no row
        // given. With a null row the VisibilityByField test is skipped, so only IsHidden and
        // VisibilityByExpression decide.
        _columnsForSortList.clear();
        if (_dataItem != null) {
            for (int i = 0; i < _dataItem.getColumnCount(); i++) {
                ColumnInfo columnInfo = _dataItem.getColumnInfo(i);
                if (columnInfo != null && columnInfo.AllowUserSort && isColumnVisible(columnInfo)) {
                    _columnsForSortList.add(columnInfo.Name);
                }
            }
        }

        // For example, an item with three columns, none of them marked AllowUserSort, leaves the
        // list empty and hides the sort anchor.
        this.setSortEnabled(_columnsForSortList != null && _columnsForSortList.size() > 0);

        // Both data-refreshed notifications come before the adapter redraws, first to the
        // text-filter listener and then to the general one.
        if (onGridRefreshedForTextFilterListener != null) {
            onGridRefreshedForTextFilterListener.onGridDataRefreshed();
        }
        if (this.onGridRefreshedListener != null) {
            this.onGridRefreshedListener.onGridDataRefreshed();
        }

        ((BaseAdapter)this.getAdapter()).notifyDataSetChanged();

        syncSelectedAndDataIndexes(selectedRowKey);

        // onGridRefreshed is raised only after the key-based reselection, so its handlers see the
        // restored selection.
        if (this.onGridRefreshedListener != null) {
            this.onGridRefreshedListener.onGridRefreshed();
        }
    }

    /**
     * Takes a percentage: 25 becomes 0.25. Values above 100 or below 0 end up being ignored by the
     * double overload.
     */
    public void setRowSideSpotArea(int value) {
        setRowSideSpotArea((double)value / 100.0D);
    }

    /**
     * An out-of-range value is dropped silently and the previous value stays, which is -1 if none
     * was ever set.
     */
    public void setRowSideSpotArea(double value) {
        if (value > 1 || value < 0) {
            return;
        }
        _rowSideSpotArea = value;
    }

    public void setSingleRowChangeViewMode(boolean isOnlyOne) {
        _isOneRowChangeViewMode = isOnlyOne;
    }

    public boolean isSingleRowChangeView() {
        return _isOneRowChangeViewMode;
    }

    public double getRowSideSpotArea() {
        return _rowSideSpotArea;
    }

    public void refresh() throws Exception {
        refresh(null);
    }
    /**
     * Needs a data item. The steps run in this order: abort any open edit, read the current key,
     * reload using the optional local context (null from the no-argument overload), raise the
     * data-refreshed events, re-sort or redraw, reselect by key, then raise onGridRefreshed.
     */
    public void refresh(MADataContext localContext) throws Exception {
        this._fieldExFactory.abortCurrentEdit();

        DataKey selectedRowKey = this._dataItem.getKey();

        this._dataItem.refresh(localContext);

        if (this.onGridRefreshedForTextFilterListener != null) {
            this.onGridRefreshedForTextFilterListener.onGridDataRefreshed();
        }
        if (this.onGridRefreshedListener != null) {
            this.onGridRefreshedListener.onGridDataRefreshed();
        }

        // 1. При перечитывании данных надо сохранить direction и columnName позицию сортировки.
        // Она может влиять на позицию выбранной строки.

        // 4. После пересортировки необходимо перечитать позицию выбранной строки
        //     от позиции строки, которой была до перечитывания данных.
        if (this._sortController.getColumnSortCount() > 0) {
            // Passes false as the view-refreshed event flag. On this branch the class itself does
            // not call notifyDataSetChanged, so the redraw is left to the sort controller.
            sortData(false);
        } else {
            this._dataAdapter.notifyDataSetChanged();
        }

        // The key was read before the reload, so the cursor row is found again even if sorting
        // moved it.
        syncSelectedAndDataIndexes(selectedRowKey);

        if (this.onGridRefreshedListener != null) {
            this.onGridRefreshedListener.onGridRefreshed();
        }
    }

    /**
     * Nothing happens without a key or a data item. When the row is found at the index already
     * stored and the data item's current row matches it, neither the current row nor the list
     * position is touched. When it is not
     * found, only the stored index changes, and no selection listener fires.
     */
    private void syncSelectedAndDataIndexes(DataKey selectedRowKey) {
        if (_dataItem != null && selectedRowKey != null) {
            int newSelect = _dataItem.getRowIndexByKey(selectedRowKey, selectedRowIndex);
            // Acts when the index changed, or when it is unchanged but the cursor sits elsewhere.
            // For example, with a stored index of 4, the key found at 4 and the cursor at 0 after
            // setDataItem's gotoRow(0), row 4 is selected again.
            if (newSelect != selectedRowIndex || (newSelect >= 0 && _dataItem.getCurrentIndex() != newSelect)) {
                selectedRowIndex = newSelect;
                // 3. Если при обновлении данных выбранной строки не оказалось, надо
                //    по-умолчанию снять фокус и убрать выделение строки.
                if (selectedRowIndex >= 0) {
                    // setSelectedRow moves the cursor, redraws the list and fires the selection
                    // listener.
                    setSelectedRow(selectedRowIndex);
                    // необходим виртуальный номер строки в отображаемом на экране списке
                    int defaultPos = _dataItem.dataRowToVisibleRow(selectedRowIndex);
                    // setSelection takes a list position, which is why the data row was converted
                    // first.
                    setSelection(defaultPos);
                }
            }
        }
    }

    public void setOnGridRefreshedListener(OnGridRefreshedListener listener) {
        onGridRefreshedListener = listener;
    }
    public void setOnGridRefreshedForTextFilterListener(OnGridRefreshedListener listener) {
        onGridRefreshedForTextFilterListener = listener;
    }
    public void setOnGridSelectedRowChangedListener(OnGridSelectedRowChangedListener listener) {
        onGridSelectedRowChangedListener = listener;
    }
    /**
     * Image and editing listeners are not stored here but passed on, so they live on the image
     * manager and field factory created in the constructor.
     */
    public void setOnGridGetImageCellColumnInfoListener(OnGridGetImageCellColumnInfo listener) {
        _gridImageManager.setOnGridGetImageCellColumnInfoListener(listener);
    }
    public void setOnGridLinkCellActivatedListener(OnGridLinkCellActivatedListener listener) {
        _fieldExFactory.setOnGridLinkCellActivatedListener(listener);
    }
    public void setOnGridLinkCellCheckCondition(OnGridLinkCellCheckConditionListener listener) {
        _fieldExFactory.setOnGridLinkCellCheckConditionListener(listener);
    }
    public void setOnGridGetCellEditorTypeListener(OnGridGetCellEditorTypeListener listener) {
        _fieldExFactory.setOnGridGetCellEditorTypeListener(listener);
    }
    public void setOnGridGetCellEditableListener(OnGridGetCellEditableListener listener) {
        _fieldExFactory.setOnGridGetCellEditableListener(listener);
    }
    public void setOnGridBeforeCloseEditDialogListener(OnGridBeforeCloseEditDialogListener listener) {
        _fieldExFactory.setOnGridBeforeCloseEditDialogListener(listener);
    }
    public void setOnGridCellEndEditListener(OnGridCellEndEditListener listener) {
        _fieldExFactory.setOnGridCellEndEditListener(listener);
    }
    public void setOnGridCellAfterApplyEditListener(OnGridCellAfterApplyEditListener listener) {
        _fieldExFactory.setOnGridCellAfterApplyEditListener(listener);
    }

    public void setOnGridBeginCellEditListener(OnGridBeginCellEditListener listener) {
        _fieldExFactory.setOnGridBeginCellEditListener(listener);
    }

    /**
     * Does nothing when the adapter is null, as after the early return in edit mode.
     */
    public void resetChangesDisplayedRowsViews() {
        if (_dataAdapter != null) {
            _dataAdapter.clearDisplayedChildChangedList();
        }
    }

    public void setOnGridBeforeContextMenuCreate(OnGridBeforeContextMenuCreateListener listener) {
        onGridBeforeContextMenuCreate = listener;
    }
    public void setOnGridBeforeContextMenuShow(OnGridBeforeContextMenuShowListener listener) {
        onGridBeforeContextMenuShow = listener;
    }
    /**
     * The default handler, set when the field is initialised. setOnShowCellContextMenuListener can
     * replace it, and with null, showCellContextMenu returns false. It returns false only for a
     * null or header cell, or a row index outside 0 to the adapter count minus 1; every other path
     * returns true, even when no menu appears.
     */
    private OnShowCellContextMenuListener onShowCellContextMenuListener = new OnShowCellContextMenuListener() {
        @Override
        public boolean onShowContextMenu(IGridCell cell, int x, int y, boolean isGridContextMenu) {
            if (cell == null
                    || cell.isHeaderCell()
                    || cell.getRowIndex() < 0
                    || cell.getRowIndex() >= _dataAdapter.getCount()) {
                return false;
            }

            // Grid menus need onGridBeforeContextMenuCreate and field menus need
            // onGridFieldContextMenuListener; without the matching listener the call is reported
            // as handled but shows nothing.
            if (isGridContextMenu && onGridBeforeContextMenuCreate == null) {
                return true;
            }

            if (!isGridContextMenu && onGridFieldContextMenuListener == null) {
                return true;
            }

            // create quick action menu
            final ArrayList<ActionItem> arrMenuItems = new ArrayList<ActionItem>();

            // search menu items
            if (isGridContextMenu) {
                // The listener fills arrMenuItems, and a false return cancels the menu.
                if (!onGridBeforeContextMenuCreate.onGridBeforeContextMenuCreate(cell, arrMenuItems)) {
                    return true;
                }
            } else {
                if (!onGridFieldContextMenuListener.onGridFieldBeforeContextMenuCreate(cell, arrMenuItems)) {
                    return true;
                }
            }

            // The drop-down is anchored to the cell's own view and styled with the form's layouts,
            // divider colour and panel drawable.
            final QuickActionDropDown menu = new QuickActionDropDown(cell.getCellView(), R.layout.dropdown_menu_layout);
            menu.setItemLayout(R.layout.dropdown_menu_item_layout);
            menu.setDividerColor(getResources().getColor(R.color.order_layout_deliver_color));
            menu.setDividerHeight(1);
            Drawable d = getResources().getDrawable(R.drawable.abc_menu_dropdown_panel_holo_light);
            if (d != null) {
                menu.setBackgroundDrawable(d);
            }

            for (ActionItem ai : arrMenuItems) {
                menu.addActionItem(ai);
            }

            // Only grid menus get the before-show hook, which sees the filled menu and can veto
            // it; field menus skip this step.
            if (isGridContextMenu && onGridBeforeContextMenuShow != null) {
                if (!onGridBeforeContextMenuShow.onGridBeforeContextMenuShow(cell, menu)) {
                    return true;
                }
            }

            // An empty menu is never shown, for example when the create listener returned true but
            // added no items.
            if (menu.getActionItemsCount() > 0) {
                menu.showAtLocation(x, y);
            }

            return true;
        }
    };
    public void setOnShowCellContextMenuListener(OnShowCellContextMenuListener listener) {
        onShowCellContextMenuListener = listener;
    }
    public void setOnGridFieldBeforeContextMenuCreate(OnGridFieldContextMenuListener listener) {
        onGridFieldContextMenuListener = listener;
    }

    public void setOnGridCheckChangeViewRow(OnGridCheckChangeViewRow listener) {
        onGridCheckChangeViewRow = listener;
    }

    public OnGridCheckChangeViewRow getOnGridCheckChangeViewRow() {
        return onGridCheckChangeViewRow;
    }


    public DataItem getDataItem() {
        return _dataItem;
    }

    public int getRowsCount() {
        return (_dataItem == null) ? 0 : _dataItem.getRowsCount();
    }

    public int getVisibleRowsCount() {
        return (_dataItem == null) ? 0 : _dataItem.getVisibleRowsCount();
    }

    public FormResourceProvider getResourceProvider() {
        return _formResourceProvider;
    }

    /**
     * A position that is on screen returns the live child view. Any other position gets a detached
     * view built by the adapter with no recycled view, not the one the list shows.
     */
    private View getViewByPosition(int pos) {
        final int firstListItemPosition = getFirstVisiblePosition();
        // For example, with first position 10 and 6 children the on-screen range is 10 to 15.
        final int lastListItemPosition = firstListItemPosition + getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return getAdapter().getView(pos, null, this);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return getChildAt(childIndex);
        }
    }

    /**
     * Takes a list position and returns a cell whose row index is converted back to a data row. It
     * returns null for an empty column name, a negative index, a column missing from every mapped
     * layout of that row, or a row view that is not a CustomGridItemView.
     */
    public IGridCell getCell(int visibleRowIndex, String columnName) {
        CustomGridCellBase cell = null;

        if (CmnUtil.IsNullOrEmpty(columnName) || visibleRowIndex < 0)
            return cell;

        // Each entry is one layout of the row, mapping its columns to the view ids that show them.
        ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> _mappedLayoutIdList = _dataAdapter.getMappedLayoutIdList(visibleRowIndex);

        // find mapped layout id for column
        for (int i = 0; i < _mappedLayoutIdList.size(); i++) {
            ArrayList<MapEntry<ColumnInfo, Integer>> rowId = _mappedLayoutIdList.get(i);

            for (MapEntry<ColumnInfo, Integer> row : rowId) {
                // mapped layout and visible row getted - looking for cell view
                if (row.getKey().Name.equals(columnName)) {
                    View view = getViewByPosition(visibleRowIndex);

                    if (view != null && view instanceof CustomGridItemView) {
                        // The mapped value is the view id of this column's cell inside the row
                        // view.
                        View vCell = view.findViewById(row.getValue());
                        cell = CustomGridCellBase.createGridCell(this, row.getKey(), vCell);
                        cell.setRowIndex(_dataItem.visibleRowToDataRow(visibleRowIndex));
                        return cell;
                    }
                }
            }
        }

        return cell;
    }

    /**
     * Hidden columns are GONE. Otherwise, when the row has the VisibilityByField column, its value
     * decides: "-1" gives INVISIBLE, "1" gives VISIBLE, and null or any other value, such as "0",
     * gives GONE. Without that field, or with no row, VisibilityByExpression chooses between
     * VISIBLE and GONE, and a column with neither rule is VISIBLE.
     */
    protected int getColumnVisibility(ColumnInfo columnInfo, DataRow currentRow) {
        int visibility = View.GONE;
        if (columnInfo.IsHidden == false) {
            if (!CmnUtil.IsNullOrEmpty(columnInfo.VisibilityByField) && currentRow != null && currentRow.isColumnExists(columnInfo.VisibilityByField)) {
                Object value = currentRow.getByName(columnInfo.VisibilityByField);
                if (value != null) {
                    String s = value.toString();
                    if (s.equals("-1")) {
                        visibility = View.INVISIBLE;
                    }
                    else if (s.equals("1")) {
                        visibility = View.VISIBLE;
                    }
                }
            }
            else {
                if (columnInfo.VisibilityByExpression != null) {
                    // The expression is evaluated with whatever contexts _conditionChecker holds
                    // right now; currentRow is not passed to it.
                    if (!this._conditionChecker.checkCondition(columnInfo.VisibilityByExpression)) {
                        visibility = View.GONE;
                    }
                    else {
                        visibility = View.VISIBLE;
                    }
                }
                else {
                    visibility = View.VISIBLE;
                }
            }
        }
        return visibility;
    }

    protected boolean isColumnVisible(ColumnInfo columnInfo){
        return isColumnVisible(columnInfo, null);
    }

    /**
     * INVISIBLE counts as not visible here; only VISIBLE returns true.
     */
    protected boolean isColumnVisible(ColumnInfo columnInfo, DataRow currentRow) {
        return getColumnVisibility(columnInfo, currentRow) == View.VISIBLE;
    }

    /**
     * Takes a data-row index and converts it to a list position. The cell list comes back only
     * when that row's view is on screen; bad arguments, an unknown column and rows scrolled out of
     * view all give null rather than an empty list.
     */
    public ArrayList<CustomGridCellBase> getCellViewForColumn(int rowIndex, String columnName) {
        if ((rowIndex < 0) || (rowIndex >= _dataItem.getRowsCount()) || (CmnUtil.IsNullOrEmpty(columnName))) {
            return null;
        }
        else if (!_dataItem.isColumnExist(columnName)) {
            return null;
        }
        ColumnInfo columnInfo = _dataItem.getColumnInfo(columnName);
        if (columnInfo == null) {
            return null;
        }

        int visibleRowIndex = _dataItem.dataRowToVisibleRow(rowIndex);

        if ((visibleRowIndex < getFirstVisiblePosition()) || (visibleRowIndex > getLastVisiblePosition())) {
            // view is not visible in grid
            return null;
        }

        // The child index is the list position minus the first visible position; for example,
        // position 12 with first position 9 gives child 3.
        View v = getChildAt(visibleRowIndex - getFirstVisiblePosition());
        if (v == null || !(v instanceof CustomGridItemView)) {
            return null;
        }

        CustomGridItemView cgv = (CustomGridItemView)v;
        return cgv.getColumnCellList(columnName);
    }

    public ArrayList<String> getColumnsForTextFilter() {
        return _columnForTextFiltering;
    }

    /**
     * Sort state lives in GridSortController; ColumnSortPopupAdapter reads this type as 1 for
     * ascending and 2 for descending.
     */
    public int getColumnSortType(String columnName){
        return _sortController.getColumnSortType( columnName);
    }

    protected int getColumnSort(String columnName) {
        return _sortController.getColumnSort(columnName);
    }

    public void setColumnSort(String columnName) {
        _sortController.setColumnSort(columnName);
    }

    public void setColumnSort(String columnName, Integer sortType, boolean clearCurrentSort) {
        _sortController.setColumnSort(columnName, sortType, clearCurrentSort);
    }

    public boolean addColumnForSort(String columnName, Integer sortType) {
        return _sortController.addColumnForSort(columnName, sortType);
    }

    public void sortData() {
        sortData(true);
    }
    public void sortData(boolean bRaiseViewRefreshedEvent) {
        _sortController.sortData(bRaiseViewRefreshedEvent);
    }

    public void clearSort(boolean bRefreshGrid) {
        clearSort(bRefreshGrid, true);
    }
    public void clearSort(boolean bRefreshGrid, boolean bRaiseViewRefreshedEvent) {
        _sortController.clearSort(bRefreshGrid, bRaiseViewRefreshedEvent);
    }

    public void refreshView() {
        refreshView(true);
    }
    /**
     * setSelectedRow and setSelectedKey call the default overload, so each selection change raises
     * onGridViewRefreshed before onSelectedRowChanged.
     */
    public void refreshView(boolean bRaiseViewRefreshedEvent) {
        _dataAdapter.notifyDataSetChanged();
        if (bRaiseViewRefreshedEvent && this.onGridRefreshedListener != null) {
            this.onGridRefreshedListener.onGridViewRefreshed();
        }
    }
    /**
     * Returns true when there is no checker or data item, and also when evaluation throws, since
     * the logged exception leaves the initial true in place. For rowNumber 0 or above, a local
     * context keyed on that row is set first; a negative rowNumber evaluates against whatever
     * local context was set last, if any.
     */
    public boolean checkCondition(String condition, int rowNumber)
    {
        boolean result = true;
        if (_conditionChecker != null && _dataItem != null)
        {
            try
            {
                if (rowNumber >= 0)
                {
                    MADataContext localContext = new MADataContext();
                    localContext.setKey(this._dataItem.getRowAsKey(rowNumber));
                    this._conditionChecker.setLocalContext(localContext);
                }
                result = this._conditionChecker.checkCondition(condition);
            }
            catch (Exception ex)
            {
                LogHelper.ExceptionWrite(ex);
            }
        }
        return result;
    }

    public boolean showCellContextMenu(IGridCell cell, int x, int y, boolean isGridContextMenu) {
        return (onShowCellContextMenuListener != null) ? onShowCellContextMenuListener.onShowContextMenu(cell, x, y, isGridContextMenu) : false;
    }

    public boolean isExistsContextMenuForCell(String fieldName) {
        return (onGridFieldContextMenuListener != null) ? onGridFieldContextMenuListener.isContextMenuForFieldExists(fieldName) : false;
    }

    public void setReadOnly(boolean readOnly) {
        this._isReadOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this._isReadOnly;
    }

    public void notifyOnDataChanged() {
        _dataAdapter.notifyDataSetChanged();
    }

    /**
     * Needs a data item. If the item cannot move to the key, nothing changes and false is
     * returned; on success the index is read back from the item's cursor, then the list redraws
     * and the selection listener fires.
     */
    public boolean setSelectedKey(DataKey key) {
        boolean result = false;
        if (!this._dataItem.gotoRow(key)) {
            result = false;
        }
        else {
            this.selectedRowIndex = this._dataItem.getCurrentIndex();
            result = true;
            this.refreshView();
            if (this.onGridSelectedRowChangedListener != null) {
                this.onGridSelectedRowChangedListener.onSelectedRowChanged(this);
            }
        }
        return result;
    }

    /**
     * rowIndex is a data-row index. When gotoRow fails, the stored index, the view and the
     * listeners are all left alone.
     */
    public void setSelectedRow(int rowIndex) {
        if (this._dataItem.gotoRow(rowIndex)) {
            this.selectedRowIndex = rowIndex;

            this.refreshView();
            if (this.onGridSelectedRowChangedListener != null) {
                this.onGridSelectedRowChangedListener.onSelectedRowChanged(this);
            }
        }
    }

    /**
     * Unlike setSelectedRow, this moves the cursor and the stored index without redrawing or
     * firing the selection listener.
     */
    public void setSelectedRowIndexForAfterGridRefreshPosition(int rowIndex) {
        if (this._dataItem.gotoRow(rowIndex)) {
            this.selectedRowIndex = rowIndex;
        }
    }

    public int getSelectedRowIndex() {
        return this.selectedRowIndex;
    }

    /**
     * Empty data gives an empty DataKey. A selection gives the key of the data item's current row,
     * not a lookup by selectedRowIndex. With no selection every field name maps to null; for
     * example, columns Id and Name give Id=null and Name=null.
     */
    public DataKey getSelectedRow() {
        DataKey key = null;
        if (this._dataItem.getRowsCount() == 0) {
            key = new DataKey();
        } else {
            if (this.getSelectedRowIndex() >= 0) {
                key = this._dataItem.getRowAsKey();
            } else {
                key = new DataKey();
                for (int i = 0; i < this._dataItem.getColumnCount(); i++) {
                    key.set(this._dataItem.getFieldName(i), null);
                }
            }
        }
        return key;
    }

    public String getSelectedColumnName() {
        return (this.selectedColumn == null) ? null : this.selectedColumn.Name;
    }

    public void setOnGridApplyEdit(OnGridApplyEdit listener) {
    }

    /**
     * rowIndex is compared with list positions here. A row counts only when its view's top is at
     * or below 0 and its bottom is within the list height, so a row cut off at either edge returns
     * false.
     */
    public boolean isRowFullyVisible(int rowIndex) {
        int firstVisiblePosition = this.getFirstVisiblePosition();
        int lastVisiblePosition = this.getLastVisiblePosition();

        return (rowIndex >= firstVisiblePosition && rowIndex <= lastVisiblePosition) &&
                ((this.getChildAt(rowIndex - firstVisiblePosition).getTop() >= 0) && this.getChildAt(rowIndex - firstVisiblePosition).getBottom() <= this.getHeight());
    }

    /**
     * With no selection the list scrolls to the top; otherwise the data row is converted to its
     * list position first.
     */
    public void scrollToSelectedRow() {
        smoothScrollToPosition(this.selectedRowIndex < 0 ? 0 : this._dataItem.dataRowToVisibleRow(this.selectedRowIndex));
    }

    /**
     * Data-row indexes outside 0 to rowsCount minus 1 are ignored.
     */
    public void scrollToRow(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < this._dataItem.getRowsCount()) {
            this.smoothScrollToPosition(this._dataItem.dataRowToVisibleRow(rowIndex));
        }
    }

    /* END IMPLEMENTATION INTERFACE IMnGrid*/

    public static class ColumnSortPopupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context _context;
        private CustomGrid _customGrid;
        private int _itemLayout;
        private LayoutInflater mInflater;

        /**
         * Reads the grid's _columnsForSortList and _dataItem on every call rather than copying
         * them, so the popup always reflects the list that setDataItem last built.
         */
        public ColumnSortPopupAdapter(Context context, CustomGrid customGrid) {
            _context = context;
            _customGrid = customGrid;
            _itemLayout = R.layout.popup_list_element_light;
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return _customGrid._columnsForSortList.size();
        }

        public Object getItem(int position) {
            return _customGrid._columnsForSortList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. Any sort type other than 1 or 2 sets a null image, so a
         * reused row never keeps an arrow from another column.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.mInflater.inflate(_itemLayout, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_sorting_name);
            String columnName = _customGrid._columnsForSortList.get(position);
            // The column is looked up by name in the grid's current data item to get its header
            // text.
            ColumnInfo columnInfo = _customGrid._dataItem.getColumnInfo(columnName);
            if (tv != null) {
                tv.setText(columnInfo.getHdrText());
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_sorting_icon);
            if (iv != null) {
                int sortType = _customGrid.getColumnSortType(columnName);
                Drawable sortDirectionDrawable = null;
                // 1 - ascending, 2 - descending
                if (sortType == 1) {
                    sortDirectionDrawable = _customGrid._resources.getDrawable(R.drawable.custom_grid_sort_dark_asc);
                }
                else if (sortType == 2) {
                    sortDirectionDrawable = _customGrid._resources.getDrawable(R.drawable.custom_grid_sort_dark_desc);
                }
                iv.setImageDrawable(sortDirectionDrawable);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the column name is passed; the resulting sort direction is left to
            // GridSortController.
            _customGrid.setColumnSort(_customGrid._columnsForSortList.get(position));
        }
    }
}
