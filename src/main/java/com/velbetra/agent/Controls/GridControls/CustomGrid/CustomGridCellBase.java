/*
 * Base for CustomGrid cells that bind a column description, a row index and an Android view under
 * the IGridCell contract. Subclasses supply the view type and the value storage, while the base
 * forwards visibility and background colour to the wrapped view. Static factories choose the
 * subclass from the concrete view class. Header cells need a TextView, and body cells map image
 * views, checkboxes and text views to matching subclasses, falling back to a simple cell.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.ImageManager.GridImageManager;
import com.velbetra.agent.DataItem.ColumnInfo;

public abstract class CustomGridCellBase implements IGridCell {

	protected CustomGrid _grid;
	protected View _cellView;
	private ColumnInfo _columnInfo;
	private int _rowIndex;

	/**
	 * A row index of -1 marks an unknown row until setRowIndex assigns one.
	 */
	public CustomGridCellBase(CustomGrid grid, ColumnInfo columnInfo, View cellView) {
		this(grid, columnInfo, -1 /*unknown*/, cellView);
	}
	
	public CustomGridCellBase(CustomGrid grid, ColumnInfo columnInfo, int rowIndex, View cellView) {
		_grid = grid;
		_columnInfo = columnInfo;
		_rowIndex = rowIndex;
		_cellView = cellView;		
	}
	
	@Override
	public IMnGrid getParentGrid() {
		return _grid;
	}

	@Override
	public boolean isImageCell() {
		return getCellViewType() == Constants.CELL_VIEW_STYLE_Image;
	}

	@Override
	public abstract int getCellViewType();

	/**
	 * No-op here; of the subclasses shown, only the image cell draws the drawable.
	 */
	@Override
	public void setImage(Drawable imageDrawable) { }
	
	@Override
	public View getCellView() {
		return _cellView;
	}

	@Override
	public ColumnInfo getColumnInfo() {
		return _columnInfo;
	}

	@Override
	public abstract Object getValue();

	@Override
	public abstract void setValue(Object value);

	/**
	 * Requires a non-null column info; the name comes straight from it.
	 */
	@Override
	public String getMappingName() {
		return _columnInfo.Name;
	}

	@Override
	public int getRowIndex() {
		return _rowIndex;
	}

	@Override
	public boolean isHeaderCell() {
		return false;
	}
	
	public void setRowIndex(int value) {
		_rowIndex = value;
	}

	public int getVisibility() {
		return _cellView.getVisibility();
	}
	
	public void setVisibility(int value) {
		_cellView.setVisibility(value);
	}
	
	/**
	 * Returns null for any view that is not a TextView, so callers must check. An EditText passes
	 * this test but makes CustomGridCellHeader throw.
	 */
	public static CustomGridCellBase createGridHeaderCell(CustomGrid grid, ColumnInfo columnInfo, View cellView) {

		if(cellView instanceof TextView)
			return new CustomGridCellHeader(grid, columnInfo, (TextView)cellView);

		return null;
	}

	/**
	 * Order matters. CheckBox is a TextView subclass, so it must be tested before TextView. An
	 * ImageView not described as an image cell becomes a simple cell, whose value never reaches
	 * the view.
	 */
	public static CustomGridCellBase createGridCell(CustomGrid grid, ColumnInfo columnInfo, View cellView) {

		// IMPORTANT: for cell marked as IsImageDescription the ImageView should be created accordingly, for not the CustomGridCellSimple will be used
		if (cellView instanceof ImageView) {
			if (GridImageManager.isImageCellDescription(columnInfo))
				return new CustomGridCellImage(grid, columnInfo, (ImageView) cellView);

			return new CustomGridCellSimple(grid, columnInfo, cellView);
		}

		if(cellView instanceof CheckBox)
			return new CustomGridCellCheckbox(grid, columnInfo, (CheckBox)cellView);

		if(cellView instanceof TextView)
			return new CustomGridCellText(grid, columnInfo, (TextView)cellView);

		return new CustomGridCellSimple(grid, columnInfo, cellView);
	}

	public void setBackground(int backgroundColor) {
		_cellView.setBackgroundColor(backgroundColor);
	}
}
