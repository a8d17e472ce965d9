/*
 * Cell backed by a CheckBox; it stores the raw value and shows it checked unless the value is
 * empty or "0".
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.CmnUtil;

import android.widget.CheckBox;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.DataItem.ColumnInfo;

public class CustomGridCellCheckbox extends CustomGridCellBase {

	Object _value;
	
	public CustomGridCellCheckbox(CustomGrid grid, ColumnInfo columnInfo, CheckBox cellView) {
		super(grid, columnInfo, cellView);
	}

	@Override
	public int getCellViewType() {
		return Constants.CELL_VIEW_STYLE_CheckBox;
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		// For example, 1 or "yes" checks the box, while Integer 0 (whose string is "0") or values
		// CmnUtil.IsNullOrEmpty accepts leave it unchecked.
		this._value = value;
		((CheckBox)_cellView).setChecked(!CmnUtil.IsNullOrEmpty(value) && !value.toString().equals("0"));
	}
}
