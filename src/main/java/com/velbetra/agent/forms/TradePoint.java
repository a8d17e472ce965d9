/*
 * Edits a trade point address held in a grid and saves it. Cells are editable only when the form
 * is not read-only and the column is not IsClosed. The save handler takes the current grid row as
 * the form key and runs the required-field checks. If the checks pass, it refreshes and commits
 * the ClientAddress.Update data item and returns success.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;

public class TradePoint extends MnBaseForm implements OnGridGetCellEditableListener {
	private Grid dataGrid;
	
	@Override
	public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid)findViewById(R.id.grid);
		dataGrid.setOnGridGetCellEditableListener(this);		
	}
	
	@Override
	public boolean onGridGetCellEditable(IGridCell cell) {
		return !isReadonly() && !cell.getMappingName().equalsIgnoreCase("IsClosed");
	}

	public void onTradePointSave(FormElement element) throws Exception {
		DataItem dataItem = this.getFormElementItem(dataGrid);
		DataKey key = dataItem.getRowAsKey();
		// The current grid row becomes the form key before the required-field checks and the
		// update run.
		formContext.setKey(key);
		// A new address additionally requires region, trade type and legal name
		if (checkIsFieldNull("ClientAddressName", "ClientAddressNameRequired") && (!isNewAddress()
				|| checkIsFieldNull("RegionTreeId", "RegionRequired")
				&& checkIsFieldNull("TradeTypeTreeId", "TradeTypeRequired")
				&& checkIsFieldNull("LegalName", "LegalNameRequired"))) {
			// Because && binds tighter than ||, an existing address needs only ClientAddressName
			// to pass. A new address needs all four fields to pass.
			DataItem di = formContext.getDataItem("ClientAddress.Update");
			// The update item is refreshed first and then committed, and success is returned only
			// after the commit.
			di.refresh();			
			di.commit();
			returnSuccess();
		}		
	}

	private boolean isNewAddress() {
		DataItem dataItem = this.getFormElementItem(dataGrid);
		if (dataItem != null && dataItem.getRowsCount() != 0) {
			// Added is read from row 0, not from the current row, and a value of 1 marks the
			// address as new. A grid with no rows counts as an existing address.
			if (((Integer)dataItem.getField("Added", 0)).intValue() == 1)
				return true;
		}
		return false;
	}
	
	private boolean isReadonly() { 
		// A missing FormReadOnly counts as read-only. Otherwise only a value equal to Integer 1
		// does, so a String "1" or a Long 1 leaves the form editable.
		return formContext.get("FormReadOnly") == null || formContext.get("FormReadOnly").equals(1);
	}
}
