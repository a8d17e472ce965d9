/*
 * A grid row view that flips between several child layouts of one data row, with the last child
 * serving as the main row layout. Touches pass from onTouch to a GestureDetector. A single tap is
 * sorted by its horizontal position into a left, center or right zone. The side zones first fill
 * the target child with row data through fillData and then flip to it. The center zone and long
 * presses find the touched editable cell and pass it to the field editor factory or to a cell
 * context menu. setAdapter must be called before any touch or fillData, because both read the
 * adapter and its grid.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.CmnUtil;
import Common.MapEntry;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.velbetra.agent.Controls.ColorsCreator;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.forms.R;

import java.util.ArrayList;

public class CustomGridItemView extends ViewFlipper implements View.OnTouchListener  {
	
	private CustomGridDataAdapter _adapter;
	private int _dataRowIndex;
	
	private final int LEFT_HOTSPOT = 0;
	private final int CENTER_HOTSPOT = 1;
	private final int RIGHT_HOTSPOT = 2;
	/**
	 * The value is a fraction of the width between 0 and 1, not a percentage: for a width of 400
	 * and 0.15, the left border is 60 and the right border is 340.
	 */
	private double SIDE_SPOT_AREA=0.15; //Процент, сколько приблизительно в % от ширины занимают левый и правый hotspot-ы
	
	private final GestureDetector gestureDetector;
	
	private GridFieldExFactory _fieldExFactory;
	
	public final String FULLROW_FIELDEX_NAME="RowEditor";
	public CustomGridItemView(Context context) {
		super(context);
        gestureDetector = new GestureDetector(getContext(), onGestureListener);
        this.setOnTouchListener(this);
	}
	public CustomGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
        gestureDetector = new GestureDetector(getContext(), onGestureListener);
        this.setOnTouchListener(this);
	}
	
	public void setAdapter(CustomGridDataAdapter adapter)
	{
		_adapter = adapter;
		// Caches the grid's editor factory as it is at this call, for later cell selection and
		// editability checks.
		_fieldExFactory = _adapter._grid._fieldExFactory;
	}
	
	public void setPosition(int pos)
	{
		_dataRowIndex = pos;
	}
	public int getPosition()
	{
		return _dataRowIndex;
	}
	
	public void setSideSpotArea(double d)
	{
		//расчитывается как процент от ширины
		if(d>1||d<0)
			return;
		SIDE_SPOT_AREA=d;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// In combo box mode the touch is not consumed, so no hotspot or long press handling
		// happens.
		if(_adapter.isComboBoxMode())
			return false;
		else
			return gestureDetector.onTouchEvent(event);
	}

	
	private int getHotSpot(View viewControl, float x, float y) {
		int hotSpot=CENTER_HOTSPOT;

		// With a single child there is nothing to flip to, so every tap counts as a center tap.
		if(getChildCount()<2)
			return hotSpot;
		
		//Поделим ClientView на три части, Левая часть - часть с шорткатами, переключающими верхний лейаут, центральная - "просто клик", правая - часть с shortcut-ами, переключающими нижний лейаут
		int leftBorder=(int) (viewControl.getWidth()*SIDE_SPOT_AREA);
		int rightBorder=(int) (viewControl.getWidth()*(1-SIDE_SPOT_AREA));
		
		if(x<leftBorder)
		{
			// Left flips forward, so it only applies when the displayed child is not the last one.
			// For example, with 3 children showing child 2, the tap becomes a center tap.
			if(getDisplayedChild()<getChildCount()-1)
				hotSpot=LEFT_HOTSPOT;
		}
		else if (x > rightBorder)
		{
			if(_adapter==null||_adapter._grid==null)
				return hotSpot;

			// The grid's optional callback can veto flipping this row, and a vetoed tap falls back
			// to a center tap.
			if(_adapter._grid.getOnGridCheckChangeViewRow()!=null)
				if(!_adapter._grid.getOnGridCheckChangeViewRow().checkChangeViewCondition(this._dataRowIndex))
					return hotSpot;
					
			hotSpot=RIGHT_HOTSPOT;
		}
		
		return hotSpot;
	}
	
	/**
	 * Returns to the last child after refilling it with the row's data, and does nothing if that
	 * child is already shown.
	 */
	public void showMainRowView() {
		if (getDisplayedChild() != getChildCount()-1)
		{
			setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_in));
			setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_out));
			//главный
			fillData(_adapter.getDataRow(_dataRowIndex), getChildCount()-1);
			// Clears any listener left by a right-zone flip in single-row mode, so that returning
			// to the main view does not trigger closeDisplayedChildView.
			getInAnimation().setAnimationListener(null);
			setDisplayedChild(getChildCount()-1);
		}
	}
	
	private void onHotSpotClick(int hotSpot, MotionEvent event)
	{
		switch (hotSpot) {
		case LEFT_HOTSPOT:
		{
			setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_in));
			setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_out));
			
			// getHotSpot only returns the left zone when displayed+1 is still a valid child index.
			fillData(_adapter.getDataRow(_dataRowIndex), getDisplayedChild()+1);
			this.showNext();
			
			_adapter.onDisplayedChildChanged(_dataRowIndex, getDisplayedChild());
			break;
		}
		case CENTER_HOTSPOT:
			processCenterTouch(event);
			break;
		case RIGHT_HOTSPOT:
		{
			// Right steps backward and wraps from child 0 to the last child. With 3 children,
			// showing 2 goes to 1, and showing 0 goes to 2.
			int nextview=getDisplayedChild();
			if (nextview == 0)
			{
				setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_in));
				setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_out));
				nextview=getChildCount()-1;
			}
			else
			{
				setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_prev_in));
				setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_prev_out));
				nextview=getDisplayedChild()-1;
			}
			fillData(_adapter.getDataRow(_dataRowIndex), nextview);
			// When the main view is being left, the target layout is sized to the main view's
			// current height, and that height is recorded in the adapter so that resizeView can
			// reuse it.
			if (getDisplayedChild() == getChildCount()-1)
			{
				int viewHeight = getCurrentView().getHeight();
				resizeView(getChildAt(nextview), viewHeight);
				_adapter.addChildViewHeight(_dataRowIndex, viewHeight);
			}
			setDisplayedChild(nextview);

			_adapter.onDisplayedChildChanged(_dataRowIndex, getDisplayedChild());
			
			// In single-row mode, the adapter is asked to close its displayed child view when this
			// flip's in-animation starts.
			if(_adapter._grid.isSingleRowChangeView())
			{
				getInAnimation().setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						_adapter.closeDisplayedChildView();
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});	
			}
			break;
		}
		}
	}
	
	private void processCenterTouch(MotionEvent e)
	{
		processCenterTouch(e, false);
	}
	/**
	 * A tap or long press first looks for a tagged, editable cell under the touch point in the
	 * displayed child. If none is found, it falls back to a full-row editor column.
	 */
	private void processCenterTouch(MotionEvent e, boolean isLongClick)
	{
		CustomGridCellBase gridCell=null;
		gridCell=this.getTouchedChildView(e.getX(), e.getY(), this.getChildAt(getDisplayedChild()));
		DataItem dataItem=_adapter._grid.getDataItem();

		
		if(gridCell==null)
		{
			//ячейка не найдена - пробуем редактор всей строки
			final String fullRowFieldExName=FULLROW_FIELDEX_NAME+getDisplayedChild();
			
			ColumnInfo fullRowCol=dataItem.getColumnInfo(fullRowFieldExName);
			
			if(fullRowCol==null)
				fullRowCol=dataItem.getColumnInfo(FULLROW_FIELDEX_NAME); 
				
			if(fullRowCol!=null)
			{
				ColumnInfo columnInfo=fullRowCol;
				gridCell=createGridCell(columnInfo, getChildAt(getDisplayedChild()));
				if(!isEditableCell(gridCell))
					gridCell=null;
			}
		}
		
		if(gridCell!=null)
		{
	    	// Moves the data item's cursor to the cell's row before recording the selected row
	    	// index and column on the grid.
	    	dataItem.gotoRow(gridCell.getRowIndex());
	    	
			_adapter._grid.selectedRowIndex=dataItem.getCurrentIndex();
			_adapter._grid.selectedColumn=gridCell.getColumnInfo();
			
			if(!isLongClick)
				_fieldExFactory.processCellSelect(gridCell);
			else
			{
		        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);    

				int[] xy = new int[2];
				getLocationOnScreen(xy);
				// Touch coordinates are relative to this view and are added to this view's screen
				// position to place the context menu.
				int x=(int) (xy[0]+e.getX());
				int y=(int) (xy[1]+e.getY());
				_adapter._grid.showCellContextMenu(gridCell, x, y, true);
			}
		}

		// The row is marked as selected even when no editable cell was found.
		_adapter._grid.setSelectedRow(this._dataRowIndex);
	}
	
	/**
	 * Searches depth-first from the last child to the first, so views drawn on top are hit first.
	 * Coordinates are shifted by each nested group's left and top so they stay relative to that
	 * group. If no nested cell matches, the child itself is tested using its parent's coordinates.
	 */
	private CustomGridCellBase getTouchedChildView(float x, float y, View child) {
		CustomGridCellBase resCell=null;
		if(child instanceof ViewGroup)
		{
			final int childCount=((ViewGroup)child).getChildCount();
			ViewGroup childAsViewGrp=(ViewGroup)child;
			
			for (int i = childCount - 1; i >= 0; i--) {
				child=childAsViewGrp.getChildAt(i);
				
				if(child instanceof ViewGroup && child.getVisibility() == VISIBLE)
					resCell=getTouchedChildView(x-child.getLeft(), y-child.getTop(), child);

				if(resCell==null)
					resCell=getCellIfTouched(x, y, child);
				
				if(resCell!=null) 
					return resCell;
			}
			

		}
		else
		{
			resCell=getCellIfTouched(x, y, child);
		}
		
		return resCell;
	}
	
	private CustomGridCellBase getCellIfTouched(float x, float y, View chld)
	{
		CustomGridCellBase resultCell=null;
		
		// Adds this view's scroll offset before hit-testing against the child's hit rectangle.
		float fX = x + getScrollX();
		float fY = y + getScrollY();
		
		Rect rect = new Rect();
		int iX=(int)fX;
		int iY=(int)fY;
		// Only visible views with a non-empty tag are candidates. fillData sets these tags to the
		// ColumnInfo of each mapped view.
		if (chld.getVisibility() == VISIBLE && !CmnUtil.IsNullOrEmpty(chld.getTag())) {
		    chld.getHitRect(rect);
		    if (rect.contains(iX, iY)) {
			    Object tag = chld.getTag();
			    if (tag != null && tag instanceof ColumnInfo) {
			    	resultCell=createGridCell((ColumnInfo)tag, chld);
			    	if(!isEditableCell(resultCell))
			    		resultCell=null;
	        	}
		    }
    	}
		return resultCell;
	}
	
	/**
	 * Delegates to the editor factory, which decides whether a cell can be edited.
	 */
	private boolean isEditableCell(CustomGridCellBase cell)
	{
		if(_fieldExFactory.isCellEditable(cell))
			return true;
		return false;
	}
	
	private CustomGridCellBase createGridCell(ColumnInfo columnInfo, View cellView) {
		CustomGridCellBase gridCell=CustomGridCellBase.createGridCell(_adapter._grid, columnInfo, cellView);
		gridCell.setRowIndex(_dataRowIndex);
		
		// The cell value is read from the grid's data item at this view's row index, not from a
		// DataRow.
		Object value=_adapter._grid.getDataItem().getField(columnInfo.Name, _dataRowIndex);
		gridCell.setValue(value);
		
		return gridCell;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        // All touches are taken from the child views, so the row alone decides which cell was hit.
        return true;
	}
	
	private final GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		//Необходимо, чтобы onTouch не возвращал false
	    public boolean onDown(MotionEvent e) {
		    return true;
		}
	
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
	        // Only a completed single tap is sorted into zones. Scrolls and flings are consumed
	        // without action.
	        onHotSpotClick(getHotSpot(CustomGridItemView.this, e.getX(), e.getY()), e);
	        return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// A long press is always treated as a center touch, whichever zone it lands in.
			processCenterTouch(e, true);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		};
	};
	
	/**
	 * Заполнение данных записи во View-шку исходя из флага isSelected
	 * 
	 * @param row
	 */

	public void fillDataBySelectedItemFlag(DataRow row, int displayedChild, ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList, boolean isSelected)
	{
		fillData(row, displayedChild, mappedViewIdList, isSelected);
	}
	
	/**
	 * Заполнение данных записи во View-шку исходя из поля IsSelectedItem
	 * 
	 * @param row
	 */
	public void fillData(DataRow row) {
		fillData(row, getDisplayedChild());
	}
	
	public void fillData(DataRow row, int displayedChild) {
		ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList=_adapter.getMappedLayoutIdList(row.getRowIndex());
		boolean selectedRow = _adapter.isSelectedRow(row.getRowIndex());
		fillData(row, displayedChild, mappedViewIdList, selectedRow);
	}
	
	private void fillData(DataRow row, int displayedChild, ArrayList<ArrayList<MapEntry<ColumnInfo, Integer>>> mappedViewIdList, boolean isSelectedRow) {
		//TODO: Переделать! Логика заполнения данных ячейки инкапсулирована в CustomGridCellBase и её потомках
		int dataRowIndex=row.getRowIndex();
		
		// The mapping lists run in reverse order to the children. With 3 children, child 0 uses
		// entry 2, and the main child 2 uses entry 0.
		final int viewIdMapInx=(getChildCount()-displayedChild-1);
		final ArrayList<MapEntry<ColumnInfo, Integer>> _viewIdMap=mappedViewIdList.get(viewIdMapInx);
		
		FrameLayout fl = (FrameLayout) getChildAt(displayedChild);
		View currentRowView = null;
		
		// A FrameLayout with two children holds a normal variant at index 0 and a selected variant
		// at index 1. Only the one matching the selection is shown and filled.
		if (fl.getChildCount() > 1)
		{
			if (isSelectedRow)
			{
				fl.getChildAt(0).setVisibility(View.GONE);
				currentRowView = fl.getChildAt(1);
				currentRowView.setVisibility(View.VISIBLE);
			}
			else
			{
				fl.getChildAt(1).setVisibility(View.GONE);
				currentRowView = fl.getChildAt(0);
				currentRowView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			currentRowView = fl.getChildAt(0);
		}
		
		currentRowView.setSelected(isSelectedRow);
		
		//Налатываем все
		int rowSpecificTextColor = ColorsCreator.getRowTextColor(row, _adapter.htCachedColors);
		for (final MapEntry<ColumnInfo, Integer> item : _viewIdMap)
		{
			View cntlView=currentRowView.findViewById(item.getValue());
			ColumnInfo columnInfo=item.getKey();
			// The ColumnInfo tag is what getCellIfTouched later uses to map a touch back to a
			// column.
			cntlView.setTag(columnInfo);
			int visib = _adapter._grid.getColumnVisibility(columnInfo, row);
			cntlView.setVisibility(visib);
			if (cntlView.getVisibility() != View.GONE)
			{
				CustomGridCellBase gridCell=CustomGridCellBase.createGridCell(_adapter._grid, columnInfo, cntlView);
				gridCell.setRowIndex(_dataRowIndex);
				gridCell.setValue(row.getByName(columnInfo.Name));
				
				
				if(!columnInfo.IsNoBackground)
				{
					int bkColor = ColorsCreator.getCellBackgroundColor(columnInfo, row, _adapter.htCachedColors);
					// A color of 0 or opaque white means the cell has no color of its own. The
					// adapter's default for this view id is used instead, or 0 if there is none.
					if (bkColor == 0 || bkColor == 0xFFFFFFFF)
					{
						//нет цвета ячейки, берём цвет по умолчанию
						Integer defBKColor = _adapter.getDefaultBackgroundColors(dataRowIndex).get(item.getValue());
						bkColor = (defBKColor != null) ? defBKColor : 0;
					}
					
					gridCell.setBackground(bkColor);
				}
				
				if (gridCell instanceof CustomGridCellText)
				{
					Integer defColor = rowSpecificTextColor;
					// Opaque white means the row has no text color, so the per-view default is
					// passed to getCellTextColor.
					if (rowSpecificTextColor == 0xFFFFFFFF)
						defColor = _adapter.getDefaultColors(dataRowIndex).get(item.getValue());
					
					CustomGridCellText cellName = ((CustomGridCellText)gridCell);
					int txtColor = ColorsCreator.getCellTextColor(columnInfo, row, defColor, _adapter.htCachedColors);
					cellName.initTextView(_adapter, row, item, txtColor);
				}
			}
		}
		// Header cells are filled in a second pass, using the same reversed index into the header
		// mapping.
		mappedViewIdList = _adapter.getMappedHeaderIdList(row.getRowIndex());
		ArrayList<MapEntry<ColumnInfo, Integer>> _viewIdMapHeader=mappedViewIdList.get(viewIdMapInx);
		
		for (final MapEntry<ColumnInfo, Integer> item : _viewIdMapHeader)
		{
			View cntlView=currentRowView.findViewById(item.getValue());
			ColumnInfo columnInfo=item.getKey();
			cntlView.setTag(columnInfo);
			cntlView.setVisibility(_adapter._grid.getColumnVisibility(columnInfo, row));
			if (cntlView.getVisibility() != View.GONE)
			{
				// The header factory may return null, and such views get only their tag and
				// visibility.
				CustomGridCellHeader gridCell=(CustomGridCellHeader)CustomGridCellBase.createGridHeaderCell(_adapter._grid, columnInfo, cntlView);
				if (gridCell != null)
				{
					gridCell.setRowIndex(_dataRowIndex);
					gridCell.setValue(columnInfo.getHdrText());
					
					if(!columnInfo.IsNoBackground)
					{
						int bkColor = ColorsCreator.getCellBackgroundColor(columnInfo, row, _adapter.htCachedColors);
						if (bkColor == 0 || bkColor == 0xFFFFFFFF)
						{
							//нет цвета ячейки, берём цвет по умолчанию
							Integer defBKColor = _adapter.getDefaultBackgroundColors(dataRowIndex).get(item.getValue());
							bkColor = (defBKColor != null) ? defBKColor : 0;
						}
						
						gridCell.setBackground(bkColor);
					}
					
					Integer defColor = rowSpecificTextColor;
					if (rowSpecificTextColor == 0xFFFFFFFF)
						defColor = _adapter.getDefaultColors(dataRowIndex).get(item.getValue());
					
					CustomGridCellHeader cellName = gridCell;
					int txtColor = ColorsCreator.getCellTextColor(columnInfo, row, defColor, _adapter.htCachedColors);
					cellName.initTextView(_adapter, row, item, txtColor);
				}
			}
		}
	}
	
	/**
	 * устанавливаем цвет фона записи по полю GridRowBackColor
	 * @param row
	 */
	private void setRowBackColor(DataRow row, View v) {
		// The color comes from the row's "GridRowBackColor" field and is resolved through the
		// adapter's color cache.
		int backgroundColor = ColorsCreator.getColor(row.getByName("GridRowBackColor"), false, _adapter.htCachedColors);
		v.setBackgroundColor(backgroundColor);
	}

	public ArrayList<CustomGridCellBase> getColumnCellList(String dataKey) {

		return null;
	}
	
	protected void resizeView(int indexToResize)
	{
		// The main child is never resized, and nothing happens until a height for this row has
		// been stored in _dictRowHeight.
		if (indexToResize == getChildCount()-1 || (!_adapter._dictRowHeight.containsKey(_dataRowIndex))) return;
		FrameLayout v = (FrameLayout) getChildAt(indexToResize);
		if (v != null)
		{
			if (v.getHeight() != _adapter._dictRowHeight.get(_dataRowIndex))
			{
				resizeView(v, _adapter._dictRowHeight.get(_dataRowIndex));
			}
		}
	}
	/**
	 * A stored height for this row overrides the height passed in, and only FrameLayouts are
	 * resized. The layout width is kept and only the height is replaced.
	 */
	private void resizeView(View view, int height){
		
		if(view instanceof FrameLayout){
		if (_adapter._dictRowHeight.containsKey(_dataRowIndex))
			height = _adapter._dictRowHeight.get(_dataRowIndex);
		
	       if(view.getHeight() != height){
	            FrameLayout.LayoutParams currentParams = (LayoutParams) view.getLayoutParams();
	            FrameLayout.LayoutParams newParams = new LayoutParams(currentParams.width, height);
	            view.setLayoutParams(newParams);
	       }
		}

	}
	
	
}
