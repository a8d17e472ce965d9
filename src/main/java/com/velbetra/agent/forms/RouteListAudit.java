package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.os.Bundle;

import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeginCellEditListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.Date;

import SyncClient.LogHelper;

/**
 * Route form of the quality-audit workplace. Outlets around the map and search results come from
 * the server; an outlet missing from the local database is first loaded from the server
 * (GetOutletInfo), and adding an outlet to the route is confirmed by the server
 * (AddCRMJobScheduleLine) before the visit is added locally.
 */
public class RouteListAudit extends RouteListMapBase implements OnGridBeginCellEditListener {

	public RouteListAudit() {
		super();
	}

	@Override
	protected void onCreated() {
		super.onCreated();
		if (linesGrid != null)
			linesGrid.setOnGridBeginCellEditListener(this);
	}

	/**
	 * A tapped route line is handed to the audit visit card (ScheduleAudit) as its AuditDataRow.
	 */
	@Override
	public boolean onGridBeginCellEdit(BaseCellEditor cellEditor) {
		formContext.set(ScheduleAudit.STR_AUDIT_DATA_ROW_IN_CONTEXT, cellEditor.getParentGrid().getDataItem().getRowAsKey());
		return true;
	}

	/**
	 * A missing outlet is requested from the server; the reply stores it locally and then either
	 * opens its details or adds it to the route, as the outlet controller recorded.
	 */
	@Override
	public boolean isOutletExists(String clientAddressId) {
		if (super.isOutletExists(clientAddressId))
			return true;

		if (!CmnUtil.IsNullOrEmpty(clientAddressId) && _outletController != null) {
			showProgressDialog(formManager.str("dbr_addLoad_saveInfo"));
			_outletController.addOutletInQueryChecker(clientAddressId);
			_outletController.getOutletOnMapDataService().getMoreInfoForOutlet(clientAddressId,
					(Date) formContext.get("PlanDate"),
					formContext.get("PersonId") == null ? null : formContext.get("PersonId").toString(),
					_outletController);
		}
		return false;
	}

	/**
	 * Asks the server to add the visit; the reply reaches the outlet controller, which then calls
	 * addOutletInJobSchedule. Returns true while the request is pending.
	 */
	@Override
	public boolean addOutlet(String uniqueId, Bundle bundle) {
		DataKey key = getDataKeyFromBundle(bundle, uniqueId);
		Object clientAddressId = key.getValue("ClientAddressId");
		if (CmnUtil.IsNullOrEmpty(clientAddressId) || _outletController == null)
			return false;

		showProgressDialog(MnGlobals.str("dbr_Audit_pdSaveDataMessage"));
		_outletController.getOutletOnMapDataService().addCRMJobScheduleLine(clientAddressId.toString(),
				(Date) key.getValue("PlanDate"),
				key.getValue("PersonId") == null ? null : key.getValue("PersonId").toString(),
				key.getValue("CRMJobId") == null ? null : key.getValue("CRMJobId").toString(),
				_outletController);
		return true;
	}

	/**
	 * The server has added the visit: it is added to the local job schedule as well, for the
	 * form's person and plan date.
	 */
	@Override
	public boolean addOutletInJobSchedule(String uniqueId, DataKey dataKey) {
		dismissProgressDialog();
		DataKey key = dataKey != null ? dataKey : getDataKeyFromBundle(null, uniqueId);

		MADataContext localContext = new MADataContext();
		localContext.setKey(key);
		localContext.set("ClientAddressId", uniqueId);
		if (localContext.get("PlanDate") == null)
			localContext.set("PlanDate", formContext.get("PlanDate"));
		if (formContext.IsProperty("MainPersonId") && formContext.get("MainPersonId") != null)
			localContext.set("PersonId", formContext.get("MainPersonId"));
		else
			localContext.set("PersonId", formContext.get("PersonId"));

		try {
			DataItem addItem = formContext.getDataItem("CRMJobSchedule.Add2");
			addItem.refreshNonQuery(localContext);
			refreshLines();
			return true;
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
			return false;
		}
	}
}
