/*
 * Saves the edited route row. After validation it copies the target route date into a context
 * built from the grid row's key. It then either adds or updates schedule entries one selected
 * point at a time, or copies a whole person's route in one call. Finally it writes the target
 * dates back to the form context and closes with success. The selected points list and the grid
 * item come from the base class, which keeps the list in step with the grid.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.GridControls.Common.OnGridRefreshedListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellAfterApplyEditListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class RouteAddSV extends RouteAddSVBase implements OnGridCellAfterApplyEditListener, OnGridRefreshedListener {

    /**
     * Does nothing if validation fails, because the base class has already shown the alert.
     * RouteDate must be set before saving, because both save paths may copy it into PlanDate.
     */
    public void onRouteSave(FormElement formElement) throws Exception {
        MADataContext editedContext = getEditedContext();

        if (isDataValid(editedContext)) {
            editedContext.set("RouteDate", editedContext.get("TargetRouteDate"));

            saveRoute(editedContext);
            placeTargetDatesToContext(editedContext);

            returnSuccess();
        }
    }

    private void saveRoute(MADataContext scheduleContext) throws Exception {
        // the whole route is copied only for another person with all of their points selected
        if (isMainPerson(scheduleContext) || !isAllPointsSelected(scheduleContext)) {
            saveSelectedPointsRoute(scheduleContext);
        } else {
            saveWholeRouteByPerson(scheduleContext);
        }
    }

    /**
     * Works point by point: for each selected address id it runs the add query, and runs the
     * update query only when the add affected no rows. For the main person the old PlanDate is
     * kept as SourcePersonPlanDate and stays PlanDate unless it is null; for anyone else PlanDate
     * becomes the route date. PersonId is switched to MainPersonId, with the old value kept as
     * SourcePersonId.
     */
    private void saveSelectedPointsRoute(MADataContext routeContext) throws Exception {
        if (isMainPerson(routeContext)) {
            routeContext.set("SourcePersonPlanDate", routeContext.get("PlanDate"));
        }

        if (!isMainPerson(routeContext) || routeContext.get("PlanDate") == null) {
            routeContext.set("PlanDate", routeContext.get("RouteDate"));
        }

        routeContext.set("SourcePersonId", routeContext.get("PersonId"));
        routeContext.set("PersonId", routeContext.get("MainPersonId"));

        DataItem addItem = routeContext.getDataItem("CRMJobSchedule.AddRouteNew");
        DataItem updateItem = routeContext.getDataItem("CRMJobSchedule.UpdateRouteNew");

        for (String clientAddressId : selectedPoints) {
            routeContext.set("ClientAddressId", clientAddressId);

            // The id -1 marks an address that does not exist yet, so the address is created
            // through saveNewAddress before the route row is written.
            if (clientAddressId.equals("-1")) {
                saveNewAddress(routeContext);
            }

            // The && short-circuits. If the add returns 0 and the update returns 1, the grid row
            // is pushed to the context. If the add returns 1, neither the update nor the push
            // runs.
            if (addItem.refreshNonQuery() == 0 && updateItem.refreshNonQuery() > 0) {
                getGridItem().scalarToContext();
            }
        }
    }

    /**
     * Copies the person's route in one add call. If fewer rows were added than points are
     * selected, the update query runs and its count replaces the add count. For example, with 5
     * points selected and 3 rows added, the update runs; if it touches 2 rows, scalarToContext
     * runs.
     */
    private void saveWholeRouteByPerson(MADataContext routeContext) throws Exception {
        routeContext.set("SourcePersonPlanDate", routeContext.get("PlanDate"));
        routeContext.set("SourcePersonId", routeContext.get("PersonId"));
        routeContext.set("PlanDate", routeContext.get("RouteDate"));
        routeContext.set("PersonId", routeContext.get("MainPersonId"));

        DataItem addItem = routeContext.getDataItem("CRMJobSchedule.AddRouteByPerson");
        int affectedRows = addItem.refreshNonQuery();

        if (affectedRows < selectedPoints.size()) {
            DataItem updateItem = routeContext.getDataItem("CRMJobSchedule.UpdateRouteByPerson");
            affectedRows = updateItem.refreshNonQuery();
        }

        if (affectedRows > 0) {
            getGridItem().scalarToContext();
        }
    }
    
    
    
}
