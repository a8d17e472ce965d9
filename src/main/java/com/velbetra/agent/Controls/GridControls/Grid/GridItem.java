/*
 * Builds and refills the views for one grid entry from a template of view rows, where each row is
 * a list of CellDescription that is also indexed by mapping name. getView creates a GridItemView
 * of TableRows and LabelCells when given no view, or refills an existing view's cells for another
 * data row; a null data row produces captions. Colors and typeface come from the column settings,
 * the row fields GridRowBackColor, GridRowStyle and ExtendedStyle, and whether the field factory
 * calls the cell editable. Cell touch and long-click events pass through fixed forwarding
 * listeners that read the current external listener at event time, so replacing a listener affects
 * cells that already exist.
 */
package com.velbetra.agent.Controls.GridControls.Grid;

import Common.CmnUtil;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellLongClickListener;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCellTouchedListener;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GridItem {

	public static final int CELL_TYPE_Label = 2000;
	public static final int CELL_TYPE_ComboEditor = 2001;
	public static final int CELL_TYPE_TextEditor = 2002;
	public static final int CELL_TYPE_NumericEditor = 2003;
	public static final int CELL_TYPE_DateTimeEditor = 2004;
	public static final int CELL_TYPE_InlineTextEditor = 2005;

	/**
	 * Code 10 is used both for editable cell backgrounds and for header backgrounds.
	 */
	private final int INT_EditableBackColor = 10;

	protected TableLayout.LayoutParams rowLayoutParams;
	protected AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Each inner list becomes one TableRow; addViewRow must create a row before addCellDescription
	 * can fill it.
	 */
	protected ArrayList<ArrayList<CellDescription>> rows; // Список строк
	/**
	 * Keyed by mapping name, so a duplicate name replaces the earlier entry; fillView takes
	 * captions from here.
	 */
	protected Hashtable<String, CellDescription> cellDescs;

	protected Grid parent;
	protected Context context;
	
	protected OnGridCellTouchedListener onGridCellTouchedDownListener = null;
	protected OnGridCellTouchedListener onGridCellTouchedUpListener = null;
	protected OnGridCellTouchedListener onGridCellTouchedListener = null;
	protected OnGridCellLongClickListener onGridCellLongClickListener = null;
	
	private int dip5, dip1, dip40, dip50;
	
	// Methods
	public GridItem(Context context, Grid parent) {
		this.context = context;
		this.parent = parent;
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT   );
		rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
		rows = new ArrayList<ArrayList<CellDescription>>();
		cellDescs = new Hashtable<String, CellDescription>();

		// Pixel sizes converted from dp: dip1 from 1, dip5 from 3, dip40 from 27 and dip50 from
		// 33.
		dip1 = CmnUtil.convertDPtoPX(1, parent.getResources());
		dip5 = CmnUtil.convertDPtoPX(3, parent.getResources());
		dip40 = CmnUtil.convertDPtoPX(27, parent.getResources());
		dip50 = CmnUtil.convertDPtoPX(33, parent.getResources());
	}
	
	public void clearPresentation() {
		// Because copyPresentation shares these lists, clearing them also empties any item that
		// copied from this one.
		rows.clear();
		cellDescs.clear();
	}

	public void copyPresentation(GridItem srcGridItem) {
		// Shares the source's lists rather than copying them, so later template changes show up in
		// both items.
		this.cellDescs = srcGridItem.cellDescs;
		this.rows = srcGridItem.rows;
	}
	
	public boolean addCellDescription(int viewRowIndex, CellDescription cellDescription) {
		// A row must already exist: with one view row, index 1 is rejected and false is returned.
		if (viewRowIndex >= rows.size())
			return false;
		rows.get(viewRowIndex).add(cellDescription);
		cellDescs.put(cellDescription.getMappingName(), cellDescription);
		return true;
	}
	
	public void addViewRow(){
		rows.add(new ArrayList<CellDescription>());
	}
	
	public GridItemView getCaptionItem(GridItemView gridItemView, boolean isFirst) {
		// A null data row makes each cell show its description's caption.
		return getView(gridItemView, null, null, isFirst);
	}
	
	protected GridItemView getView(DataRow dataRow, ColumnInfo dataColumn, boolean isFirst){

		if (context==null)
			return null;
		

		GridItemView gridItemView = new GridItemView(context);
		gridItemView.setLayoutParams(new AbsListView.LayoutParams(itemLayoutParams));
		// Expandable grids indent every item by dip50 on the left.
		if (parent.isExpandableRows())
			gridItemView.setPadding(dip50, 0, 0, 0);
		
		int bottomMargin = 0;
		int topMargin;
		int rightMargin = 0;
		int leftMargin;

		boolean firstCell;
		
		// In an expandable grid, only the group header shows template row 0 and child items start
		// at row 1; otherwise every row is built.
		for (int rowIndex = (isFirst || !parent.isExpandableRows() ? 0 : 1); rowIndex < rows.size(); rowIndex++) {
			ArrayList<CellDescription> cellDecsList = rows.get(rowIndex);
			firstCell = true;
			
			// Empty template rows produce no TableRow at all.
			if (cellDecsList.size() == 0)
				continue;

			// Create row
			TableRow curRow = new TableRow(context);
			curRow.setLayoutParams(new TableLayout.LayoutParams(rowLayoutParams));
			gridItemView.addRow(curRow);
			
			for(CellDescription cellDesc:cellDecsList){
				LabelCell curCell;

				curCell = CreateCell(cellDesc, dataRow);
				// CreateCell returns null for an empty mapping name, and such cells are skipped.
				if (curCell == null)
					continue;
				
				// The first cell has no left margin and later ones get dip1; these gaps let the
				// grey GridItemView background show as grid lines.
				if(firstCell){
					leftMargin = 0;
					firstCell = false;
				} else {
					leftMargin = dip1;
				}

				// Non-header cells in template row 0 get the larger top gap, dip5.
				topMargin = ( rowIndex==0 && !curCell.isHeaderCell() )? dip5 : dip1;
				
				curCell.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				curCell.setPositionType(isFirst);
				// In an expandable grid, header cells get the minimum height dip40.
				if (parent.isExpandableRows() && isFirst)
					curCell.setMinimumHeight(dip40);				
				// A cell is marked selected only when both its row index and its mapping name
				// match the grid's current selection.
				if (parent.getSelectedRowIndex() >= 0 && parent.getSelectedRowIndex() == curCell.getRowIndex() && parent.getSelectedColumnName().equals(curCell.getMappingName())) 
					curCell.select(true);
				else
					curCell.select(false);
				curCell.updateSortedMark();
				// The key is only the column name, so two cells with the same mapping name leave
				// just the last one in the map, although both views are added.
				gridItemView.addCell(curRow, curCell, getCellViewKey(curCell.getRowIndex(), cellDesc.getMappingName()));
			}

			// В экспандабле грид для одного элемента (заголовок) оставляем только первую непустую строку
			if (isFirst && parent.isExpandableRows()) 
				break;
		}
		
		return gridItemView;
	}

	protected GridItemView fillView(GridItemView gridItemView, DataRow dataRow, ColumnInfo dataColumn, boolean isFirst){
		// Only cells already in the view are refreshed; the structure stays as built, so template
		// changes after creation are not applied to reused views.
		for (Map.Entry<String, LabelCell> cellEntry : gridItemView.getCells().entrySet()) {
			LabelCell curCell = cellEntry.getValue();

			// -1 marks a caption cell, which has no data row.
			curCell.setRowIndex(dataRow == null ? -1 : dataRow.getRowIndex());
			curCell.updateCellStyle(getTypeFace(curCell, dataRow));
			curCell.setValue(dataRow == null ? cellDescs.get(curCell.getMappingName()).getCaption() : dataRow.getByName(curCell.getMappingName()));
			// A reused view may carry edit state from another row, so it is cleared unless the
			// factory restores inline editing for this cell.
			if (!parent._fieldExFactory.restoreInlineEdit(curCell)) {
				curCell.setEditState(false, true);
				curCell.removeInlineEditStateController();
			}
			curCell.setPositionType(isFirst);
			curCell.updateSortedMark();
			setCellColors(curCell, dataRow);
			// Mark selected cell
			if (dataRow != null) {
				if (parent.getSelectedRowIndex() >= 0 && parent.getSelectedRowIndex() == curCell.getRowIndex() && parent.getSelectedColumnName().equals(curCell.getMappingName())) 
					curCell.select(true);
				else
					curCell.select(false);
			}
		}

		return gridItemView;
	}
	
	public  GridItemView getView(GridItemView gridItemView, DataRow dataRow, ColumnInfo dataColumn, boolean isFirst){
		return  gridItemView == null ? getView(dataRow, dataColumn, isFirst) : fillView(gridItemView, dataRow, dataColumn, isFirst);
	}
	
	protected LabelCell CreateCell(CellDescription curCellDesc, DataRow dataRow) {
		// Creating cell
		LabelCell result = null;
		if(curCellDesc != null)	{
			String mappingName = curCellDesc.getMappingName();
			if (!CmnUtil.IsNullOrEmpty(mappingName)){
				// The cell takes its ColumnInfo from the grid's data item by mapping name.
				result = new LabelCell(parent, dataRow == null ? -1 : dataRow.getRowIndex(), parent.dataItem.getColumnInfo(mappingName));
				CreateLabelCell(result, curCellDesc, dataRow);
				
				result.setOnGridCellTouchedDownListener(cellTouchedDownListener);
				result.setOnGridCellTouchedUpListener(cellTouchedUpListener);
				result.setOnGridCellTouchedListener(cellTouchedListener);
				result.setOnGridCellLongClickListener(cellLongClickListener);
				
				setCellColors(result, dataRow);
			}
		}
		
		return result;
	}
	
	private LabelCell CreateLabelCell(LabelCell cell, CellDescription curCellDesc, DataRow dataRow) {
		if(curCellDesc.isPercentWidth())
			cell.setPercentWidth(curCellDesc.getPercentWidth());
		else
			cell.setPixelWidth(curCellDesc.getPixelWidth());

	 	cell.updateCellStyle(getTypeFace(cell, dataRow));
		cell.setValue(dataRow == null ? curCellDesc.getCaption() : dataRow.getByName(curCellDesc.getMappingName()));
		return cell;
	}
	
	/**
	 * Null or "" give the default color; an Integer or a digit string such as "5" goes through the
	 * palette, which gives red; "&RRGGBB" or "#RRGGBB" is parsed as hex. A string that is none of
	 * these makes parseInt or parseColor throw.
	 */
	private int getColorFromValue(Object objColor, boolean bForeground){
		if (objColor == null)
			return getColor(-1, bForeground);
		if (objColor instanceof Integer){
			return getColor((Integer)objColor, bForeground);
		}
		String strColor = objColor.toString();
		if (strColor.length() == 0)
			return getColor(-1, bForeground);
		if (strColor.charAt(0) == '&') {	// hex color with '&' prefix
			return Color.parseColor(strColor.replace('&', '#'));
		} else if (strColor.charAt(0) == '#') { // hex color
			return Color.parseColor(strColor);
		}
		//color number
		return getColor(Integer.parseInt(strColor), bForeground);
	}

	/**
	 * Palette codes are 0 to 10 and 0x10 to 0x13, where 0x10 is 16 and not 10; any other code,
	 * e.g. -1, gives black for foreground and white for background.
	 */
	protected int getColor(int color, boolean bForeground) {
		switch (color) {
		case (0):
			return Color.BLACK;
		case (1):
			return Color.BLACK;
		case (2):
			return Color.BLACK;
		case (3):
			return Color.rgb(0, 0, 255);
		case (4):
			return Color.rgb(128, 128, 128);
		case (5):
			return Color.rgb(255, 0, 0);
		case (6):
			return Color.BLACK;
		case (7):
			return Color.rgb(28, 150, 56);
		case (8):
			return Color.BLACK;
		case (9):
			return Color.rgb(0, 0, 255);
		case (INT_EditableBackColor):
			return Color.rgb(200, 200, 200);
		case (0x10): 
			return Color.rgb(144, 238, 144);	// LIGHTGREEN
		case (0x11): 
			return Color.rgb(240, 128, 128);	// LIGHTRED
		case (0x12): 
			return Color.rgb(173, 216, 230);	// LIGHTBLUE
		case (0x13): 
			return Color.rgb(255, 255, 0);	// YELLOW
		default: 
			if (bForeground)
				return Color.BLACK;
			return Color.WHITE;
		}
	}

	/**
	 * Turns the row's ExtendedStyle bits into a style code: bit 0 alone gives 1, bit 1 alone gives
	 * 2, both give 3, e.g. 5 gives 1 and 3 gives 3. Header cells, a missing field or 0 give 0, and
	 * the field must hold an Integer for the cast.
	 */
	private int getTypeFace(LabelCell curCell, DataRow dataRow) {
		Object extendedStyle = dataRow == null ? null : dataRow.getByName("ExtendedStyle");
		int  result = 0;

		if(extendedStyle == null || curCell.isHeaderCell())
			return result;

		Integer extendedStyleCode;
		extendedStyleCode = (Integer)extendedStyle;
		if(extendedStyleCode == 0)
			return result;

		if((extendedStyleCode & 0x1) == 1){
			result = 1;
			if((extendedStyleCode & 0x2) == 2){
				result = 3;
			}
		} else {
			if((extendedStyleCode & 0x2) == 2)
				result = 2;
		}
		return result;
	}

	/**
	 * Header cells get the code-10 grey with black text. Custom back-color columns use the cell's
	 * own value as the background and keep their text color. Other cells get their background from
	 * getCellBackColor and their text color from GridRowStyle.
	 */
	protected void setCellColors(LabelCell cell, DataRow dataRow) {
		int bkColor;

		if (cell.isHeaderCell()) {
			cell.setBackgroundColor(getColor(10, false));
			if(cell.getCellViewType() == Constants.CELL_VIEW_STYLE_Text)
				((TextView)cell.getCellView()).setTextColor(getColor(-1, true));
		} else {
			if(cell.getColumnInfo().OLEType == ColumnInfo.OLETYPE_CustomBackColor){
				bkColor = getColorFromValue(cell.getValue(), false);
				cell.setBackgroundColor(bkColor);
			} else {
				bkColor = getCellBackColor(cell, dataRow);
				cell.setBackgroundColor(bkColor);
				if(cell.getCellViewType() == Constants.CELL_VIEW_STYLE_Text) {
					TextView textView = (TextView)cell.getCellView();
					bkColor = getColorFromValue(dataRow == null ? null : dataRow.getByName("GridRowStyle"), true);
					textView.setTextColor(bkColor);
				}
			}
		}
	}

	/**
	 * Order of choice: caption rows get white; then the column's CellBackColor, if it resolves to
	 * a non-empty value; then the editable grey; then the row's GridRowBackColor.
	 */
	private int getCellBackColor(LabelCell cell, DataRow dataRow) {
		if (dataRow == null) {
			return getColor(-1, false);
		} else {
			ColumnInfo curCellInfo = cell.getColumnInfo();
			if(!CmnUtil.IsNullOrEmpty(curCellInfo.CellBackColor)) {
				Object objColor = getCellCustomBackColor(curCellInfo, dataRow);
				if(!CmnUtil.IsNullOrEmpty(objColor)) {
					return getColorFromValue(objColor, false);
				}
			}
			if(parent._fieldExFactory.isCellValueEditable(cell))
				return getColor(INT_EditableBackColor, false);
			else 
				return getColorFromValue(dataRow.getByName("GridRowBackColor"), false);
		}
	}
	
	private Object getCellCustomBackColor(ColumnInfo cellColumnInfo, DataRow dataRow) {
		Object result;
		
		// "&Name" reads the color from column Name of the same row, while any other text is the
		// color itself; the caller's empty check keeps charAt(0) within range.
		if(cellColumnInfo.CellBackColor.charAt(0) == '&') {
			String colorColumnName = cellColumnInfo.CellBackColor.substring(1);
			result = dataRow.getByName(colorColumnName);
		} else {
			result = cellColumnInfo.CellBackColor;
		}
		return result;
	}

	// У нас одна вьюшка на одну колонку и номер строки может меняться - значит ключ чиста по имени колонки
	public String getCellViewKey(int rowIndex, String columnName) {
		// rowIndex plays no part; a null or empty column name gives an empty key.
		String curViewkey;
		
		curViewkey = CmnUtil.IsNullOrEmpty(columnName) ? CmnUtil.EmptyString : columnName;
				
		return curViewkey;
	}

	public void setOnGridCellTouchedDownListener(OnGridCellTouchedListener onGridCellTouchedListener) {
		this.onGridCellTouchedDownListener = onGridCellTouchedListener;
	}

	public void setOnGridCellTouchedUpListener(OnGridCellTouchedListener onGridCellTouchedListener) {
		this.onGridCellTouchedUpListener = onGridCellTouchedListener;
	}

	public void setOnGridCellTouchedListener(OnGridCellTouchedListener onGridCellTouchedListener) {
		this.onGridCellTouchedListener = onGridCellTouchedListener;
	}

	public void setOnGridCellLongClickListener(OnGridCellLongClickListener onGridCellLongClickListener) {
		this.onGridCellLongClickListener = onGridCellLongClickListener;
	}

	/**
	 * These forwarders are set on each created cell and return false when no external listener is
	 * set.
	 */
	OnGridCellTouchedListener cellTouchedDownListener = new OnGridCellTouchedListener() {
		@Override
		public boolean onGridCellTouch(IGridCell cell, MotionEvent event) {
			return onGridCellTouchedDownListener != null
				? onGridCellTouchedDownListener.onGridCellTouch(cell, event) : false;
		}
	};

	OnGridCellTouchedListener cellTouchedUpListener = new OnGridCellTouchedListener() {
		@Override
		public boolean onGridCellTouch(IGridCell cell, MotionEvent event) {
			return onGridCellTouchedUpListener != null
				? onGridCellTouchedUpListener.onGridCellTouch(cell, event) : false;
		}
	};

	OnGridCellTouchedListener cellTouchedListener = new OnGridCellTouchedListener() {
		@Override
		public boolean onGridCellTouch(IGridCell cell, MotionEvent event) {
			return onGridCellTouchedListener != null
				? onGridCellTouchedListener.onGridCellTouch(cell, event) : false;
		}
	};
	
	OnGridCellLongClickListener cellLongClickListener = new OnGridCellLongClickListener() {
		@Override
		public boolean onGridCellLongClick(IGridCell cell) {
			return onGridCellLongClickListener != null
				? onGridCellLongClickListener.onGridCellLongClick(cell) : false;
		}
	};

}
