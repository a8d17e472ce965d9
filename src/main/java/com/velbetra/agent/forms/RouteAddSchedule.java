/*
 * Adds one client address to a schedule or updates an existing entry. The view fields and three
 * query items are looked up in onResolveView, and the handlers below rely on that having run.
 * onSetDefaultCrmJobId fills CRMJobId from the default job query when the context has none.
 * onScheduleSave checks the address and job, then updates when PlanDate is set and adds otherwise,
 * creating a new client address first when the id is -1. A zero row count from either query is
 * reported as already added; any other count closes the form with success.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class RouteAddSchedule extends MnBaseForm {
    
    private TextView clientNameTitle;

    private TextView planDateTitle;

    private TextView taskTitle;

    private Button selectFormClients;

    private Button selectFormSchedule;

    private EditText clientName;

    private ComboBox planDateSelect;

    private ComboBox taskSelect;

    private EditText taskSelectedName;

    private DataItem scheduleUpdateItem;

    private DataItem scheduleAddItem;

    private DataItem defaultJobItem;

    public  RouteAddSchedule() {
        layoutId = R.layout.route_add_schedule;
    }

    @Override
    public void onResolveView() {
        super.onResolveView();
        
        clientNameTitle = (TextView) findViewById(R.id.clientNameTitle);
        planDateTitle = (TextView) findViewById(R.id.planDateTitle);
        taskTitle = (TextView) findViewById(R.id.taskTitle);

        selectFormClients = (Button) findViewById(R.id.selectFormClients);
        selectFormSchedule = (Button) findViewById(R.id.selectFormSchedule);

        clientName = (EditText) findViewById(R.id.clientName);
        planDateSelect = (ComboBox) findViewById(R.id.planDateSelect);
        taskSelect = (ComboBox) findViewById(R.id.taskSelect);
        taskSelectedName = (EditText) findViewById(R.id.taskSelectedName);

        defaultJobItem = formContext.getDataItem("CRMJob.GetDefaultJob");
        scheduleUpdateItem = formContext.getDataItem("CRMJobSchedule.Update");
        scheduleAddItem = formContext.getDataItem("CRMJobSchedule.Add");
    }

    public void onSetDefaultCrmJobId(FormElement element) throws Exception {
        // Runs the default job query only when CRMJobId is absent or null, so a job already chosen
        // is kept.
        if (!formContext.IsProperty("CRMJobId") || formContext.get("CRMJobId") == null) {
            defaultJobItem.refresh();
            defaultJobItem.scalarToContext();
        }
    }

    public void onScheduleSave(FormElement element) throws Exception {
        if (formContext.get("ClientAddressId") == null) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedSelectClient"));
        } else if (formContext.get("CRMJobId") == null) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedCRMJob"));
        } else if (formContext.get("PlanDate") != null) {
            if (scheduleUpdateItem.refreshNonQuery() == 0) {
                CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_AlreadyAdded"));
            } else {
                formContext.set("PlanDateDefault", formContext.get("PlanDate"));
                returnSuccess();
            }
        } else {
            // The id -1 marks an address that does not exist yet. The next key is fetched into the
            // context with the current client as ManagerId, and the address is added before the
            // schedule row.
            if (formContext.get("ClientAddressId").toString().equals("-1")) {
                DataItem keyItem = formContext.getDataItem("ClientAddress.GetNextKey");

                formContext.set("ManagerId", MnGlobals.getInstance().Pars.ClientId);

                keyItem.refresh();
                keyItem.scalarToContext();

                DataItem addItem = formContext.getDataItem("ClientAddress.Add");
                addItem.refresh();
            }

            // The add query gets a separate context carrying PlanDateDefault as PlanDate, because
            // PlanDate in formContext is null on this branch.
            MADataContext updateContext = new MADataContext();
            updateContext.set("PlanDate", formContext.get("PlanDateDefault"));

            // Zero added rows is taken to mean the entry already exists.
            if (scheduleAddItem.refreshNonQuery(updateContext) == 0) {
                CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_AlreadyAdded"));
            } else {
                returnSuccess();
            }
        }
    }

}
