/*
 * Toggles a grid cell's flag value without opening a dialog. Initialization reads the current
 * field value and the AllowSetNull editor parameter, and setValue normalizes the value to null, 0
 * or 1. Each edit advances the value one step and at once takes the Apply path. Applying writes
 * the value back to the grid's data item at the edited row.
 */
package com.velbetra.agent.Controls.GridControls.Editors;

import Common.CmnUtil;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;

import java.util.HashMap;

public class CheckBoxEditor extends BaseCellEditor {
	
	// Actual value in the editor
	Integer currentValue;
	
	// Is null allowed
	private boolean bAllowSetNull;
	

	public CheckBoxEditor(IMnGrid _grid) {

		super(_grid, GridFieldExFactory.EDITOR_TYPE_CheckBox);
		
	}

	
	@Override
	protected boolean innerInitialize(IGridCell cell) {

		// Get value 
		Object value = _grid.getDataItem().getField(columnInfo.Name, rowIndex);
		
		// Null is not allowed unless enabled by the editor parameters
		bAllowSetNull = false;
		
		// EditorParam is a comma list of name=value pairs, and a pair that does not split into
		// exactly two parts is dropped; AllowSetNull enables the null state only when its value is
		// true in any letter case.
		HashMap<String, String> _checkBoxParameters = parseParametersValue(columnInfo.EditorParam, "=");
		if (_checkBoxParameters.containsKey("AllowSetNull")) {
			
			Object val = _checkBoxParameters.get("AllowSetNull");
			bAllowSetNull = val == null ? false : val.toString().equalsIgnoreCase("true"); 
			
		}
		

		setValue(value);
		
		return true;
		
	}
	
	// Parse editor parameters
	private static HashMap<String, String> parseParametersValue(String value, String splitSymbol){
		
		HashMap<String, String> dict = new HashMap<String, String>();
        if (!CmnUtil.IsNullOrEmpty(value)) {
            
            String[] arrRules = value.split(",");
            for (String strRule : arrRules) {
            
                String[] args = strRule.split(splitSymbol);
                if (args.length == 2) {

                    dict.put(args[0].trim(), args[1].trim());
                    
                }
            
            }

        }

        return dict;		
		
	}

	@Override
	public Object getValue(){

		return currentValue;
		
	}
	
	@Override
	public void setValue(Object value) {
			
		if (CmnUtil.IsNullOrEmpty(value)) {
			
			currentValue = null;
			
		} else {

			// Any numeric text other than zero becomes 1, for example 2.5 gives 1 and 0.0 gives 0;
			// non-numeric text makes parseDouble throw.
			currentValue = Double.parseDouble(value.toString()) == 0 ? 0 : 1;
			
		}
		
	}
	
	@Override
	protected void innerApplyEditedValue() {
		
		// setField takes no row index, so the cursor is moved to the edited row first.
		_grid.getDataItem().gotoRow(rowIndex);
		_grid.getDataItem().setField(columnInfo.Name, getValue()); 

		
	}

	@Override
	protected void innerEdit(IGridCell cell) {
			
		// Each edit advances one step. With AllowSetNull the value goes from null to 0, to 1, and
		// back to null; without it, 0 and 1 alternate and null becomes 1.
		if (currentValue == null && bAllowSetNull) {
			
			currentValue = 0;
			
		} else if (currentValue != null && currentValue != 0) {
			
			currentValue = bAllowSetNull ? null : 0;
			
		} else {
			
			currentValue = 1;
			
		}		
			
		// The editor has no dialog, so the edit ends through the Apply path, and onFinishEdit
		// reports the dismissal to the dismiss listener with a null dialog.
		onApplyButtonDialogOnClickListener.onClick(null, 0);

	}	
	

}
