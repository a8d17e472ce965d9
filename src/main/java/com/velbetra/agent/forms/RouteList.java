/*
 * Form listing routes and tasks, with a date filter, delete and report actions. onResolveView
 * binds views the layout may lack, leaving those fields null, and registers the form for the
 * manager's before-refresh and before-initialize hooks; the hook handler is empty. Deleting asks
 * for confirmation, runs the delete route query, clears RouteDate when a row was removed, and
 * refreshes the form. calcDefault chooses the row a combo or list box selects when no PlanDate is
 * set. The report handlers copy RouteDate into WorkDate before building a report.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.Print.ReportBuilder;

import SyncClient.LogHelper;

import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementComboBox;
import com.velbetra.agent.FormEngine.FormElementListBox;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.Date;

/**
 * Задачи и маршруты
 */
public class RouteList extends MnBaseForm implements FormManager.RefreshHandle {

    private Grid dataGrid;
    private TextView lblDateFilterCaption;
    private CustomGrid routeList;
    private View tabletDateSelector;
    private View phoneDateSelector;
    private ComboBox dateCombo;

    public RouteList() {
        layoutId = R.layout.route_list;
    }

    @Override
    public void onResolveView() {
        super.onResolveView();

        View tmpView = findViewById(R.id.date_filter);
        // Each lookup may return null when the layout lacks that view, and the field then stays
        // null.
        dateCombo = tmpView == null ? null : (ComboBox) tmpView;

        tmpView = findViewById(R.id.grid);
        dataGrid = tmpView == null ? null : (Grid) tmpView;

        tmpView = findViewById(R.id.date_filter_caption);
        lblDateFilterCaption = tmpView == null ? null : (TextView) tmpView;

        tmpView = findViewById(R.id.route_list);
        routeList = tmpView == null ? null : (CustomGrid) tmpView;

        tabletDateSelector = findViewById(R.id.tablet_date_selector);
        phoneDateSelector = findViewById(R.id.phone_date_selector);

        formManager.setBeforeRefresh(this);
        formManager.setBeforeInitialize(this);
    }

    public void onDeleteButton(FormElement formElement) throws Exception {

        CmnUtil.DialogCallback deleteCallback = new CmnUtil.DialogCallback() {

            @Override
            public void onDialogSelect(boolean aYesNo) {
                if (aYesNo) {
                    performDelete();
                }
            }
        };

        CmnUtil.showAlertDialog(this, formManager.str("dbr_Schedule_DeleteRouteQuestion"), deleteCallback);
    }

    /**
     * Errors from the delete or the refresh are only logged. RouteDate is cleared only when at
     * least one row was deleted, but the form is refreshed either way.
     */
    protected void performDelete() {
        DataItem deleteItem = formContext.getDataItem("CRMJobSchedule.DeleteRoute");

        try {
            if (deleteItem.refreshNonQuery() > 0) {
                formContext.set("RouteDate", null);
            }
            formManager.refresh();
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
        }
    }

    public void onCalcDefault(FormElement formElement) {
        calcDefault(formElement, formContext);
    }

    /**
     * Picks the row routed for today, otherwise the row with the latest plan date not after today.
     */
    protected static void calcDefault(FormElement formElement, MADataContext formContext) {
        // Runs only when no PlanDate is chosen yet and the element is a combo or list box.
        if (formContext.get("PlanDate") == null && (formElement instanceof FormElementComboBox || formElement instanceof FormElementListBox)) {
            DataItem scheduleItem = formElement.getDataItem();

            Date today = CmnUtil.getToday();
            Date currPlanDate = null;
            DataKey currKey = new DataKey();

            // A row whose RouteDate equals today wins at once. Otherwise the latest PlanDate not
            // after today is kept, and later rows win ties. For example, with today the 10th and
            // plan dates the 5th, 9th and 12th, the 12th is skipped and the 9th row is chosen.
            // Date.equals compares exact milliseconds, so RouteDate must match getToday's value
            // exactly.
            for (int i = 0; i < scheduleItem.getRowsCount(); i++) {
                Date routeDate = (Date) scheduleItem.getField("RouteDate", i);
                Date planDate = (Date) scheduleItem.getField("PlanDate", i);

                if (routeDate != null && routeDate.equals(today)) {
                    currKey = scheduleItem.getKey(i);
                    break;
                } else if (planDate != null && !planDate.after(today)) {
                    if (currPlanDate == null || !planDate.before(currPlanDate)) {
                        currKey = scheduleItem.getKey(i);
                        currPlanDate = planDate;
                    }
                }

            }
            // With no matching row the key stays a new empty DataKey, and it is still set on the
            // context.
            formContext.setKey(currKey);
        }

    }

    /**
     * The two report handlers differ only in the report name, and each uses RouteDate from the
     * context as WorkDate.
     */
    public void onRepOrder(FormElement formElement) throws Exception {
        formContext.set("WorkDate", formContext.get("RouteDate"));
        ReportBuilder rb = new ReportBuilder("DailyOrderReport", formContext, this);
        rb.createReportAndView(formManager);
    }

    public void onRepDesp(FormElement formElement) throws Exception {
        formContext.set("WorkDate", formContext.get("RouteDate"));
        ReportBuilder rb = new ReportBuilder("DailyDespReport", formContext, this);
        rb.createReportAndView(formManager);
    }

    @Override
    public void onRefreshEvent(FormElement formElement) throws Exception {
    }

}
