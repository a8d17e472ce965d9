/*
 * Fallback cell that stores its value only and never changes the wrapped view.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import android.view.View;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.DataItem.ColumnInfo;

public class CustomGridCellSimple extends CustomGridCellBase {
	
	Object _value;
	
	public CustomGridCellSimple(CustomGrid grid, ColumnInfo columnInfo, View cellView) {
		super(grid, columnInfo, cellView);
	}

	@Override
	public int getCellViewType() {
		return Constants.CELL_VIEW_STYLE_SimpleView;
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		this._value = value;
	}

}
