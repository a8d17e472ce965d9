/*
 * Lists trade points in a grid and hands the choice back through the form context. Selecting a row
 * stores that row's key as the form key before returning success. A new-address request and the
 * back button return success without setting a key. Creating an order passes the current row's key
 * to OrderCreator.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;

public class TradePointList extends MnBaseForm {
	private Grid dataGrid;
	
	public TradePointList() {
		
	}
	
	@Override
	public void onResolveView() {
		// The handlers below read the grid through the form element named dataGrid, not through
		// this field.
		dataGrid = (Grid)findViewById(R.id.grid);
	}
	
	public void onScheduleSelect(FormElement element) throws MAException
	{
		FormElement fe = this.formManager.getElementByName("dataGrid");
		DataItem dataItem = fe.getDataItem();
		DataKey key = dataItem.getRowAsKey();
		// The key is set before returnSuccess, so it is in the form context when the form returns.
		formContext.setKey(key);
		returnSuccess();
	}
	
	public void onNewAddress(FormElement element) throws MAException
	{
		returnSuccess();
	}
	
	public void onOrderCreate(FormElement element) throws MAException
	{
		FormElement fe = this.formManager.getElementByName("dataGrid");
		DataItem dataItem = fe.getDataItem();
		// The order is built from the current row's key rather than from the form key.
		OrderCreator orderCreator = new OrderCreator(this, element, dataItem.getRowAsKey(), false);		
		orderCreator.createOrder();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Back press goes through returnSuccess instead of the default handling; failures are
			// shown and logged.
			returnSuccess();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.toString());
			LogHelper.ExceptionWrite(e);
		}
	}
}
