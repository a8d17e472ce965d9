/*
 * Image cell that keeps the raw value and asks the grid's image manager to produce a drawable,
 * which is then applied through setImage.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.DataItem.ColumnInfo;

public class CustomGridCellImage extends CustomGridCellBase{

	Object _value;
	
	public CustomGridCellImage(CustomGrid grid, ColumnInfo columnInfo, ImageView cellView) {
		super(grid, columnInfo, cellView);
	}

	@Override
	public int getCellViewType() {
		return Constants.CELL_VIEW_STYLE_Image;
	}

	@Override
	public Object getValue() {
		return  _value;
	}

	@Override
	public void setValue(Object value) {
		this._value = value;
		// The value is stored first so it is already set when the image manager is called with
		// this cell.
		_grid._gridImageManager.setImageToCell(this);
	}
	
	@Override
	public void setImage(Drawable image) {
		((ImageView)_cellView).setImageDrawable(image);
	}
	
}
