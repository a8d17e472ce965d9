/*
 * Lets the user mark trade points in a custom grid and add audit visits for them. Tapping a row
 * toggles its IsSelected flag. The add handler asks ScheduleAddAudit to check the CRM job and add
 * schedules. When a result for request 9503 arrives with a CRMJobId, that id is stored and
 * schedules are added, either for a new point or from the grid. Cancelling while any row is
 * selected asks for confirmation first.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;

public class TradePointListAudit extends MnBaseForm {
	private CustomGrid grid;
	private ActionBar actionBar;


	public TradePointListAudit() {
		layoutId = R.layout.trade_point_list_audit;
	}

	@Override
	public void onResolveView() {
		grid = (CustomGrid) findViewById(R.id.grid);

		grid.setRowLayout(R.layout.trade_point_list_audit_line, 35);

		actionBar = getSupportActionBar();
		actionBar.show();
		// The title comes from RouteDataTitle and is empty when that value is absent.
		actionBar.setTitle(
				formContext.get("RouteDataTitle") == null ? CmnUtil.EmptyString : formContext.get("RouteDataTitle").toString());
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
		actionBar.setDisplayShowHomeEnabled(false);
	}

	public void onAddSchedules(FormElement element) {
		// Success is returned only when the helper reports true; a false result, or a missing
		// grid, leaves the form open.
		if (grid != null && ScheduleAddAudit.checkCRMJobIdAndAddSchedule(this, formContext, grid.getDataItem())) {
			try {
				returnSuccess();
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
				CmnUtil.showAlertMessage(this, e.toString());
			}
		}
	}

	public void onCancelOperation(FormElement element) {
		returnCancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9503: result of the CRM job selection
		if (requestCode == 9503 && data != null) {
			// Without CRMJobId in the extras, nothing is added and the form stays open.
			if (data.getExtras().containsKey("CRMJobId")) {
				formContext.set("CRMJobId", data.getExtras().get("CRMJobId").toString());
				// A ClientAddressId of "-1" sends the request to addScheduleInNewPoint; any other
				// id adds schedules from the grid's data item.
				if (formContext.IsProperty("ClientAddressId") && formContext.get("ClientAddressId").toString().equals("-1"))
					ScheduleAddAudit.addScheduleInNewPoint(this, formContext);
				else
					ScheduleAddAudit.addSchedules(this, formContext, grid.getDataItem());
				try {
					returnSuccess();
				} catch (Exception e) {
					LogHelper.ExceptionWrite(e);
					CmnUtil.showAlertMessage(this, e.toString());
				}
			}
		} else {
			// Other request codes, and a 9503 result with no data, go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void returnCancel() {
		// With a selection, doReturnCancel runs only if the user confirms the question. With no
		// selection it runs at once.
		if (isAnyRowSelected()) {
			CmnUtil.showQuestionDialog(this, MnGlobals.str("dbr_cancelAddingVisits"), new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean selectedOption) {
					if (selectedOption) {
						TradePointListAudit.this.doReturnCancel();
					}
				}
			});
		} else {
			doReturnCancel();
		}
	}

	private boolean isAnyRowSelected() {
		boolean isAnyRowSelected = false;
		DataItem di = grid.getDataItem();
		if (di != null && di.isColumnExist("IsSelected")) {
			// Stops at the first row whose IsSelected text is "1". For example, values null, "0",
			// "1" stop at the third row. A missing column gives false.
			for (int rowIndex = 0; rowIndex < di.getRowsCount(); rowIndex ++) {
				Object value = di.getDataRow(rowIndex).getByName("IsSelected");
				if (!CmnUtil.IsNullOrEmpty(value) && value.toString().equals("1")) {
					isAnyRowSelected = true;
					break;
				}
			}
		}
		return isAnyRowSelected;
	}

	public void onSelectSchedule(FormElement el) {
		DataItem di = grid.getDataItem();
		// Toggles the current row: a value whose text is "1" becomes 0, and anything else,
		// including empty, becomes 1. refreshView then redraws the grid.
		Object value = di.getField("IsSelected");
		if (!CmnUtil.IsNullOrEmpty(value) && value.toString().equals("1")) {
			di.setField("IsSelected", 0);
		} else {
			di.setField("IsSelected", 1);
		}

		grid.refreshView(false);
	}
}
