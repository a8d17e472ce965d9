/*
 * Shows the rows of a DataItem as a grid inside an ExpandableListView that fills this vertical
 * LinearLayout. In normal mode group 0 is the caption row and group n is visible data row n-1;
 * columns placed on later view lines sit in that group's single child when rows are expandable. In
 * X mode each group is one visible column of the current data row instead. loadPresentation builds
 * the cell layout in gridItem, the adapters ask getItemView for views, and gridItem's touch and
 * long-click listeners drive selection, editing through _fieldExFactory, sorting through
 * _sortController and the context menu. Selection is kept in selectedRowIndex, selectedColumn and
 * selectedPackedPosition together with the DataItem's current row, which selecting and unselecting
 * move with gotoRow.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;
import Lib.QuickActions.QuickActionDropDown;

import SyncClient.LogHelper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.GridControls.Common.GridSortController;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuCreateListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridBeforeContextMenuShowListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellLongClickListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellTouchedListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellEndEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorDescribeListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellActivatedListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridLinkCellCheckConditionListener;
import com.velbetra.agent.Controls.GridControls.ImageManager.GridImageManager;
import com.velbetra.agent.Controls.GridControls.ImageManager.OnGridGetImageCellColumnInfo;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Grid extends LinearLayout implements IMnGrid {
	
	/**
	 * The list that holds the caption, row and column views; its packed and flat positions are how
	 * every lookup below finds a cell's view on screen.
	 */
	protected ExpandableListViewEx	gridRows;
	public Context					context;
	public FormManager				formManager;
	public DataItem					dataItem;
	protected boolean				bReadOnly;
	private GridItem 				gridItem;
	protected GridFieldExFactory	_fieldExFactory;
	protected GridImageManager		_imageManager;
	private GridDataAdapter			dataAdapter;
	private XGridDataAdapter		xDataAdapter;
	private ConditionChecker		_conditionChecker;
	
	private OnGridBeforeContextMenuCreateListener	onGridBeforeContextMenuCreate;
	private OnGridBeforeContextMenuShowListener		onGridBeforeContextMenuShow;
	private OnGridRefreshedListener onGridRefreshedForTextFilterListener;
	private OnGridRefreshedListener onGridRefreshedListener;

	private GridSortController  _sortController;
	/**
	 * Data row index of the selected cell, or -1 when nothing is selected; unselectCurrentCell
	 * does nothing while it is -1.
	 */
	private int		  			selectedRowIndex = -1;
	private ColumnInfo			selectedColumn = null;
	/**
	 * Packed list position of the selected cell's view, kept so unselectCurrentCell can find that
	 * view again; it only means something while selectedRowIndex is not -1.
	 */
	private long  	  			selectedPackedPosition;
	
	/**
	 * Flag as requested by callers; the effective value comes from isExpandableRows(), which also
	 * needs normal mode and more than one view line.
	 */
	private boolean   			isExpandableRows 	= false;
	private boolean   			isXGrid 			= false;
	/**
	 * The single data group the user expanded on its own, or -1; onExpandListener collapses it
	 * when another group is expanded.
	 */
	private int		  			expandedGroup 		= -1;
	/**
	 * Toggled by expanding or collapsing the caption group 0, which expands or collapses all data
	 * groups at once.
	 */
	private boolean   			bAllExpanded 		= false;
	private boolean				bShowNullCheckbox;
	
	/**
	 * Columns that passed isColumnVisible, sorted by ViewOrder; in X mode an index in this list is
	 * also the group position of that column.
	 */
	private ArrayList<ColumnInfo> visibleColumns = new ArrayList<ColumnInfo>();
	/**
	 * Number of view lines per data row: one more than the largest RowIndex among visible columns,
	 * at least 1 after loadPresentation runs with a DataItem.
	 */
	private int maxRowIndex = 0;
	
	/**
	 * Pixel sizes of 3 dp and 30 dp, computed once in the constructor and used for the fading edge
	 * and the group indicator bounds.
	 */
	private int dip5;
	private int dip45;
	
	
	
	/**
	 * Returned as is by getColumnsForTextFilter, so callers fill and change this same list.
	 */
	private ArrayList<String> _columnForTextFiltering = new ArrayList<String>();
	
	
	public Grid(Context context) {
		this(context, null, null);
	}
	
	public Grid(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	public Grid(Context context, DataItem dataItem) {
		this(context, null, dataItem);
	}

	/**
	 * The helpers are created before initGridItem, and gridItem must exist before loadPresentation
	 * fills it; gridRows must exist too, because loadPresentation ends with setExpandableRows,
	 * which changes the list's indicator and group 0. With a null DataItem the presentation is
	 * only cleared.
	 */
	public Grid(Context context, AttributeSet attrs, DataItem dataItem) {
		super(context, attrs);
		this.context = context;
		this.dataItem = dataItem;
		_fieldExFactory = new GridFieldExFactory(this);
		_imageManager = new GridImageManager(this);
		_conditionChecker = new ConditionChecker(new MADataContext());
		_sortController = new GridSortController(this);
		bShowNullCheckbox = true;

		dip5  = CmnUtil.convertDPtoPX(3, getResources());
		dip45 = CmnUtil.convertDPtoPX(30, getResources());
		
		// Puts the DataItem on its first row so current-row based views have a row to show.
		if (dataItem != null && dataItem.getRowsCount() > 0) {
			dataItem.gotoRow(0);
		}
		
		initGridItem();
		
		this.setBackgroundColor(Color.argb(255, 102, 102, 102));
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutParams pars = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        pars.weight = 0;
        this.setLayoutParams(pars);
		
		gridRows = new ExpandableListViewEx(context);
		LayoutParams pars1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        pars1.weight = 1;
        gridRows.setLayoutParams(pars1);
        gridRows.setItemsCanFocus(true);
        gridRows.setDividerHeight(0);
        gridRows.setFadingEdgeLength(dip5);
        gridRows.setFastScrollEnabled(true);
        gridRows.setScrollbarFadingEnabled(false);
        gridRows.setFocusable(false);
        gridRows.setIndicatorBounds(dip5, dip45);
		gridRows.setBackgroundColor(Color.argb(255, 120, 120, 120));
		gridRows.setGroupIndicator(getResources().getDrawable(R.drawable.grid_group_indicator));
		gridRows.setOnGroupExpandListener(onExpandListener);
		gridRows.setOnGroupCollapseListener(onCollapseListener);
        
		// The grid starts in normal mode, so this creates the normal adapter, which
		// expandCollapseRows later walks when all rows are expanded or collapsed.
		gridRows.setAdapter(getDataAdapter());
		loadPresentation();
		// Opens the caption group 0 with the expand listener detached, so opening it does not
		// count as the user's expand-all toggle.
		expandCollapseRows(true, 0, false);
		
		this.addView(gridRows);
		setAlwaysDrawnWithCacheEnabled(false);
	}

	/**
	 * Called again on each mode switch so the new item also gets the touch and long-click
	 * listeners.
	 */
	private void initGridItem() {
		gridItem = isXGrid ? new XGridItem(context, this) : new GridItem(context, this);
		gridItem.setOnGridCellTouchedUpListener(cellTouchedUpListener);
		gridItem.setOnGridCellLongClickListener(cellLongClickListener);
	}
	/**
	 * Stores the selected column name and data row index; with no selection these are null and -1.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("DataGrid_SelectedColumn", getSelectedColumnName());
		outState.putInt("DataGrid_SelectedRowIndex", getSelectedRowIndex());
	}
	/**
	 * Reselects only when a column name and a row index were both saved; a saved -1 fails
	 * selectCell's range check, so nothing is selected.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && dataItem != null && dataItem.getRowsCount() != 0) {
			String column = savedInstanceState.getString("DataGrid_SelectedColumn");
			Integer integer = savedInstanceState.containsKey("DataGrid_SelectedRowIndex") ? savedInstanceState.getInt("DataGrid_SelectedRowIndex") : null;
			if (!CmnUtil.IsNullOrEmpty(column) && integer != null) {
				selectCell(integer, column);
			}
		}
	}
	
	public void setReadOnly(boolean readOnly) {
		bReadOnly = readOnly;
	}
	public void setShowNullCheckBox(boolean bShow) { bShowNullCheckbox = bShow;	}
	
	public boolean isShowNullCheckbox() { return bShowNullCheckbox; }
	
	/**
	 * Uses the effective isExpandableRows(), so a request for expandable rows still hides the
	 * indicator and collapses group 0 when every visible column is on RowIndex 0 (maxRowIndex 1)
	 * or the grid is in X mode.
	 */
	public void setExpandableRows(boolean isExpandableRows) {
		this.isExpandableRows = isExpandableRows;
		if (!isExpandableRows()) {
			gridRows.setGroupIndicator(null);
			expandCollapseRows(false, 0, false);
		} else {
			gridRows.setGroupIndicator(getResources().getDrawable(R.drawable.grid_group_indicator));
			expandCollapseRows(true, 0, false);
		}
	}
	
	/**
	 * A child line only exists when visible columns span at least two view lines; for example
	 * maxRowIndex 2 means RowIndex 1 columns go into the child.
	 */
	public boolean isExpandableRows() {
		return !isXGrid && isExpandableRows && maxRowIndex > 1;
	}
	public boolean isCellVisible(IGridCell cell) {
		return cell != null ? isCellVisible(cell.getRowIndex(), cell.getMappingName()) : false;
	}
	
	/**
	 * Maps the cell to its flat list position and checks it lies between the first and last
	 * visible positions; the DataItem must be set. In X mode only the current row can be visible
	 * and the group is the column's index. In normal mode the group is the visible row + 1, and a
	 * column on a later line lives in child 0, so a collapsed group gives false. Example: visible
	 * row 2 with a RowIndex 1 column is child 0 of group 3.
	 */
	public boolean isCellVisible(int rowIndex, String columnName) {
		boolean visible = false;
		if (rowIndex >= 0 && rowIndex < dataItem.getRowsCount()) {
			ColumnInfo columnInfo = dataItem.getColumnInfo(columnName);
			if (columnInfo != null) {
				long packedPosition;
				int flatSelectedPosition;
				if (isXGrid) {
					if (rowIndex == dataItem.getCurrentIndex()) {
						packedPosition = ExpandableListView.getPackedPositionForGroup(visibleColumns.indexOf(columnInfo));
						flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);
						visible = !(flatSelectedPosition < gridRows.getFirstVisiblePosition() || flatSelectedPosition > gridRows.getLastVisiblePosition());
					}
				} else {
					int visibleRowIndex = dataItem.dataRowToVisibleRow(rowIndex);
					if (isExpandableRows() && columnInfo.RowIndex > 0) {
						if (!gridRows.isGroupExpanded(visibleRowIndex + 1)) return visible;
						packedPosition = ExpandableListView.getPackedPositionForChild(visibleRowIndex + 1, 0);
					} else {
						packedPosition = ExpandableListView.getPackedPositionForGroup(visibleRowIndex + 1);
					}
					flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);
					visible = !(flatSelectedPosition < gridRows.getFirstVisiblePosition() || flatSelectedPosition > gridRows.getLastVisiblePosition());
				}				
			}
		}
		return visible;
	}
	public void setOnGridRefreshedListener(OnGridRefreshedListener listener) {
		onGridRefreshedListener = listener;
	}
	
	public void setOnGridRefreshedForTextFilterListener(OnGridRefreshedListener listener) {
		onGridRefreshedForTextFilterListener = listener;
	}
	
	/**
	 * The editing and link listeners are passed to _fieldExFactory; the grid keeps no reference of
	 * its own.
	 */
	public void setOnGridLinkCellActivatedListener(OnGridLinkCellActivatedListener listener) {
		_fieldExFactory.setOnGridLinkCellActivatedListener(listener);
	}
	
	public void setOnGridLinkCellCheckCondition(OnGridLinkCellCheckConditionListener listener) {
		_fieldExFactory.setOnGridLinkCellCheckConditionListener(listener);
	}
	
	public void setOnGridGetCellEditorTypeListener(OnGridGetCellEditorTypeListener listener) {
		_fieldExFactory.setOnGridGetCellEditorTypeListener(listener);
	}
	
	public void setOnGridGetCellEditorDescribeListener(OnGridGetCellEditorDescribeListener listener) {
		_fieldExFactory.setOnGridGetCellEditorDescribeListener(listener);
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
	
	public void setOnGridBeforeContextMenuCreate(OnGridBeforeContextMenuCreateListener listener) {
		onGridBeforeContextMenuCreate = listener;
	}
	
	public void setOnGridGetImageCellColumnInfoListener(OnGridGetImageCellColumnInfo listener) {
		_imageManager.setOnGridGetImageCellColumnInfoListener(listener);
	}
	
	public void setOnGridBeforeContextMenuShow(OnGridBeforeContextMenuShowListener listener) {
		onGridBeforeContextMenuShow = listener;
	}
	

	/**
	 * Forwarded to the list, which reports when it has finished laying out its children.
	 */
	protected void setOnLayoutChildrenCompletedListener(ExpandableListViewEx.OnLayoutChildrenCompleted listener) {
		gridRows.setOnLayoutChildrenCompletedListener(listener);
	}
	
	
	@Override
	public void refreshView() {	refreshView(true); }
	
	@Override
	public void refreshView(boolean bRaiseViewRefreshedEvent) {
		getDataAdapter().notifyDataSetChanged();
		if (bRaiseViewRefreshedEvent && onGridRefreshedListener != null)
			onGridRefreshedListener.onGridViewRefreshed();
	}
	
	@Override
	public ArrayList<String> getColumnsForTextFilter() { return _columnForTextFiltering; }
	
	/**
	 * One adapter per mode is created lazily and both are kept, so switching back to a mode reuses
	 * its earlier adapter.
	 */
	protected BaseExpandableListAdapter getDataAdapter() {
		if (isXGrid) {
			if (xDataAdapter == null) {
				xDataAdapter = new XGridDataAdapter(); 
				xDataAdapter.setData(this);
			}
			return xDataAdapter;
		} else {
			if (dataAdapter == null) {
				dataAdapter = new GridDataAdapter(); 
				dataAdapter.setData(this);
			}
			return dataAdapter;
		}
	}

	/**
	 * The new item copies the old item's presentation instead of running loadPresentation again;
	 * setting the adapter makes the list rebuild its views. In X mode isExpandableRows() is false,
	 * since it checks the mode.
	 */
	public void setXGridMode(boolean isXGrid) {
		if (this.isXGrid != isXGrid) {
			this.isXGrid = isXGrid;
			GridItem curr = gridItem;
			initGridItem();
			gridItem.copyPresentation(curr);
			gridRows.setAdapter(getDataAdapter());
		}
	}	
	
	public void setFormResourceProvider(FormResourceProvider provider) {
		_imageManager.setFormResourceProvider(provider);
	}

	/**
	 * The old selection is cleared while the old DataItem is still set, since unselectCurrentCell
	 * moves that item to row 0. The condition checker gets the new item's context before
	 * loadPresentation, because isColumnVisible evaluates Visible conditions with it.
	 * onGridDataRefreshed fires before the adapter is set, onGridRefreshed after.
	 */
	public void setDataItem(DataItem dataItem) {
		unselectCurrentCell();
		this.dataItem = dataItem;
		if(this.dataItem!=null){
			_conditionChecker.setContext(dataItem.getContext());
		} else {
			_conditionChecker.setContext(new MADataContext());
		}
		if (dataItem != null && dataItem.getRowsCount() > 0)
			dataItem.gotoRow(0);
		
		loadPresentation();
		if (onGridRefreshedListener != null) onGridRefreshedListener.onGridDataRefreshed();
		gridRows.setAdapter(getDataAdapter());
		if (onGridRefreshedListener != null) onGridRefreshedListener.onGridRefreshed();
	}

	/**
	 * Setting the adapter again makes the list drop its views and build them from the new
	 * presentation.
	 */
	public void reloadPresentation() {
		loadPresentation();
		gridRows.setAdapter(getDataAdapter());
	}
	/**
	 * Builds one view line per RowIndex and a CellDescription per visible column. A column takes
	 * its pixel Width if set, else its WidthPercent, which is added to its line's total; columns
	 * with neither share what is left of 100 percent on their line. When the DataItem is null only
	 * the presentation is cleared.
	 */
	private void loadPresentation() {
		gridItem.clearPresentation();
		if (dataItem != null) {
			visibleColumns.clear();
			maxRowIndex = 1;
			for (int i = 0; i < dataItem.getColumnCount(); i++) {
				ColumnInfo colInfo = dataItem.getColumnInfo(i);
				if (colInfo != null && isColumnVisible(colInfo)) {
					visibleColumns.add(colInfo);
					// Keeps maxRowIndex at the largest RowIndex + 1, so the per-line arrays below
					// cover every visible column's RowIndex.
					if (colInfo.RowIndex >= maxRowIndex) maxRowIndex = colInfo.RowIndex + 1;
				}
			}
			
			if (visibleColumns.size() != 0) {
				// Sorted before cells are added, so cells appear in each line in ViewOrder.
				Collections.sort(visibleColumns, columnViewOrderComparator);
				int[] arrTotalRowPercentWidth = new int[maxRowIndex];
				ArrayList<ArrayList<CellDescription>> arrUnsizedCells = new ArrayList<ArrayList<CellDescription>>();
				for (int i = 0; i < maxRowIndex; i++) {
					gridItem.addViewRow();
					arrTotalRowPercentWidth[i] = 0;
					arrUnsizedCells.add(new ArrayList<CellDescription>());
				}

				for (int i = 0; i < visibleColumns.size(); i++) {
					ColumnInfo colInfo = visibleColumns.get(i);
					CellDescription desc = new CellDescription(getCellType(colInfo), colInfo.Name);
					desc.setCaption(colInfo.getHdrText());
					if (colInfo.Width > 0) {
						desc.setPixelWidth(colInfo.Width);
					} else if (colInfo.WidthPercent > 0) {
						desc.setPercentWidth(colInfo.WidthPercent);
						arrTotalRowPercentWidth[colInfo.RowIndex] += colInfo.WidthPercent;
					} else {
						arrUnsizedCells.get(colInfo.RowIndex).add(desc);
					}
					gridItem.addCellDescription(colInfo.RowIndex, desc);
				}

				// A line whose percent widths add up to exactly 100 is left alone. Otherwise each
				// unsized cell gets delta / count and the last one takes the rest, so the line
				// totals 100. Example: 30 percent set and three unsized cells gives delta 70,
				// cellWidth 23, and widths 23, 23 and 24.
				for (int i = 0; i < maxRowIndex; i++) {
					if(arrTotalRowPercentWidth[i]==100 ) 
					{
						continue;	
					}
					ArrayList<CellDescription> unsizedCells = arrUnsizedCells.get(i);
					if (unsizedCells.size() != 0) {
						int delta = 100 - arrTotalRowPercentWidth[i];
						int cellWidth = delta / unsizedCells.size();
						int curDelta = 0;
						for (int j = 0; j < unsizedCells.size(); j++) {
							if (j < unsizedCells.size() - 1) {
								unsizedCells.get(j).setPercentWidth(cellWidth);
								curDelta += cellWidth;
							} else {
								unsizedCells.get(j).setPercentWidth(delta - curDelta);
							}
						}
					}
				}
				// Applies the stored request again now that maxRowIndex is known, since the
				// effective expandable state depends on it.
				setExpandableRows(isExpandableRows);
			}
		}
	}
	/**
	 * Hidden columns are never shown. Otherwise CmnUtil.getParsedParam is asked for the Visible
	 * entry of the Action text, with comma and colon as separators; no entry means visible, and an
	 * entry is evaluated as a condition by the checker.
	 */
	private boolean isColumnVisible(ColumnInfo columnInfo) {
		if (columnInfo.IsHidden) return false;
		
		HashMap<String, String> dict = CmnUtil.getParsedParam(columnInfo.Action, ",", ":", "Visible");
        return dict.size() == 0 ? true : _conditionChecker.checkCondition(dict.get("Visible"));
	}
		
	// maps the column's editor type to the grid cell type
	private int getCellType(ColumnInfo colInfo) {
		int cellType;
		switch (colInfo.EditorType) {
			case ColumnInfo.CTRL_DateTime:
				cellType = GridItem.CELL_TYPE_DateTimeEditor;
				break;
			case ColumnInfo.CTRL_Enum:
			case ColumnInfo.CTRL_ComboBox:
				cellType = GridItem.CELL_TYPE_ComboEditor;
				break;
			case ColumnInfo.CTRL_MultiLineText:
				cellType = GridItem.CELL_TYPE_TextEditor;
				break;			
			default:
				cellType = GridItem.CELL_TYPE_Label;
				break;
		}
		return cellType;
	}
	
	
	public GridItem getGridItem() { return gridItem; }

	@Override
	public DataItem getDataItem() { return dataItem; }

	@Override
	public int getRowsCount() { return dataItem == null ? 0 : dataItem.getRowsCount(); }
	
	@Override
	public int getVisibleRowsCount() { return dataItem == null ? 0 : dataItem.getVisibleRowsCount(); }

	/**
	 * formManager is a public field assigned from outside, so it must be set before this is
	 * called.
	 */
	@Override
	public FormResourceProvider getResourceProvider() {	return formManager.getRP(); }

	public int getVisibleColumnsCount() { return visibleColumns.size(); }
	
	protected DataRow getRow() {
		return dataItem == null ? null : dataItem.getDataRow();
	}
	
	protected DataRow getRow(int index) {
		return dataItem == null ? null : dataItem.getDataRow(index);
	}
	
	protected DataRow getVisibleRow(int visibleRowIndex) {
		return dataItem == null ? null : dataItem.getVisibleDataRow(visibleRowIndex);
	}
	
	@Override
	public int getSelectedRowIndex() {
		return selectedRowIndex;
	}

	public int getSelectedVisibleRowIndex() {
		return dataItem == null ? -1 : dataItem.dataRowToVisibleRow(selectedRowIndex);
	}

	@Override
	public String getSelectedColumnName() { return selectedColumn == null ? null : selectedColumn.Name; }

	/**
	 * Gives null outside the visible column range; XGridDataAdapter uses it as its group object.
	 */
	private String getVisibleColumnName(int index) { return index >= 0 && index < visibleColumns.size() ? visibleColumns.get(index).Name : null; }   
	
	
	/**
	 * Sorting is handled by _sortController, which was created with this grid and works back
	 * through it.
	 */
	public int getColumnSortType(String columnName) {
		return _sortController.getColumnSortType(columnName);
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

	public void sortData() { sortData(true); }
	public void sortData(boolean bRaiseViewRefreshedEvent) { _sortController.sortData(bRaiseViewRefreshedEvent); }
	
	public void clearSort(boolean bRefreshGrid) {	clearSort(bRefreshGrid, true); };
	public void clearSort(boolean bRefreshGrid, boolean bRaiseViewRefreshEvent) { _sortController.clearSort(bRefreshGrid, bRaiseViewRefreshEvent); }
	
	
	/**
	 * With no DataItem an empty row view is returned. In X mode visibleIndex is a column index:
	 * the view shows that column of the current row, or of no row when the item is empty. In
	 * normal mode -1 is the caption line (the adapter passes group 0 minus 1) and other indexes
	 * are visible rows, so group 3 shows visible row 2. Out-of-range indexes get an empty view.
	 */
	public GridItemView getItemView(GridItemView view, int visibleIndex, boolean isGroupView) {
		return dataItem == null ? new GridItemView(context) : 
					(isXGrid ?
						((visibleIndex >= 0 && visibleIndex < visibleColumns.size()) ? 
								gridItem.getView(view, dataItem.getRowsCount() > 0 ? dataItem.getDataRow() : null, visibleColumns.get(visibleIndex), true) : 
									new XGridItemView(context)) : 
									((visibleIndex >= -1 && visibleIndex <= dataItem.getRowsCount()) ? 
											(visibleIndex == -1 ? gridItem.getCaptionItem(view, isGroupView) 
														: gridItem.getView(view, getVisibleRow(visibleIndex), null, isGroupView)) : new GridItemView(context))); 
	}

	/**
	 * Finds the selected cell's view on screen from selectedPackedPosition and repaints it
	 * unselected; views off screen are left as they are. The state is then cleared and the
	 * DataItem goes back to row 0, so callers that need the current row must read it first, as
	 * selectCell does.
	 */
	public void unselectCurrentCell() {
		if (selectedRowIndex != -1) {
			int flatSelectedPosition;
			if (isXGrid) {
				// In X mode the view of a column only shows the current row, so it is only touched
				// when the selection is still on that row, and every cell in it is deselected.
				if (selectedRowIndex == dataItem.getCurrentIndex()) {
					flatSelectedPosition = gridRows.getFlatListPosition(selectedPackedPosition);
					if (gridRows.getFirstVisiblePosition() <= flatSelectedPosition && gridRows.getLastVisiblePosition() >= flatSelectedPosition) {
						View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
						if (v != null) {
							if (v instanceof GridItemView) {
								for (Map.Entry<String, LabelCell> entry : ((GridItemView) v).getCells().entrySet()) {
									if (entry.getValue() != null) entry.getValue().select(false);
								}                            
							}
							v.invalidate();
						}
					}
				}
			} else {
				// A child of a collapsed group has no flat position on screen; -100 is below any
				// first visible position, so the check below skips it.
				if (ExpandableListView.getPackedPositionType(selectedPackedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int groupPosition = ExpandableListView.getPackedPositionGroup(selectedPackedPosition);
					if (!gridRows.isGroupExpanded(groupPosition)) {
						flatSelectedPosition = -100;
					} else {
						flatSelectedPosition = gridRows.getFlatListPosition(selectedPackedPosition);
					}
				} else {
					flatSelectedPosition = gridRows.getFlatListPosition(selectedPackedPosition);
				}

				if (gridRows.getFirstVisiblePosition() <= flatSelectedPosition && gridRows.getLastVisiblePosition() >= flatSelectedPosition) {
					// The list only has child views for items on screen, so the flat position is
					// made relative to the first visible one; flat 12 with first visible 10 is
					// child 2.
					View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
					if (v != null) {
						if (v instanceof GridItemView) {
							LabelCell cell = ((GridItemView) v).getGridCell(gridItem.getCellViewKey(selectedRowIndex, selectedColumn.Name));
							if (cell != null) cell.select(false);
						}
						v.invalidate();
					}
				}

			}
			selectedRowIndex = -1;
			selectedColumn = null;
			dataItem.gotoRow(0);
		}
	}

	@Override
	public IGridCell getCell(int rowIndex, String columnName) {
		LabelCell cell = null; 
		if (rowIndex >= 0 && rowIndex < dataItem.getRowsCount() && !CmnUtil.IsNullOrEmpty(columnName) && dataItem.isColumnExist(columnName)) {
			ColumnInfo columnInfo = dataItem.getColumnInfo(columnName);
			if (columnInfo != null) {
				int flatSelectedPosition;
				long packedPosition;
				if (isXGrid) {
					if (rowIndex == dataItem.getCurrentIndex()) {
						packedPosition = ExpandableListView.getPackedPositionForGroup(visibleColumns.indexOf(columnInfo));
						flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);
						if (flatSelectedPosition >= gridRows.getFirstVisiblePosition() && flatSelectedPosition <= gridRows.getLastVisiblePosition()) {
							View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
							if (v != null && v instanceof GridItemView) {
								cell = ((XGridItemView) v).getGridCell(getGridItem().getCellViewKey(rowIndex, columnName)); 
							}
						}
					}
				} else {
					int visibleRowIndex = dataItem.dataRowToVisibleRow(rowIndex);
					if (isExpandableRows() && columnInfo.RowIndex > 0) {
						if (!gridRows.isGroupExpanded(visibleRowIndex + 1)) gridRows.expandGroup(visibleRowIndex + 1);
						packedPosition = ExpandableListView.getPackedPositionForChild(visibleRowIndex + 1, 0);
					} else {
						packedPosition = ExpandableListView.getPackedPositionForGroup(visibleRowIndex + 1);
					}
					flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);

					// Columns on later lines only get views when rows are expandable, so without
					// that only RowIndex 0 columns can be found.
					if ((columnInfo.RowIndex == 0 || isExpandableRows()) && flatSelectedPosition >= gridRows.getFirstVisiblePosition() && flatSelectedPosition <= gridRows.getLastVisiblePosition()) {
						View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
						if (v != null && v instanceof GridItemView) {
							cell = ((GridItemView) v).getGridCell(gridItem.getCellViewKey(rowIndex, columnName)); 
						}
					}
				}
			}
		}
		return cell;
	}

	@Override
	public boolean isReadOnly() { return bReadOnly; }

	@Override
	public void notifyOnDataChanged() {
		getDataAdapter().notifyDataSetChanged();
	}	
	
	/**
	 * Invalid rows or unknown columns are ignored. The current row is read before
	 * unselectCurrentCell, because that call moves the DataItem to row 0; X mode can only select a
	 * cell on the row that was current before the call.
	 */
	public void selectCell(int rowIndex, String columnName) {
		if (rowIndex >= 0 && rowIndex < dataItem.getRowsCount() && !CmnUtil.IsNullOrEmpty(columnName) && dataItem.isColumnExist(columnName)) {
			ColumnInfo columnInfo = dataItem.getColumnInfo(columnName);
			if (columnInfo != null) {
				int currentIndex = dataItem.getCurrentIndex();
				unselectCurrentCell();
				int flatSelectedPosition;
				long packedPosition;
				if (isXGrid) {
					if (rowIndex == currentIndex) {
						packedPosition = ExpandableListView.getPackedPositionForGroup(visibleColumns.indexOf(columnInfo));
						flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);
						selectedRowIndex = rowIndex;
						selectedColumn = columnInfo; 
						dataItem.gotoRow(rowIndex);
						if (flatSelectedPosition >= gridRows.getFirstVisiblePosition() && flatSelectedPosition <= gridRows.getLastVisiblePosition()) {
							View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
							if (v != null && v instanceof GridItemView) {
								LabelCell cell = ((XGridItemView) v).getGridCell(getGridItem().getCellViewKey(rowIndex, columnName)); 
								if (cell != null) { 
									cell.select(true);
								}
								v.invalidate();
							}
						} else {
							// The column is off screen, so the list scrolls to it instead of
							// marking a view.
							gridRows.setSelection(flatSelectedPosition);
						}
						selectedPackedPosition = ExpandableListView.getPackedPositionForGroup(visibleColumns.indexOf(selectedColumn));
					}
				} else {
					// In normal mode a later-line column is selected in the expanded child;
					// without expandable rows such a column is not selected at all, but the row is
					// still scrolled into view below.
					int visibleRowIndex = dataItem.dataRowToVisibleRow(rowIndex);
					if (visibleRowIndex >= 0 && visibleRowIndex < dataItem.getRowsCount()) {
						if (isExpandableRows() && columnInfo.RowIndex > 0) {
							if (!gridRows.isGroupExpanded(visibleRowIndex + 1)) gridRows.expandGroup(visibleRowIndex + 1);
							packedPosition = ExpandableListView.getPackedPositionForChild(visibleRowIndex + 1, 0);
						} else {
							packedPosition = ExpandableListView.getPackedPositionForGroup(visibleRowIndex + 1);
						}
						flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);

						if (columnInfo.RowIndex == 0 || isExpandableRows()) {
							selectedRowIndex = rowIndex;
							selectedColumn = columnInfo; 
							dataItem.gotoRow(rowIndex);
							if (flatSelectedPosition >= gridRows.getFirstVisiblePosition() && flatSelectedPosition <= gridRows.getLastVisiblePosition()) {
								View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
								if (v != null) {
									if (v instanceof GridItemView) {
										LabelCell cell = ((GridItemView) v).getGridCell(gridItem.getCellViewKey(rowIndex, columnName)); 
										if (cell != null) {
											cell.select(true);
										}
									}
									v.invalidate();
								}
							}
							selectedPackedPosition = packedPosition;
						}

						// When the target is off screen the list scrolls to the row's main line
						// (its group), not to the child.
						if (flatSelectedPosition < gridRows.getFirstVisiblePosition() || flatSelectedPosition > gridRows.getLastVisiblePosition()) { 
							packedPosition = ExpandableListView.getPackedPositionForGroup(visibleRowIndex + 1);
							flatSelectedPosition = gridRows.getFlatListPosition(packedPosition);
							gridRows.setSelection(flatSelectedPosition);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The cell comes from a touch, so its view is already on screen and is marked directly. The
	 * packed position depends on whether the cell sits in the group's main line or in the child
	 * line, so unselectCurrentCell can find it later.
	 */
	private void performCellSelection(LabelCell cell) {
		unselectCurrentCell();
		int flatSelectedPosition;
		if (cell != null) {
			cell.select(true);
			selectedRowIndex = cell.getRowIndex();
			selectedColumn = dataItem.getColumnInfo(cell.getMappingName()); 
			dataItem.gotoRow(cell.getRowIndex());
			if (isXGrid) {
				selectedPackedPosition = ExpandableListView.getPackedPositionForGroup(visibleColumns.indexOf(selectedColumn));
			} else {
				if (cell.isGroupPosition()) {
					selectedPackedPosition = ExpandableListView.getPackedPositionForGroup(dataItem.dataRowToVisibleRow(selectedRowIndex) + 1);
				} else {
					selectedPackedPosition = ExpandableListView.getPackedPositionForChild(dataItem.dataRowToVisibleRow(selectedRowIndex) + 1, 0);
				}
			}
			flatSelectedPosition = gridRows.getFlatListPosition(selectedPackedPosition);
			View v = gridRows.getChildAt(flatSelectedPosition - gridRows.getFirstVisiblePosition());
			if (v != null) v.invalidate();
			gridRows.invalidate();
		}
	}

	/**
	 * Group -1 means no group is skipped.
	 */
	public void expandCollapseAllRows(boolean bExpand) { expandCollapseRows(bExpand, -1, true); }
	
	/**
	 * The listener for this direction is removed while groups change, because onExpandListener and
	 * onCollapseListener call this method themselves and would react to these changes; finally
	 * puts it back even if a call throws. For all rows the normal adapter's groups are walked from
	 * 1, skipping the caption group 0, the given group and any group that is not a DataRow with a
	 * row index of 0 or more.
	 */
	private void expandCollapseRows(boolean bExpand, int group, boolean bAllRows) {
		if (bExpand) gridRows.setOnGroupExpandListener(null); else gridRows.setOnGroupCollapseListener(null);
		try {
			if (!bAllRows) {
				if (bExpand) gridRows.expandGroup(group); else gridRows.collapseGroup(group);
			} else {
				for (int i = 1; i < dataAdapter.getGroupCount(); i++) {
					if (i == group) continue; 
					Object groupData = dataAdapter.getGroup(i);
					if (groupData != null && groupData instanceof DataRow && ((DataRow)groupData).getRowIndex() >= 0) {
						if (bExpand) 	gridRows.expandGroup(i); else gridRows.collapseGroup(i);
					}
				}
			}
		} finally {
			if (bExpand) gridRows.setOnGroupExpandListener(onExpandListener); else gridRows.setOnGroupCollapseListener(onCollapseListener);
		}
			
	}

	@Override
	public void refresh() throws Exception {
		refresh(null);
	}
	
	@Override
	public void refresh(MADataContext localContext) throws Exception {
		unselectCurrentCell();
		_fieldExFactory.abortCurrentEdit();
		dataItem.refresh(localContext);
		if (_imageManager != null)	_imageManager.onGridRefreshed();
		if (onGridRefreshedForTextFilterListener != null) onGridRefreshedForTextFilterListener.onGridDataRefreshed();
		if (onGridRefreshedListener != null) onGridRefreshedListener.onGridDataRefreshed();
		getDataAdapter().notifyDataSetChanged();
		if (onGridRefreshedListener != null) onGridRefreshedListener.onGridRefreshed();
	}
	
	/**
	 * Data first, then the presentation, so visible columns are evaluated against the reloaded
	 * data.
	 */
	public void refreshWithPresentation() throws Exception{
		refresh();
		reloadPresentation();
	}
	
	/**
	 * Saves the current row's key and the selected column, reloads, then looks the row up again by
	 * key. If the column still exists and the key is found, the same column is selected on that
	 * row, which is now current and so also passes X mode's current-row check; otherwise the
	 * selection is cleared. Unlike refresh, no edit is aborted and the image manager is not told.
	 */
	public void refreshAndSyncCurrent() throws Exception {
        DataKey key  = dataItem.getKey();
        String selectedColumnName = getSelectedColumnName();
        dataItem.refresh();
		if (onGridRefreshedForTextFilterListener != null) onGridRefreshedForTextFilterListener.onGridDataRefreshed();
		if (onGridRefreshedListener != null) onGridRefreshedListener.onGridDataRefreshed();
		getDataAdapter().notifyDataSetChanged();
        if (!dataItem.isColumnExist(selectedColumnName) || !dataItem.gotoRow(key)) {
        	unselectCurrentCell();
        } else {
        	selectCell(dataItem.getCurrentIndex(), selectedColumnName);
        }
	}
	
	@Override
	public boolean checkCondition(String condition, int rowNumber) {
		boolean result = true;
        if(_conditionChecker != null && dataItem != null) {
	        try {
	        	if (rowNumber >= 0) {
	        		MADataContext localContext = new MADataContext();
	        		localContext.setKey(dataItem.getRowAsKey(rowNumber));
	        		_conditionChecker.setLocalContext(localContext);
	        	}
	        	result = _conditionChecker.checkCondition(condition);
	        } catch (Exception ex) {    	
	        	LogHelper.ExceptionWrite(ex);
	        }
        }
        return result;
	}
	
	
	
	
	
	
	/**
	 * Handles a touch on a cell once it is released. Nothing happens while the save-schedule
	 * message is shown. A header touched during an edit, or an edit that cannot be applied,
	 * consumes the touch and leaves the edit open. Otherwise a long-clicked cell is ignored, a
	 * header toggles its column's sort, a cell with a negative row index is ignored, and a data
	 * cell is selected and handed to the field factory.
	 */
	OnGridCellTouchedListener cellTouchedUpListener = new OnGridCellTouchedListener() {
		
		@Override
		public boolean onGridCellTouch(IGridCell cell, MotionEvent motionEvent) {
			boolean result = false;
			if (cell != null) {
				LabelCell labelCell = (LabelCell) cell;
				
				if (!CmnUtil.isSaveScheduleMessageShown()) {
					if (cell.isHeaderCell() && _fieldExFactory.isInEdit()) {
						result = true;
					} else if (!_fieldExFactory.applyCurrentEdit()) {
						result = true;
					} else {
						Log.d("GeoTaskActivity", "cell clicked");
						if (labelCell.isLongClicked()) {
							result = true;
						} else if (cell.isHeaderCell()) {
							setColumnSort(cell.getMappingName());
							((View)cell).invalidate();
							result = true;
						} else {
							if (cell.getRowIndex() < 0) {
								result = true;
							} else {	
								// Selection comes first, so the factory sees the DataItem on the
								// touched row.
								performCellSelection(labelCell);
								_fieldExFactory.processCellSelect(cell);
								result = true;
							}
						}
					};
				}
			}
			return result;
		}
	};
	
	
	OnGridCellLongClickListener cellLongClickListener = new OnGridCellLongClickListener() {
		
		@Override
		public boolean onGridCellLongClick(IGridCell cell) {
			boolean result = false;
			// The cell's row index is a data row index, so it is checked against the data rows,
			// not the flat list items.
			if (cell != null && !cell.isHeaderCell() && cell.getRowIndex() >= 0 && cell.getRowIndex() < dataItem.getRowsCount()) {
				// The cell is selected first, so the menu listeners see it and the DataItem on its
				// row. With no create listener the long click is consumed and no menu is shown. A
				// create or show listener that returns false stops the menu, and a menu with no
				// items is not shown.
				performCellSelection((LabelCell)cell);
				if (onGridBeforeContextMenuCreate == null) {
					result = true;
				} else {
					ArrayList<ActionItem> arrMenuItems = new ArrayList<ActionItem>();
					if (!onGridBeforeContextMenuCreate.onGridBeforeContextMenuCreate(cell, arrMenuItems)) {
						result = true;
					} else {
						QuickActionDropDown  quickActionDropDown = new QuickActionDropDown((View) cell);
						for (ActionItem  actionItem: arrMenuItems) quickActionDropDown.addActionItem(actionItem);
						if (onGridBeforeContextMenuShow != null && !onGridBeforeContextMenuShow.onGridBeforeContextMenuShow(cell, quickActionDropDown)) {
							result = true;
						} else {
							if (quickActionDropDown.getActionItemsCount() > 0) {
								quickActionDropDown.show();
							}
							result = true;
						}
					}
				}
			}
			return result;
		}
	};


	/**
	 * Ascending by ViewOrder; Collections.sort is stable, so columns with equal ViewOrder keep
	 * their column order.
	 */
	Comparator<ColumnInfo> columnViewOrderComparator = new Comparator<ColumnInfo>() {
		@Override
		public int compare(ColumnInfo obj1, ColumnInfo obj2) {
			return (obj1.ViewOrder < obj2.ViewOrder) ? -1 : (obj1.ViewOrder > obj2.ViewOrder) ? 1 : 0;
		}
	};

	ExpandableListView.OnGroupExpandListener onExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			boolean result = false;
			if (groupPosition == 0) {
				bAllExpanded = !bAllExpanded ? true : result;
				expandCollapseRows(bAllExpanded, -1, true);
			    expandedGroup = -1;
			} else {
				if (expandedGroup >= 0 && expandedGroup != groupPosition) {
					expandCollapseRows(false, expandedGroup, false);
				}
				if (!bAllExpanded) expandedGroup = groupPosition; 
			}
		}
	};

	/**
	 * Collapsing the caption group also flips bAllExpanded and applies it to all data groups, then
	 * opens group 0 again with the listener detached so the caption stays visible. Collapsing a
	 * data group is not handled here.
	 */
	ExpandableListView.OnGroupCollapseListener onCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int groupPosition) {
			if (groupPosition == 0) {
				bAllExpanded = !bAllExpanded;
				expandCollapseRows(bAllExpanded, -1, true);
				expandCollapseRows(true, 0, false);
			    expandedGroup = -1;
			} 
		}
	};
	
	
	
	/**
	 * Adapter for normal mode: group 0 is the caption line and group n is visible row n-1, so 10
	 * visible rows give 11 groups. Each group has one child while rows are expandable, holding the
	 * later view lines. Caption and data use separate view types so recycled views are never mixed
	 * up, and ids are the positions themselves.
	 */
	public class GridDataAdapter extends BaseExpandableListAdapter {

		private Grid dataGrid;
		
		public void setData(Grid dataGrid) {
			this.dataGrid = dataGrid;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		public boolean isEnabled(int position) {
			// Position 0 is the caption line and is reported as not enabled.
			return position != 0 && dataGrid != null;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getGroupCount() {
			return dataGrid == null ? 0 : dataGrid.getVisibleRowsCount() + 1;
		}
		
		@Override
		public int getGroupTypeCount() {
			return 2;
		}
		
		@Override
		public int getGroupType(int groupPosition) {
			return groupPosition > 0 ? 1 : 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition == 0 || dataGrid == null ? null : dataGrid.getVisibleRow(groupPosition - 1);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group positions are shifted down by one for getItemView, so group 0 becomes -1,
			// which is the caption.
			return (convertView != null && convertView instanceof GridItemView) ? 
					dataGrid.getItemView((GridItemView)convertView, groupPosition - 1, true) : dataGrid.getItemView(null, groupPosition - 1, true);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Uses the grid's effective isExpandableRows(), so the child line appears and
			// disappears with it.
			return isExpandableRows() ? 1 : 0;
		}
		
		@Override
		public int getChildTypeCount() {
			return 2;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return groupPosition > 0 ? 1 : 0;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition == 0 || dataGrid == null ? null : dataGrid.getVisibleRow(groupPosition - 1);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return convertView != null ? dataGrid.getItemView((GridItemView)convertView, groupPosition - 1, false) : dataGrid.getItemView(null, groupPosition - 1, false);
		}

	}

	/**
	 * Adapter for X mode: one group per visible column, no caption offset and no children, and
	 * each group view shows that column of the DataItem's current row.
	 */
	public class XGridDataAdapter extends BaseExpandableListAdapter {

		private Grid dataGrid;
		
		public void setData(Grid dataGrid) {
			this.dataGrid = dataGrid;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public int getGroupCount() {
			return dataGrid == null ? 0 : dataGrid.getVisibleColumnsCount();
		}
		
		@Override
		public int getGroupTypeCount() {
			return 1;
		}
		
		@Override
		public int getGroupType(int groupPosition) {
			return 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return dataGrid.getVisibleColumnName(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// The group position is used directly as the column index, unlike the normal adapter,
			// which subtracts one.
			return (convertView != null) ? dataGrid.getItemView((GridItemView)convertView, groupPosition, true) : dataGrid.getItemView(null, groupPosition, true);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 0;
		}
		
		@Override
		public int getChildTypeCount() {
			return 0;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			return 0;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			return view == null ? new View(parent.getContext()) : view;
		}

		
		
	}

}
