/*
 * Lists schedule images in a grid and deletes the current one after the user confirms. The delete
 * runs the CRMJobScheduleImage.Delete resource keyed by the current row. The whole form is
 * refreshed only when at least one row was affected. Any failure is only logged.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class SchedulePhotoList extends BaseGrid {
    public void onDeletePhoto(FormElement feBelong) throws Exception {
        // Without rows there is no current row key to delete.
        if (dataGrid.getRowsCount() == 0) return;
        CmnUtil.showAlertDialog(this,
                formManager.str("dbr_Schedule_DeletePhotoQuestion"),
                new CmnUtil.DialogCallback() {
                    @Override
                    public void onDialogSelect(boolean isSuccess) {
                        if (isSuccess) performDelete();
                    }
                });
    }

    protected void performDelete() {
        DataItem dataItemRouteTrack = formContext.getDataItem("CRMJobScheduleImage.Delete");
        try {
            MADataContext dataContext = new MADataContext();
            dataContext.setKey(dataGrid.dataItem.getRowAsKey());
            int res = dataItemRouteTrack.refreshNonQuery(dataContext);
            // A zero result leaves the form as it is.
            if (res > 0) formManager.refresh();
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
        }
    }
}
