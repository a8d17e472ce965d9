/*
 * Lets the user pick a ware from a grid. Two PPCWare fill items run when the view resolves. A row
 * click stores that row's key in formContext and returns success. The WareName cell is editable
 * only when the form was opened with ForAddOrderWare set.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;

public class WareList extends MnBaseForm implements OnGridGetCellEditableListener {

	private Grid dataGrid;

	/* ********************
	* Системные процедуры *
	**********************/

	/**
	 * Получаем ссылку на элемент формы
	 */
	@Override public void onResolveView() {
		dataGrid = (Grid) findViewById(R.id.grid);
		try {
			// The fill items run in order; if the first throws, the second is skipped and the
			// error is alerted and logged.
			formContext.getDataItem("PPCWare.Fill1").refreshNonQuery();
			formContext.getDataItem("PPCWare.Fill2").refreshNonQuery();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}

	/**
	 * Событие возникает при клике на строке грида.
	 */
	public void onWareClick(FormElement element) throws Exception {
		FormElement formElement = formManager.getElementByName("dataGrid");
		DataItem gridItem = formElement.getDataItem();
		DataKey key = gridItem.getRowAsKey();
		formContext.setKey(key);
		returnSuccess();
	}

	private boolean isForAddOrderWare() {
		Object val = formContext.get("ForAddOrderWare");
		// Only the text "1", in any letter case, counts as set, and a missing value gives false.
		return (val != null && val.toString().equalsIgnoreCase("1"));
	}

	@Override public boolean onGridGetCellEditable(IGridCell cell) {
		if (cell.getMappingName().equalsIgnoreCase("WareName")) {
			return isForAddOrderWare();
		}
		return true;
	}
}
