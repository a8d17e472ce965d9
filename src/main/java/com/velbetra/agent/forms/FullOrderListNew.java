/*
 * Lists orders in a custom grid and lets the user print, delete or dispatch the selected order for
 * synchronization. Dispatch first writes a sync status for the order through a data item. It then
 * hands the order to the application's online order manager, with this form as the upload
 * listener. Each of the three listener callbacks refreshes the grid.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

public class FullOrderListNew extends MnBaseForm implements OnlineOrdersDataService.IOnOrderUploadListener {

    private CustomGrid dataGrid;

    /**
     * The layout id is set in the constructor, ahead of view resolution, so the form uses the
     * generic custom-grid layout.
     */
    public FullOrderListNew() {
        layoutId = R.layout.generic_form_customgrid;
    }

    @Override
    public void onResolveView() {
        this.dataGrid = (CustomGrid) findViewById(R.id.grid);
        this.formContext.set("WareHouseId", null);

        this.dataGrid.setRowLayout(R.layout.order_list_item, 35);
        this.dataGrid.setSelectedRowLayout(R.layout.order_list_item_selected);
    }

    public void onPrintInvoice(FormElement element) throws Exception {
        createContextMenuReport("Invoice", element);
    }

    public void onPrintNakl(FormElement element) throws Exception {
        createContextMenuReport("Nakl", element);
    }

    public void onDeleteOrder(FormElement element) throws Exception {
        OrderRemover.createRemover(this, formManager, dataGrid).removeOrder();
    }

    public void onOnSyncDispatchOrder(FormElement element) {
        // Nothing happens unless the grid has a data item with an OrderNumber column.
        if (dataGrid != null && dataGrid.getDataItem() != null && dataGrid.getDataItem().isColumnExist("OrderNumber")) {
            Object value = dataGrid.getDataItem().getDataRow().getByName("IsReadOnly");
            // An order whose IsReadOnly value is "1" is not dispatched; the user only gets an
            // alert.
            if (value != null && value.toString().equals("1")) {
                CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_errorSendOrderIsReadOnly"));
            } else {
                value = dataGrid.getDataItem().getDataRow().getByName("OrderNumber");
                // An empty or missing order number ends the handler without any message.
                if (!CmnUtil.IsNullOrEmpty(value)) {
                    MADataContext contextDataItem = new MADataContext();
                    contextDataItem.set("OrderNumber", value.toString());
                    // The order gets sync status "1" through PPCOrder.SetOnSyncStatus before any
                    // upload; if that data item is not defined, nothing further happens.
                    contextDataItem.set("OnSyncStatus", "1");
                    DataItem di = formContext.getDataItem("PPCOrder.SetOnSyncStatus");
                    if (di != null) {
                        try {
                            di.refreshNonQuery(contextDataItem);
                        } catch (Exception e) {
                            CmnUtil.showAlertMessage(this, e.getMessage());
                            LogHelper.ExceptionWrite(e);
                            return;
                        }
                        // Without an online order manager the status is still written, but no
                        // upload starts.
                        if (VelbetraApplication.getOnlineOrderManager() != null) {
                            MADataContext orderContext = new MADataContext();
                            // The manager receives the selected row's key rather than just the
                            // order number.
                            orderContext.setKey(dataGrid.getDataItem().getRowAsKey());
                            boolean isOnlineOrder = false;
                            if (dataGrid.getDataItem().isColumnExist("IsReadOnly")) {
                                // isOnlineOrder stays false unless the IsReadOnly column exists
                                // and its field equals "1".
                                isOnlineOrder = "1".equals(dataGrid.getDataItem().getField("IsReadOnly"));
                            }

                            // This form is passed both as the context and as the listener for the
                            // success, error or cancel callback.
                            VelbetraApplication.getOnlineOrderManager().uploadOrdersAfterCheck(this, orderContext, this, isOnlineOrder, true, true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onOrderUploadSuccess() {
        // A failed refresh is reported and logged, but the success message below is still shown.
        try {
            this.dataGrid.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.getMessage());
            LogHelper.ExceptionWrite(e);
        }
        CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_OnlineOrders_dispatchSuccessMessage"));
    }

    @Override
    public void onOrderUploadError(String message) {
        try {
            this.dataGrid.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.getMessage());
            LogHelper.ExceptionWrite(e);
        }
        CmnUtil.showQuestionDialog(this, String.format(MnGlobals.str("dbr_OnlineOrders_dispatchErrorMessage"), message),
                MnGlobals.str("send"), MnGlobals.str("cancel"),
                new CmnUtil.DialogCallback() {
                    @Override
                    public void onDialogSelect(boolean result) {
                        // Cancel only updates the online orders widget. Send retries with the
                        // order number taken from the form context, not from the grid row, and
                        // only when that value is set.
                        if (result == false) {
                            try {
                                OnlineOrderManager.updateOnlineOrdersWidget(FullOrderListNew.this);
                            } catch (Exception e) {
                                CmnUtil.showAlertMessage(FullOrderListNew.this, e.getMessage());
                                LogHelper.ExceptionWrite(e);
                            }
                        }else{
                            if (!CmnUtil.IsNullOrEmpty(formContext.get("OrderNumber"))) {
                                VelbetraApplication.getOnlineOrderManager().startUploadOrderAfterCheck(FullOrderListNew.this, formContext.get("OrderNumber").toString(), FullOrderListNew.this, true);
                            }
                        }

                    }
                });
    }

    @Override
    public void onCancelUploadOrder() {
        try {
            this.dataGrid.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.getMessage());
            LogHelper.ExceptionWrite(e);
        }
    }
}
