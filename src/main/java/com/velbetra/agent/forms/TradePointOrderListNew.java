/*
 * Offers the same order actions as the grid-based order list, on a custom grid, plus online
 * dispatch of the current order. onOnSyncDispatchOrder checks that the row is not read-only, marks
 * it through PPCOrder.SetOnSyncStatus, and hands it to the application's online order manager with
 * this form as the listener. The manager reports back through the success, error or cancel
 * callback, and each of these refreshes the grid first. After an error, the user can resend the
 * order or refresh the online orders widget instead.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

public class TradePointOrderListNew extends MnBaseForm implements OnlineOrdersDataService.IOnOrderUploadListener {
	private CustomGrid dataGrid;
	private TextView comment;
	
	public TradePointOrderListNew() {
		layoutId = R.layout.generic_form_customgrid;
	}
	
	@Override
	public void onResolveView() {
		dataGrid = (CustomGrid)findViewById(R.id.grid);
		comment = (TextView)findViewById(R.id.comment);
		CmnUtil.assignAddressLabel(this, comment);
		dataGrid.setRowLayout(R.layout.order_list_item, 35);
		// The current row is drawn with its own selected layout.
		dataGrid.setSelectedRowLayout(R.layout.order_list_item_selected);
	}
	
	public void onOrderCreate(FormElement element) throws MAException
	{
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
	
	public void onOnSyncDispatchOrder(FormElement element) {
		// Returns silently when the grid, its data item or the OrderNumber column is missing.
		if (dataGrid == null || dataGrid.getDataItem() == null || !dataGrid.getDataItem().isColumnExist("OrderNumber"))
				return;
		// Only the text "1" counts as read-only; such an order gets a message and is not
		// dispatched.
		Object objReadonly = dataGrid.getDataItem().getDataRow().getByName("IsReadOnly");
		if (objReadonly != null && objReadonly.toString().equals("1")) {
				CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_errorSendOrderIsReadOnly"));
				return;
		}
		// objReadonly is reused to hold the order number; an empty number ends the method with no
		// message.
		objReadonly = dataGrid.getDataItem().getDataRow().getByName("OrderNumber");
		if (!CmnUtil.IsNullOrEmpty(objReadonly)) {
			// The status update gets a separate context holding only the order number and status
			// "1", passed explicitly instead of the form context.
			MADataContext orderDataContext = new MADataContext();
			orderDataContext.set("OrderNumber", objReadonly.toString());
			orderDataContext.set("OnSyncStatus", "1");
			
			DataItem di = formContext.getDataItem("PPCOrder.SetOnSyncStatus");
			if (di != null) {
				try {
					di.refreshNonQuery(orderDataContext);
				} catch (Exception e) {
					CmnUtil.showAlertMessage(this, e.getMessage());
					LogHelper.ExceptionWrite(e);
					// A failed status update stops before any upload is attempted.
					return;
				}


				// With no online order manager, the status is set but nothing is uploaded.
				if (VelbetraApplication.getOnlineOrderManager() != null) {
					MADataContext dictionaryData = new MADataContext();
					dictionaryData.setKey(dataGrid.getDataItem().getRowAsKey());
					boolean isReadOnly = false;
					// isReadOnly stays false when the column is absent.
					if (dataGrid.getDataItem().isColumnExist("IsReadOnly"))
						isReadOnly = "1".equals(dataGrid.getDataItem().getField("IsReadOnly"));
					VelbetraApplication.getOnlineOrderManager()
							.uploadOrdersAfterCheck(this, dictionaryData, this, isReadOnly, true, true);
				}
			}
		}		
	}

	@Override
	public void onOrderUploadSuccess() {
		try {
			// A refresh failure is reported, but the success message is still shown afterwards.
			dataGrid.refresh();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.getMessage());
			LogHelper.ExceptionWrite(e);
		}
		CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_dispatchSuccessMessage"));
		
	}

	@Override
	public void onOrderUploadError(String errorMessage) {
		try {
			dataGrid.refresh();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.getMessage());
			LogHelper.ExceptionWrite(e);
		}
		// The error text is inserted into the localized template. Choosing send retries the
		// upload, and choosing cancel refreshes the online orders widget.
		CmnUtil.showQuestionDialog(
				this,
				String.format(MnGlobals.str("dbr_OnlineOrders_dispatchErrorMessage"), errorMessage),
				MnGlobals.str("send"), MnGlobals.str("cancel"),
				new CmnUtil.DialogCallback() {
					@Override
					public void onDialogSelect(boolean isSuccess) {
						if (!isSuccess) {
							try {
								OnlineOrderManager.updateOnlineOrdersWidget(TradePointOrderListNew.this);
							} catch (Exception e) {
								CmnUtil.showAlertMessage(TradePointOrderListNew.this, e.getMessage());
								LogHelper.ExceptionWrite(e);
							}
						} else if (!CmnUtil.IsNullOrEmpty(formContext.get("OrderNumber"))){
							// The retry reads OrderNumber from the form context, not from the
							// dispatch context above. When the form context has no OrderNumber,
							// neither action runs.
							VelbetraApplication.getOnlineOrderManager().startUploadOrderAfterCheck(
									TradePointOrderListNew.this,
									formContext.get("OrderNumber").toString(),
									TradePointOrderListNew.this,
									true);
						}
					}
				});
	}

	@Override
	public void onCancelUploadOrder() {
		try {
			// A cancelled upload only refreshes the grid; no message is shown.
			dataGrid.refresh();
		} catch (Exception e) {
			CmnUtil.showAlertMessage(this, e.getMessage());
			LogHelper.ExceptionWrite(e);
		}
	}
}
