/*
 * Lists a trade point's orders in a grid under the address label and routes the menu actions.
 * Creating an order goes through OrderCreator with no preset key. Printing produces the Invoice or
 * Nakl report through the context-menu report helper. Deleting builds an OrderRemover from the
 * form manager and the grid.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MAException;

public class TradePointOrderList extends MnBaseForm {
	private Grid dataGrid;
	private TextView comment;
	
	public TradePointOrderList() {
		
	}
	
	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
		comment = (TextView)findViewById(R.id.comment);
		// The comment view shows the address label for this trade point.
		CmnUtil.assignAddressLabel(this, comment);
	}
	
	public void onOrderCreate(FormElement element) throws MAException
	{
		// No row key is passed, unlike the order creation in the trade point list.
		OrderCreator orderCreator = new OrderCreator(this, element, null, false);
		orderCreator.createOrder();
	}
	
	public void onPrintInvoice(FormElement element) throws Exception {
		createContextMenuReport("Invoice", element);
	}
	
	public void onPrintNakl(FormElement element) throws Exception {
		createContextMenuReport("Nakl", element);
	}
	
	public void onDeleteOrder(FormElement element) throws Exception {
		OrderRemover orderRemover = OrderRemover.createRemover(this, formManager, dataGrid);
		orderRemover.removeOrder();
	}
}
