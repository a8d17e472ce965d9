/*
 * Schedules visits from a grid of route points. The user marks rows by setting IsSelected to "1",
 * and saving turns each marked row into one CRMJobSchedule.Add2 call. When the context's
 * ClientAddressId is "-1", it instead creates a new client address and schedules one visit to it.
 * If IsNeedJobId is "1", saving first opens ActionWindowForOutlet for a result, and
 * onActivityResult stores the returned CRMJobId and runs the same add path before closing.
 * Cancelling asks for confirmation only while some row is still marked.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.R;
import com.velbetra.agent.forms.outletsmap.ActionWindowForOutlet;

import java.util.Date;

public class ScheduleAddAudit extends RouteListAudit {

	/**
	 * Sets a compact line layout and turns off the row descriptions inherited from RouteListAudit.
	 */
	public ScheduleAddAudit() {
		linesGridLineLayoutId = R.layout.add_point_from_route_line;
		isNeedRowDescribe = false;
	}

	public void onAddSchedules(FormElement sender) {
		if (linesGrid == null) return;
		// A false result means a picker window was opened, so the form must stay open until
		// onActivityResult finishes the save.
		boolean isContinueSave = checkCRMJobIdAndAddSchedule(this, formContext, linesGrid.getDataItem());
		if(isContinueSave) {
			try {
				returnSuccess();
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
				CmnUtil.showAlertMessage(this, ex.toString());
			}
		}
	}

	public static boolean checkCRMJobIdAndAddSchedule(Activity baseActivity,
			MADataContext formContext, DataItem srcDataItem) {
		boolean isProcessComplete = true;
		// Nothing is added unless a row is marked or the form targets a new point ("-1"), yet true
		// is still returned, so the caller closes the form without saving.
		if(isAnyRowSelected(srcDataItem) || 
				(formContext.IsProperty("ClientAddressId") && formContext.get("ClientAddressId").toString().equals("-1"))	){
			if(formContext.IsProperty("IsNeedJobId") && formContext.get("IsNeedJobId").toString().equals("1")){
				Intent openFormIntent = new Intent(baseActivity, ActionWindowForOutlet.class);
				openFormIntent.putExtra("PlanDate", formContext.get("PlanDate")==null? null : CmnUtil.DateToSQLString((Date) formContext.get("PlanDate")));
				openFormIntent.putExtra("PersonId", formContext.get("PersonId")!= null? formContext.get("PersonId").toString(): null);
				openFormIntent.putExtra("ActionCode", "0");
				openFormIntent.putExtra("FormName", ScheduleAddAudit.class.getSimpleName());
				// This request code must match the one checked in onActivityResult, which resumes
				// the save.
				baseActivity.startActivityForResult(openFormIntent, 9503);
				isProcessComplete = false;
			}
			else {
				if(formContext.IsProperty("ClientAddressId") && formContext.get("ClientAddressId").toString().equals("-1"))
					addScheduleInNewPoint(baseActivity, formContext);
				else
					addSchedules(baseActivity, formContext, srcDataItem);
			}
		}
		return isProcessComplete;
	}

	public static void addSchedules(Context context, MADataContext formContext, DataItem srcDataItem) {
		String scalarErrorText = CmnUtil.EmptyString;
		// An empty grid, or one without the IsSelected column, adds nothing and shows no alert.
		if(srcDataItem == null || srcDataItem.getRowsCount() == 0 || !srcDataItem.isColumnExist("IsSelected")) return;
		DataItem dstDataItem = formContext.getDataItem("CRMJobSchedule.Add2");
		// One context is reused for every marked row, and each pass overwrites the key and every
		// field it sets.
		MADataContext nextRowContext = new MADataContext();
		for (int i = 0; i < srcDataItem.getRowsCount(); i++) {
			Object objVal = srcDataItem.getDataRow(i).getByName("IsSelected");
			if(CmnUtil.IsNullOrEmpty(objVal) || !objVal.toString().equals("1")) continue;
			nextRowContext.setKey(srcDataItem.getRowAsKey(i));
			nextRowContext.set("ClientAddressId", srcDataItem.getField("ClientAddressId", i));
			nextRowContext.set("PlanDate", formContext.get("DstPlanDate"));
			nextRowContext.set("CRMJobId", formContext.get("CRMJobId"));
			// A non-null MainPersonId takes precedence over PersonId as the visit's person.
			if(formContext.IsProperty("MainPersonId") && formContext.get("MainPersonId") != null)
				nextRowContext.set("PersonId", formContext.get("MainPersonId"));
			else
				nextRowContext.set("PersonId", formContext.get("PersonId"));
			
			// A failing row does not stop the loop, and only the last error text is kept and shown
			// once after all rows.
			try{
				dstDataItem.refreshNonQuery(nextRowContext);
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
				scalarErrorText = ex.toString();
			}
		}
		if(!CmnUtil.IsNullOrEmpty(scalarErrorText))
			CmnUtil.showAlertMessage(context, scalarErrorText);
	}
	
	public static void addScheduleInNewPoint(Context context, MADataContext fContext)
	{
		MADataContext nextRowContext = new MADataContext();
		DataItem dstDataItem = nextRowContext.getDataItem("CRMJobSchedule.AddRouteNew");
		String scalarErrorText = CmnUtil.EmptyString;
		nextRowContext.set("CRMJobId", fContext.get("CRMJobId"));
		if(fContext.IsProperty("MainPersonId") && fContext.get("MainPersonId") != null)
			nextRowContext.set("PersonId", fContext.get("MainPersonId"));
		else
			nextRowContext.set("PersonId", fContext.get("PersonId"));
		
		nextRowContext.set("PlanDate", fContext.get("DstPlanDate"));
		// The source person and source date are set to the same person and destination date as the
		// new visit.
		nextRowContext.set("SourcePersonId", nextRowContext.get("PersonId"));
		nextRowContext.set("SourcePersonPlanDate", fContext.get("DstPlanDate"));
		
		try{
			// Create the new client address first, then schedule the visit to it
			DataItem refreshAddress = nextRowContext.getDataItem("ClientAddress.GetNextKey");
			// These steps share nextRowContext and run in order, so any failure skips the
			// remaining steps and is reported once.
			nextRowContext.set("ManagerId", MnGlobals.getInstance().Pars.ClientId);
			refreshAddress.refresh();				
			refreshAddress.scalarToContext();
			
			DataItem addAddressItem = fContext.getDataItem("ClientAddress.Add");
			addAddressItem.refresh(nextRowContext);
			
			dstDataItem.refreshNonQuery(nextRowContext);
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			scalarErrorText = ex.toString();
		}
		if(!CmnUtil.IsNullOrEmpty(scalarErrorText))
			CmnUtil.showAlertMessage(context, scalarErrorText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with null data, or with any other request code, is passed to the base class.
		if(requestCode == 9503 && data != null) {
			// Without a CRMJobId extra the form stays open and nothing is saved.
			if(data.getExtras().containsKey("CRMJobId")){
				formContext.set("CRMJobId", data.getExtras().get("CRMJobId").toString());
				if(formContext.IsProperty("ClientAddressId") && formContext.get("ClientAddressId").toString().equals("-1"))
					addScheduleInNewPoint(this, formContext);
				else
					addSchedules(this, formContext, linesGrid.getDataItem());
				// The add methods only alert their errors, so the form returns success after they
				// run.
				try {
					returnSuccess();
				} catch (Exception ex) {
					LogHelper.ExceptionWrite(ex);
					CmnUtil.showAlertMessage(this, ex.toString());
				}
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		returnCancel();
	}

	public void onCancelOperation(FormElement sender) {
		returnCancel();
	}
	
	@Override
	public void returnCancel() {
		// Marked rows mean unsaved work, so the user must confirm, and a negative answer keeps the
		// form open.
		if(isAnyRowSelected(linesGrid.getDataItem())){
			CmnUtil.showQuestionDialog(this, MnGlobals.str("dbr_cancelAddingVisits"), new CmnUtil.DialogCallback() {					
				@Override
				public void onDialogSelect(boolean positive) {
					if(positive)
						doReturnCancel();
				}
			});
		}
		else
			doReturnCancel();
	}
	
	/**
	 * Returns true at the first row whose IsSelected is "1", and false for a null item or a
	 * missing column.
	 */
	private static boolean isAnyRowSelected(DataItem rDataItem){
		boolean rVal = false;
		if(rDataItem == null || !rDataItem.isColumnExist("IsSelected"))
			return rVal;
		for (int i = 0; i < rDataItem.getRowsCount(); i++) {
			Object objVal = rDataItem.getDataRow(i).getByName("IsSelected");
			if(!CmnUtil.IsNullOrEmpty(objVal) 
					&& objVal.toString().equals("1")){
				rVal = true;
				break;
			}
		}
		return rVal;
	}
	
}
