/*
 * Lets the user link an equipment row to the work report. Selecting a row already marked Linked
 * "1" only shows a message; any other row asks for confirmation. It then adds the row with
 * QuantityReal set from Quantity and returns success.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class EquipmentMatching extends MnBaseForm {

	//
	// Ресурсы формы
	//
	
	private Grid dataGrid;
	
	//
	// Переопределяемые методы
	// 

	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
	}
	
	//
	// Обработчики событий
	// 
	
	public void onEquipmentSelect(FormElement sender) throws Exception {
		if (dataGrid.dataItem.getField("Linked").toString().equals("1"))
			CmnUtil.showAlertMessage(this, formManager.str("dbr_EqMatch_EquipmentAlreadyMatched"));
		else 
			CmnUtil.showAlertDialog(this, formManager.str("dbr_EqMatch_SetMatchQuestion"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean success) {
					if (success)
						setEquipmentMatch();
				}
			});
	}
	
	private void setEquipmentMatch() {
		MADataContext fields = new MADataContext();
		fields.setKey(dataGrid.dataItem.getRowAsKey());
		fields.set("QuantityReal", fields.get("Quantity"));

		try {
			// returnSuccess runs only if the add does not throw; on failure the form stays open
			// with the error shown.
			formContext.getDataItem("WorkReportEquip.Add").refreshNonQuery(fields);
			returnSuccess();
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}
}
