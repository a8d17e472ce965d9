/*
 * Edits an order's problem rows in the grid and writes each change to the database as soon as it
 * is applied. Before an edit starts, onGridBeginCellEdit decides whether it may go ahead. After
 * the edit, SaveValue deletes, updates or adds the problem for the current row. It then runs
 * UpdateOrder until one call changes rows, and commits the grid row.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;

public class EquipOrderProblem extends MnBaseForm implements OnGridCellAfterApplyEditListener, OnGridBeginCellEditListener {
	private Grid dataGrid;
	/**
	 * Set by the first UpdateOrder that changes rows, so later saves skip that call.
	 */
	private boolean equipOrderUpdated;
	@Override
	public void onResolveView() {
		super.onResolveView();
		dataGrid = (Grid)findViewById(R.id.grid);
		dataGrid.setOnGridCellAfterApplyEditListener(this);
		dataGrid.setOnGridBeginCellEditListener(this);
    }
    
	@Override
	public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
		try {
			SaveValue();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}	

	private void SaveValue() throws Exception{
		DataKey currentRowKey = dataGrid.dataItem.getRowAsKey();
		// An IsExists of 1 keeps or writes the problem; any other value deletes it.
		Boolean isExists = ((Integer)currentRowKey.getValue("IsExists") == 1);
		
		MADataContext localContext = new MADataContext();
		currentRowKey.set(formContext, false);
		localContext.setKey(currentRowKey);
		
		
		// Starts at 1 so that a delete, whose row count is ignored, counts as success.
		int rowsAffected = 1;
		DataItem deleteItem = localContext.getDataItem("CRMEquipOrderProblem.Delete");
		DataItem updateItem = localContext.getDataItem("CRMEquipOrderProblem.Update");
		DataItem addItem = localContext.getDataItem("CRMEquipOrderProblem.Add");
		DataItem updateOrderItem = localContext.getDataItem("CRMEquipOrderProblem.UpdateOrder");
		
		if (!isExists)
			deleteItem.refreshNonQuery();
		else {
			// Update comes first, and Add runs only when Update matched no row.
			rowsAffected = updateItem.refreshNonQuery();
			if(rowsAffected == 0)
				rowsAffected = addItem.refreshNonQuery();
		}
		
		if(rowsAffected == 0)
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_ProblemDBWriteError"));
		else{
			if(!equipOrderUpdated && updateOrderItem.refreshNonQuery() > 0)
				equipOrderUpdated = true;
			
			dataGrid.dataItem.commit();
		}
	}
	
	
	private boolean isExistsProblemsForOrder(int needRowsCount) throws Exception{
		formContext.set("Cnt", needRowsCount);
		DataItem checkProblem = formContext.getDataItem("CRMEquipOrder.CheckProblem");
		checkProblem.refresh();
		return (checkProblem.getRowsCount() == 0) ? false : ((Integer)checkProblem.getField("IsExists") != 0);		
	}
	
	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor editor){
		boolean result;
		// Comment is editable only on rows with IsExists 1. Starting an edit of a set IsExists is
		// allowed only while CheckProblem with Cnt 1 reports problems, and it is also allowed when
		// that check throws. Every other column is editable.
		boolean isExists = (((Integer)dataGrid.dataItem.getField("IsExists")) == 1);
		if(editor.getMappingName().equalsIgnoreCase("Comment"))
			result = isExists;
		else {
			if(editor.getMappingName().equalsIgnoreCase("IsExists") && isExists){	
				try {
						if(!isExistsProblemsForOrder(1)){
							CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_NeedsProblems"));
							result = false;
						}
						else
							result = true;
				}catch (Exception e) {
					CmnUtil.showAlertMessage(this, e.toString());
					LogHelper.ExceptionWrite(e);
					result = true;
				}
			} else
				result = true;
		}
		return result;	
	}
}
