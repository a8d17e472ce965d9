/*
 * Text cell over a TextView or an EditText. setValue shows the value as a visible string. For
 * plain TextViews, initTextView applies the text colour and a bold/italic typeface taken from the
 * row's ExtendedStyle field or from the column's CellTextStyle. EditText cells get no styling and
 * keep their own background.
 */
package com.velbetra.agent.Controls.GridControls.CustomGrid;

import Common.CmnUtil;
import Common.MapEntry;

import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.Constants;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataRow;

import java.util.HashMap;

public class CustomGridCellText extends CustomGridCellBase {
	
	Object _value;
	/**
	 * Fixed at construction; when true, styling and background changes are skipped.
	 */
	boolean isEditText =false;
	
	public CustomGridCellText(CustomGrid grid, ColumnInfo columnInfo, TextView cellView) {
		super(grid, columnInfo, cellView);
		if(cellView instanceof EditText)
			isEditText = true;	
	}

	/**
	 * A column style overrides the row style; if neither gives a style, the adapter's default
	 * typeface for this view id is used as it is. For example, ExtendedStyle 1 with no column
	 * style gives BOLD.
	 */
	public void initTextView(CustomGridDataAdapter _adapter, DataRow dataRow, MapEntry<ColumnInfo, Integer> item,
			int cellTextColor) {
		if(!isEditText){
			int rowIndex = dataRow.getRowIndex();
			ColumnInfo columnInfo = item.getKey();
			((TextView)_cellView).setTextColor(cellTextColor);
			
			Integer rowTextStyle = getTextStyle(dataRow.getByName("ExtendedStyle"));
			Integer cellTextStyle = getCellTextStyle( columnInfo, dataRow, rowTextStyle);
			
			HashMap<Integer, Typeface> mapTextStyles = _adapter.getDefaultTextStyle(rowIndex); 
			Typeface defaultTypeface = mapTextStyles.get(_cellView.getId());
			if(cellTextStyle == null)
				((TextView)_cellView).setTypeface(defaultTypeface);
			else
				((TextView)_cellView).setTypeface(defaultTypeface, cellTextStyle);
		}
	}

	/**
	 * A non-empty CellTextStyle wins even when it resolves to null, which discards the row style
	 * and leaves the default typeface.
	 */
	private Integer getCellTextStyle(ColumnInfo columnInfo, DataRow dataRow, Integer icTextStyle) {
		if(!CmnUtil.IsNullOrEmpty(columnInfo.CellTextStyle)) {
			Object textStyleObject = getTypefaceFromCellStyle(columnInfo.CellTextStyle, dataRow); 
			icTextStyle = getTextStyle(textStyleObject);
		}
		
		return icTextStyle;
	}
	
	/**
	 * Accepts either a literal number such as "3", parsed with Integer.valueOf, or "&Name", which
	 * reads the code from that field of the row.
	 */
	private Object getTypefaceFromCellStyle(String cellStyle, DataRow dataRow) {
		if(cellStyle.charAt(0) != '&') {
			return Integer.valueOf(cellStyle);
		}
		else {
			String cellStyleColumnName = cellStyle.substring(1);
			return dataRow.getByName(cellStyleColumnName);
		}
	}
	
	//получение стиля текста по коду: бит 1 - жирный, бит 2 - курсив
	private Integer getTextStyle(Object textStyleObject) {
		// Only the two low bits are read, so 3 gives BOLD_ITALIC, 2 gives ITALIC and 4 gives
		// NORMAL. A non-Integer value throws ClassCastException.
		if(textStyleObject == null) 
			return null;
		else {
			Integer textStyleCode = (Integer)textStyleObject;
			if(textStyleCode.intValue() == 0)
				return Typeface.NORMAL;
			
			if((textStyleCode.intValue() & 1) == 1)
				return ((textStyleCode.intValue() & 2) == 2)? Typeface.BOLD_ITALIC : Typeface.BOLD;
			else
				return ((textStyleCode.intValue() & 2) == 2)? Typeface.ITALIC : Typeface.NORMAL;
		}
	}

	/**
	 * EditText cells keep their own background.
	 */
	@Override
	public void setBackground(int backgroundColor) {
		if(!isEditText)
			super.setBackground(backgroundColor);
	}

	@Override
	public int getCellViewType() {
		return Constants.CELL_VIEW_STYLE_Text;
	}


	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		// The raw value is kept for getValue, while the view shows the string from
		// CmnUtil.ValueToVisibleString.
		this._value = value;
		if(isEditText)
			((EditText)_cellView).setText(CmnUtil.ValueToVisibleString(_cellView.getContext(), value));
		else
			((TextView)_cellView).setText(CmnUtil.ValueToVisibleString(_cellView.getContext(), value));
	}

}
