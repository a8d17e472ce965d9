/*
 * Deletes the order in the grid's current row in two steps. Step 0 stops on an empty grid, refuses
 * a row whose IsReadOnly is "1" (compared ignoring case), and asks a question. A yes calls step 1,
 * which keys a fresh context with the current row and runs the D then U delete items. It then
 * refreshes the form and the online orders widget. Any exception is only logged, so a failure in D
 * skips U, the refresh and the widget update.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;

public class OrderRemover {

	private Context context;
	private FormManager formManager;
	private IMnGrid dataGrid;

	public OrderRemover(Context context, FormManager formManager,
			IMnGrid dataGrid) {
		this.context = context;
		this.formManager = formManager;
		this.dataGrid = dataGrid;
	}

	public static OrderRemover createRemover(Context context,
			FormManager formManager, IMnGrid dataGrid) {
		return new OrderRemover(context, formManager, dataGrid);
	}

	public void removeOrder() {
		removeOrder(0);
	}

	/**
	 * Step 1 runs only from the dialog callback, so the row deleted is the one current when the
	 * user answers.
	 */
	private void removeOrder(int step) {
		if (step == 0) {
			if (dataGrid.getRowsCount() == 0)
				return;
			if ((dataGrid.getDataItem().getField(
					"IsReadOnly") != null)
					&& (dataGrid.getDataItem().getField(
							"IsReadOnly").toString().equalsIgnoreCase("1"))) {
				CmnUtil.showAlertMessage(context,
						formManager.str("dbr_Order_ReadOnlyDeleteError"));
				return;
			}
			CmnUtil.showQuestionDialog(context, formManager
					.str("dbr_Order_DeleteQuestion"),
					new CmnUtil.DialogCallback() {
						@Override
						public void onDialogSelect(boolean isSuccess) {
							if (isSuccess)
								removeOrder(1);
						}
					});

		} else {
			DataItem diDeleteD = formManager.getContext().getDataItem("PPCOrder.Delete.D");
			DataItem diDeleteU = formManager.getContext().getDataItem("PPCOrder.Delete.U");
			MADataContext ctx = new MADataContext();
			ctx.setKey(dataGrid.getDataItem().getRowAsKey());
			try {
				diDeleteD.refreshNonQuery(ctx);
				diDeleteU.refreshNonQuery(ctx);
				formManager.refresh();
				OnlineOrderManager.updateOnlineOrdersWidget(context);
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
		}
	}

}
