/*
 * Sends locally stored orders, their lines and their options to the server in one PlacePPCOrder
 * command, then applies the SQL the server sends back. Both public methods go through
 * performOrdersUpload, one with a single order number and one with none. The listener hears
 * success after the reply's queries have run, or an error message when the send or the queries
 * fail.
 */
package com.velbetra.agent.forms.dataServices;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.OnSyncStringParam;
import BradeRio.onSyncCommands.params.OnSyncTableParam;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

public class OnlineOrdersDataService extends BaseDataService{

	private IOnOrderUploadListener _onOrderUploadListener;
	
	/**
	 * onOrderUploadSuccess and onOrderUploadError are called from the reply handler in
	 * performOrdersUpload.
	 */
	public interface IOnOrderUploadListener {
		void onOrderUploadSuccess();

		void onOrderUploadError(String error);

		void onCancelUploadOrder();
	}
	
	public OnlineOrdersDataService(OnSyncDirectConnector onSyncDirectConnector, IOnOrderUploadListener listener) {
		super(onSyncDirectConnector);
        _onOrderUploadListener = listener;
	}
	
    /**
     * Passes a null OrderNumber into the query context, so the PPCOrder.OnSyncListOrder query
     * decides which orders match.
     */
    public void uploadAllOrders() throws Exception {
        performOrdersUpload(null);
    }

    public void uploadOrder(String OrderNumber) throws Exception {
        performOrdersUpload(OrderNumber);
    }

    /**
     * Returns silently, with no listener call, when the connector, the application or its storage
     * is missing.
     */
    private void performOrdersUpload(String OrderNumber) throws Exception
    {
    	if (connector == null || VelbetraApplication.Current() == null || VelbetraApplication.Current().getStorage() == null)
    		return;

        MADataContext ctx = new MADataContext();
        ctx.set("OrderNumber", OrderNumber);

        DataItem diPPCOrder = ctx.getDataItem("PPCOrder.OnSyncListOrder");
        diPPCOrder.refresh();


        // Nothing to upload
        if (diPPCOrder.getRowsCount() == 0)
        {
            // The listener is not called here either, so callers hear nothing when no order
            // matches.
            return;
        }

        // Lines and options are read with the same context, so they receive the same OrderNumber.
        DataItem diPPCOrderLine = ctx.getDataItem("PPCOrder.OnSyncListOrderLine");
        diPPCOrderLine.refresh();

        DataItem diPPCOrderOption = ctx.getDataItem("PPCOrder.OnSyncListOrderOption");
        diPPCOrderOption.refresh();

        // Example: orders A1 and B2 give "A1;B2;", with a trailing separator. A failure while
        // reading numbers keeps the list built so far.
        String OrdNumList = "";

        try {
            for (int i = 0; i < diPPCOrder.getRowsCount(); i++) {
                OrdNumList += diPPCOrder.getField("OrderNumber", i).toString();
                OrdNumList += ";";
            }
        } catch (Exception e) {}

        OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand("PlacePPCOrder");
        cmd.addParameter(new OnSyncStringParam("OrdNum", OrdNumList));
        cmd.addParameter(new OnSyncTableParam("PPCOrder", diPPCOrder));
        cmd.addParameter(new OnSyncTableParam("PPCOrderLine", diPPCOrderLine));
        cmd.addParameter(new OnSyncTableParam("PPCOrderOption", diPPCOrderOption));
        cmd.addParameter(new OnSyncStringParam("PersonId", OnSyncCommandCreator.getPersonId()));

        connector.ExecOnlineCommand(cmd, new OnSyncDirectConnector.OnSyncClientDirect() {

            @Override
            public void commandReceived(OnSyncCommand onSyncCommand) {
                try {
                    // Success is reported only after every returned query has run.
                    processPatch(onSyncCommand);
                    if (_onOrderUploadListener != null)
                        _onOrderUploadListener.onOrderUploadSuccess();
                } catch (Exception fileEx) {
                    processPatchError(fileEx);
                }
            }

            private void processPatchError(Exception fileEx) {
                if (_onOrderUploadListener != null)
                    _onOrderUploadListener.onOrderUploadError(fileEx.getMessage());

                LogHelper.ExceptionWrite(fileEx);
            }

            @Override
            public void commandError(Object o, Exception e) {
                if (_onOrderUploadListener != null)
                    _onOrderUploadListener.onOrderUploadError(e.getMessage());

                LogHelper.ExceptionWrite(e);
            }

            @Override
            public void progressMax(Long aLong) {
            }

            @Override
            public void progressCurrent(Long aLong) {
            }
        }, false);
    }

    /**
     * Runs the Query column of every row in every table parameter of the reply as SQL, inside one
     * transaction; tables without that column are skipped. If any query throws, TransactionSuccess
     * is skipped, EndTransaction still runs and the exception reaches the caller.
     */
    private void processPatch(OnSyncCommand onSyncCommand) throws Exception{
        try {
            SqlHelper.BeginTransaction();

            for (IOnSyncParam param : onSyncCommand.getParamsList()) {
                if (param.getObjectValue() instanceof DataTable) {
                    DataTable dt = (DataTable) param.getObjectValue();
                    int queryIdx = dt.Columns().getColumnIndex("Query");
                    if (queryIdx >= 0) {
                        for (DataRow row : dt.Rows()) {
                            String query = (String) row.getByName("Query");
                            SqlHelper.ExecuteNonQuery(query, false);
                        }
                    }
                }
            }
            SqlHelper.TransactionSuccess();
        } finally {
            SqlHelper.EndTransaction();
        }

    }

}
