/*
 * Deletes an equipment order from a grid action link. The row is deleted only when its status is
 * Entered and its order type is enabled for the form. Delete then runs in a new context keyed by
 * that row, and the form is refreshed. Failures are shown and logged.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.Helpers.MADataContext;

public class EquipOrderList extends MnBaseForm {

	Grid dataGrid;

	public EquipOrderList() {
		super();
	}
	
	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
	}
	
	public void onDeleteEquipOrder(FormElement el) {
		FormElementActionLinkGrid feg = (FormElementActionLinkGrid)el;
		if (feg.getRowKey() != null) {
			DataKey dataKey = feg.getRowKey();
			// An exact, case-sensitive comparison; any status other than Entered blocks the
			// delete.
			if (!dataKey.getValue("CRMEquipOrderStatusId").equals("Entered")) {
				CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_StatusErrorForDelete"));
			} else {
				int equipOrderType = (Integer)dataKey.getValue("CRMEquipOrderType");
				if (!CmnUtil.isEnableEquipOrderType(formContext, equipOrderType)) {
					CmnUtil.showAlertMessage(this, formManager.str("dbr_EqOrder_TypeOnlyForView"));
				} else {
					DataItem di;
					MADataContext mdc = new MADataContext();
					// A fresh context that holds only the row key, so Delete works on that row's
					// values.
					mdc.setKey(dataKey);
					di = mdc.getDataItem("CRMEquipOrder.Delete");
					try {
						di.refreshNonQuery();
						formManager.refresh();
					} catch (Exception e) {
						CmnUtil.showAlertMessage(this, e.toString());
						LogHelper.ExceptionWrite(e);
					}
				}
			}
		}
	}
	
}
