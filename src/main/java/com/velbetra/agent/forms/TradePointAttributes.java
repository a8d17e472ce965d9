/*
 * Shows a trade point's attribute rows in a grid and saves each edit as soon as it is applied.
 * onResolveView registers this form as the grid's editability, editor-type, before-close and
 * after-apply listener, and fetches the update and add attribute data items once. Each row's
 * IsReadOnly field decides whether it can be edited. The name column's editor is chosen from
 * VirtualField when Type_Object is empty, and the edit dialog rejects non-numeric text for integer
 * and decimal fields. An applied edit runs the update item and falls back to the add item when the
 * update returns 0.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;

public class TradePointAttributes extends MnBaseForm implements OnGridGetCellEditableListener, OnGridGetCellEditorTypeListener,
							  OnGridCellAfterApplyEditListener, OnGridBeforeCloseEditDialogListener {
	private Grid dataGrid;
	private DataItem updateAttribItem;
	private DataItem addAttribItem;
	private TextView comment;
	
	@Override
	public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid)findViewById(R.id.grid);
		// The whole grid is read-only when FormReadOnly is absent or Integer 1; the per-row check
		// below applies on top of that.
		dataGrid.setReadOnly(isReadonly());
		dataGrid.setOnGridGetCellEditableListener(this);
		dataGrid.setOnGridGetCellEditorTypeListener(this);
		dataGrid.setOnGridBeforeCloseEditDialogListener(this);
		dataGrid.setOnGridCellAfterApplyEditListener(this);
		// Both items are fetched once here and reused by every applied edit.
		updateAttribItem = formContext.getDataItem("ClientAddress.UpdateAttrib");
		addAttribItem = formContext.getDataItem("ClientAddress.AddAttrib");
		comment = (TextView)findViewById(R.id.comment);
		comment.setVisibility(View.VISIBLE);
		CmnUtil.assignAddressLabel(this, comment);
	}

    @Override
    public boolean onGridGetCellEditable(IGridCell cell) {    
    	// IsReadOnly is cast to String, so it must be held as text. A null or "0" makes the cell
    	// editable; any other value, for example "1", locks it.
    	Object objReadonly = dataGrid.dataItem.getField("IsReadOnly", cell.getRowIndex());
    	if (objReadonly == null || ((String)objReadonly).equalsIgnoreCase("0"))
    		return true;
    	else
		return false;
    }
    
    @Override
	public int onGridGetCellEditor(IGridCell cell) {
    	// Editor type codes: -1 none, 2005 logical, 2006 integer, 2007 decimal, 2001 string, 2000 date/time
    	int editorCode = -1;
    	// Only the name column gets a typed editor, and only on rows with no Type_Object. Every
    	// other cell, and any unrecognized VirtualField value, keeps -1.
    	if (cell.getMappingName().equalsIgnoreCase("name")) {
    		String virtualFieldType = (String)dataGrid.dataItem.getField("VirtualField", cell.getRowIndex());
    		String typeObject = (String)dataGrid.dataItem.getField("Type_Object", cell.getRowIndex());
    		if (typeObject == null) {
    			if(virtualFieldType != null && virtualFieldType.equalsIgnoreCase("FLogical"))
					editorCode = GridFieldExFactory.EDITOR_TYPE_CheckBox;
				else if(virtualFieldType != null && virtualFieldType.equalsIgnoreCase("FInteger"))
					editorCode = GridFieldExFactory.EDITOR_TYPE_IntEdit;
				else if(virtualFieldType != null && virtualFieldType.equalsIgnoreCase("FDecimal"))
					editorCode = GridFieldExFactory.EDITOR_TYPE_DecEdit;
				else if(virtualFieldType != null && virtualFieldType.equalsIgnoreCase("FString"))
					editorCode = GridFieldExFactory.EDITOR_TYPE_Text;
				else if(virtualFieldType != null && virtualFieldType.equalsIgnoreCase("FDateTime"))
					editorCode = 2000;			
    		}
    		
		}
    	return editorCode;
	}

	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		try {
			// The edited row becomes the form key before the update and add items run.
			DataKey rowKey = dataGrid.dataItem.getRowAsKey();
			formContext.setKey(rowKey);
			// For any editor other than a combo, the entered Name is copied into Value. A combo
			// editor's Value is not overwritten here.
			if (!(editor instanceof ComboEditor)) {
				formContext.set("Value", formContext.get("Name"));
			}
			// A result of 0 from the update runs the add item instead; any other result skips the
			// add.
			if (updateAttribItem.refreshNonQuery() == 0) {
				addAttribItem.refreshNonQuery();
			}
		} catch (Exception e) {
			// Errors are shown to the user and logged. Nothing here undoes the value already
			// applied in the grid.
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
		
	}
	
	private boolean isReadonly() { 
		// A missing FormReadOnly counts as read-only, as does a value equal to Integer 1.
		return formContext.get("FormReadOnly") == null || formContext.get("FormReadOnly").equals(1);
	}
	
	@Override
	public boolean canReturn() {
		// This form always allows returning.
		return true;
	}

	@Override
	public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult) {
		// Only a dialog closing with result 0 on the name column is validated; any other result or
		// column closes without checks. The type fields are read from the current data row, not by
		// a cell row index as in the editor choice.
		if(dialogResult == 0 && editor.getMappingName().equalsIgnoreCase("name")) {
			String virtualFieldType = (String)dataGrid.dataItem.getField("VirtualField");
    		String typeObject = (String)dataGrid.dataItem.getField("Type_Object");
			if (typeObject == null && virtualFieldType != null) {
				if(virtualFieldType.equalsIgnoreCase("FInteger"))
					return checkNumericValue(true, editor.getValue());
				else if(virtualFieldType.equalsIgnoreCase("FDecimal"))
					return checkNumericValue(false, editor.getValue());
			}			
    		
		}
		return true;
	}
	
	private boolean checkNumericValue(boolean isInteger, Object val) {
		// Empty input passes, so a numeric attribute can be cleared. Otherwise the value must pass
		// the integer or decimal string check, and that result becomes the before-close result.
		if (CmnUtil.IsNullOrEmpty(val))
			return true;
		if (isInteger)
			return CmnUtil.isIntegerString(val);
		else
			return CmnUtil.isDecimalString(val);
	}
}
