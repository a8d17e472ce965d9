/*
 * Schedules each selected point on the destination plan date under the main person through
 * CRMJobSchedule.AddRouteNew. onRouteSave validates, copies TargetRouteDate into RouteDate, saves,
 * writes target dates back and closes with success.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class ScheduleAddSV extends RouteAddSVBase {

	public void onRouteSave(FormElement sender) throws Exception {
		MADataContext ctx = getEditedContext();
		if(isDataValid(ctx)) {			
			ctx.set("RouteDate", ctx.get("TargetRouteDate"));
			saveSchedule(ctx);
			placeTargetDatesToContext(ctx);
			returnSuccess();
		}
	}

	@Override
	protected boolean isDataValid(MADataContext ctx) {
		boolean dataValid = true;
		// The base checks run only once DestinationPlanDate is set.
		if (ctx.get("DestinationPlanDate") == null) {
			CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedDestinationPlanDate"));
			dataValid = false;
		} else
			dataValid = super.isDataValid(ctx);
		return dataValid;
	}
	
	private void saveSchedule(MADataContext ctx) throws Exception {
		// SourcePersonId must capture PersonId before the next line replaces it with MainPersonId.
		ctx.set("SourcePersonId", ctx.get("PersonId"));
		ctx.set("PersonId", ctx.get("MainPersonId"));
		
		// For the main person, the source date is the destination date, and otherwise it is the
		// original PlanDate, read before PlanDate is overwritten.
		if (isMainPerson(ctx))
			ctx.set("SourcePersonPlanDate", ctx.get("DestinationPlanDate"));
		else
			ctx.set("SourcePersonPlanDate", ctx.get("PlanDate"));
		
		ctx.set("PlanDate", ctx.get("DestinationPlanDate"));

		DataItem addRouteNewItem = ctx.getDataItem("CRMJobSchedule.AddRouteNew");

		for (String selected : selectedPoints) {
			ctx.set("ClientAddressId", selected);
			// "-1" marks a point that does not exist yet and must be created first
			if (selected.equals("-1"))
				saveNewAddress(ctx);
			// ClientAddressId is set in the shared context on each pass, so the refresh takes no
			// arguments.
			addRouteNewItem.refreshNonQuery();
		}
	}
}
