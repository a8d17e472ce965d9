/*
 * Base for the route-add form. It binds a grid whose edited row holds the person and plan date,
 * and keeps selectedPoints, the client address ids chosen for the route, which is published in the
 * form context as SelectedPoints for the point-picking forms. Editing the person or plan date
 * reloads the list from a schedule query, as does a data refresh that finds the list empty. After
 * a reload the list's size is written to the grid's Points field. Validation, the edited-context
 * builder and the save helpers are called by the subclass when saving.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;

import java.util.ArrayList;

public class RouteAddSVBase extends MnBaseForm implements OnGridCellAfterApplyEditListener, OnGridRefreshedListener {

    protected Grid dataGrid;

    /**
     * Address ids of the chosen points, cleared and refilled by refreshSelectedPoints. The id -1
     * stands for a new address.
     */
    protected ArrayList<String> selectedPoints = new ArrayList<String>();

    @Override
    public void onResolveView() {
        super.onResolveView();

        dataGrid = (Grid) findViewById(R.id.grid);
        dataGrid.setOnGridCellAfterApplyEditListener(this);
        dataGrid.setOnGridRefreshedListener(this);

        // Published once when the view is resolved; the selection forms read this entry.
        formContext.set("SelectedPoints", selectedPoints);
    }

    protected DataItem getGridItem() {
        return dataGrid.dataItem;
    }

    @Override
    public void onGridCellAfterApplyEdit(BaseCellEditor editor) {
        if (editor.getMappingName().equalsIgnoreCase("PersonName") || editor.getMappingName().equalsIgnoreCase("PlanDtTitle")) {
            refreshSelectedPoints();
        }
    }

    @Override
    public void onGridDataRefreshed() {
        // An empty list means nothing has been loaded or chosen yet, so it is loaded from the
        // query. Otherwise the user's choice is kept and only the count is shown again.
        if (selectedPoints.size() == 0) {
            refreshSelectedPoints();
        } else {
            updatePointsCount();
        }
    }

    @Override
    public void onGridViewRefreshed() {
    }

    @Override
    public void onGridRefreshed() {
    }

    /**
     * Clears the list first. With no plan date, Points gets empty text for another person or a
     * choose prompt for the main person. With a plan date, the main person's listed points, or the
     * points another person can add, fill the list. A failing list query is shown and logged, and
     * the loop still reads whatever rows the item holds.
     */
    private void refreshSelectedPoints() {
        selectedPoints.clear();

        DataItem gridItem = dataGrid.dataItem;

        // Any positive IsMainPerson value counts as the main person.
        boolean isMainPerson = (Integer) gridItem.getField("IsMainPerson") > 0;
        Object planDate = gridItem.getField("PlanDate");

        if (planDate == null) {
            if (!isMainPerson) {
                gridItem.setField("Points", "");
            } else {
                gridItem.setField("Points", formManager.str("dbr_choose"));
            }

            gridItem.commit();
        } else {
            String listMethod = isMainPerson ? "CRMJobSchedule.ListByPerson" : "CRMJobSchedule.ListByPersonForAdd";
            // Copies the grid row into the context so the list query sees the current person and
            // plan date.
            gridItem.scalarToContext();

            DataItem listItem = formContext.getDataItem(listMethod);

            try {
                listItem.refresh();
            } catch (Exception e) {
                CmnUtil.showAlertMessage(this, e.toString());
                LogHelper.ExceptionWrite(e);
            }

            for (int i = 0; i < listItem.getRowsCount(); i++) {
                listItem.gotoRow(i);
                selectedPoints.add((String) listItem.getField("ClientAddressId"));
            }

            updatePointsCount();
        }
    }

    private void updatePointsCount() {
        DataItem gridItem = dataGrid.dataItem;
        gridItem.setField("Points", selectedPoints.size());
        gridItem.commit();
    }

    /**
     * Checks in order and stops with an alert at the first failure: at least one point chosen, a
     * job set, and a target route date set.
     */
    protected boolean isDataValid(MADataContext checkContext) {
        if (selectedPoints.size() == 0) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedSelectClient"));
            return false;
        }

        if (checkContext.get("CRMJobId") == null) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedCRMJob"));
            return false;
        }

        if (checkContext.get("TargetRouteDate") == null) {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedRouteDate"));
            return false;
        }

        return true;
    }

    /**
     * Builds a new context holding the current grid row's key, so saving works on it rather than
     * on formContext.
     */
    protected MADataContext getEditedContext() {
        MADataContext result = new MADataContext();
        DataItem gridItem = dataGrid.dataItem;
        result.setKey(gridItem.getRowAsKey());
        return result;
    }

    /**
     * Компарит планируемые точки и выбранные пользователем
     */
    protected boolean isAllPointsSelected(MADataContext checkContext) throws Exception {
        // Only counts are compared. For example, 4 listed rows and 4 selected ids count as all
        // selected even if the ids differ.
        DataItem listItem = checkContext.getDataItem("CRMJobSchedule.ListByPersonForAdd");
        listItem.refresh();
        return listItem.getRowsCount() == selectedPoints.size();
    }

    protected boolean isMainPerson(MADataContext saveContext) {
        return (Integer) saveContext.get("IsMainPerson") > 0;
    }

    /**
     * Fetches the next address key into the route context, with the current client id as
     * ManagerId, then runs the address add query against that same context.
     */
    protected void saveNewAddress(MADataContext addRouteContext) throws Exception {
        DataItem keyItem = addRouteContext.getDataItem("ClientAddress.GetNextKey");

        addRouteContext.set("ManagerId", MnGlobals.getInstance().Pars.ClientId);

        keyItem.refresh();
        keyItem.scalarToContext();

        DataItem addAddressItem = formContext.getDataItem("ClientAddress.Add");
        addAddressItem.refresh(addRouteContext);
    }

    /**
     * Copies the saved plan date, route date and main person from the route context into
     * formContext.
     */
    protected void placeTargetDatesToContext(MADataContext addRouteContext) {
        formContext.set("TargetPlanDate", addRouteContext.get("PlanDate"));
        formContext.set("TargetRouteDate", addRouteContext.get("RouteDate"));
        formContext.set("MainPersonId", addRouteContext.get("MainPersonId"));
    }

}
