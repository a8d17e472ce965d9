/*
 * Header cell over a plain TextView that refuses an EditText and skips row-based text styling.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.MapEntry;

import android.widget.TextView;

import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;

public class CustomGridCellHeader extends CustomGridCellText {

	public CustomGridCellHeader(CustomGrid grid, ColumnInfo columnInfo, TextView cellView) {
		super(grid, columnInfo, cellView);

		// isEditText is already set by the parent constructor, so an EditText here throws
		// IllegalArgumentException.
		if(isEditText)
			throw new IllegalArgumentException("Wrong element type. TextView is required");		
	}

	@Override
	public boolean isHeaderCell() {
		return true;
	}
	
	/**
	 * Header text takes no style from data rows, so this override leaves the view as it is.
	 */
	@Override
	public void initTextView(CustomGridDataAdapter _adapter, DataRow dataRow, MapEntry<ColumnInfo, Integer> item,
			int cellTextColor) { }
}
