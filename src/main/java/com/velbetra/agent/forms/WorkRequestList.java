/*
 * After each cell edit in the grid, saves the current row as a work report line. Depending on
 * IsPerformed and whether the row already has a ClientAddressId, it runs WorkReportLine Delete,
 * Add or Update and then commits the grid row.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;

public class WorkRequestList extends MnBaseForm implements OnGridCellAfterApplyEditListener {

	/* ********************
	* Системные процедуры *
	**********************/
	private Grid dataGrid;

	/** При создании **/
	@Override public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid) findViewById(R.id.grid);

		dataGrid.setOnGridCellAfterApplyEditListener(this);
	}

	@Override public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		try {
			SaveValue();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	private void SaveValue() throws Exception {
		DataKey currentRowKey = dataGrid.dataItem.getRowAsKey();
		// IsPerformed must be an Integer; a null value fails on unboxing, which
		// onGridCellAfterApplyEdit catches and alerts.
		Boolean isChecked = ((Integer)currentRowKey.getValue("IsPerformed") == 1);
		Boolean isNew = (currentRowKey.getValue("ClientAddressId") == null && isChecked);
		// Delete wins when IsPerformed is 0, and Add runs only for 1 with no ClientAddressId;
		// anything else, such as 1 with an id already set, runs Update.
		Boolean delete = ((Integer)currentRowKey.getValue("IsPerformed") == 0);

		// The commands take their parameters from a fresh context holding the row key and Status
		// 1.
		MADataContext localContext = new MADataContext();
		currentRowKey.set(formContext,false);
		localContext.setKey(currentRowKey);
		localContext.set("Status",1);

		DataItem addLine = localContext.getDataItem("WorkReportLine.Add");
		DataItem deleteLine = localContext.getDataItem("WorkReportLine.Delete");
		DataItem updateLine = localContext.getDataItem("WorkReportLine.Update");
		if(delete) {
			deleteLine.refreshNonQuery();
			dataGrid.dataItem.setField("ClientAddressId",null);
		} else if(isNew) {
			addLine.refreshNonQuery();
			// Storing the address id makes the next save of this row take Update, and clearing it
			// on delete sends a later check back to Add.
			dataGrid.dataItem.setField("ClientAddressId",formContext.get("ClientAddressId"));
		} else {
			updateLine.refreshNonQuery();
		}
		dataGrid.dataItem.commit();
	}
}
