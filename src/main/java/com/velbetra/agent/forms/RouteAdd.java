/*
 * Saves a new route from the values entered in the form's dataGrid element. Saving first runs the
 * route-date check, then executes the add-route data item with the grid's scalar context. The form
 * then closes with success or cancel, depending on whether any row was affected.
 */
package com.velbetra.agent.forms;

import android.widget.TextView;

import com.velbetra.agent.Controls.ActivityCaption;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class RouteAdd extends MnBaseForm
{
    private ActivityCaption formCaption;
    private Grid dataGrid;
    private TextView comment;

    private DataItem routeAddItem;
    DataItem checkRouteDates;

    public RouteAdd()
    {
        layoutId = R.layout.generic_form;
    }

    @Override
    public void onResolveView()
    {
        super.onResolveView();
        formCaption = (ActivityCaption) findViewById(R.id.formCaption);
        dataGrid = (Grid) findViewById(R.id.grid);
        comment = (TextView) findViewById(R.id.comment);
        // Resolved together with the views so that onRouteSave can run the add-route command
        // later.
        routeAddItem = formContext.getDataItem("CRMJobSchedule.AddRoute");
    }

    public void onRouteSave(FormElement element) throws Exception
    {
        MADataContext localCtx = getElementContext("dataGrid");
        // Saving continues only when execCheckMethod returns true for the date check.
        if (!execCheckMethod("CRMJobSchedule.CheckRouteDates", localCtx)) return;

        performSave(routeAddItem, localCtx);
    }

    private MADataContext getElementContext(String elementId)
    {
        FormElement formElement = formManager.getElementByName(elementId);
        DataItem gridItem = formElement.getDataItem();
        return gridItem.getScalarContext();
    }

    private void performSave(DataItem saveItem, MADataContext localCtx) throws Exception
    {
        // When at least one row is affected, the entered values become the form's returned key;
        // zero rows means cancel. The data item is committed in both cases.
        int affectedRows = saveItem.refreshNonQuery(localCtx);
        if (affectedRows > 0)
        {
            DataKey dc = new DataKey();
            dc.set(localCtx, true);
            formContext.setKey(dc);
            returnSuccess();
        }
        else
        {
            returnCancel();
        }
        saveItem.commit();
    }
}
