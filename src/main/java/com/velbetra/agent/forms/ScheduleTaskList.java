/*
 * Lists tasks for a client address and lets the user delete only the tasks they created. CreateId
 * and DefaultDate are preset in the form context from CmnUtil.getTodayWithShift(2, -1) when the
 * view is resolved. A delete needs the current PersonId to match the row's CreatePersonId. It asks
 * for confirmation and then runs ClientAddressTask.Delete for the current row. The grid is
 * refreshed only when a row was actually removed.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class ScheduleTaskList extends BaseGrid  {
    @Override
    public void onResolveView() {
        super.onResolveView();
        formContext.set("CreateId", CmnUtil.getTodayWithShift(2, -1));
        formContext.set("DefaultDate", CmnUtil.getTodayWithShift(2, -1));
    }

    public void onRemoveTask(FormElement feBelong) throws Exception {
        if (dataGrid.getRowsCount() == 0) return;
        String rowPersonId = (String) formContext.get("PersonId");
        // An empty creator, or one that differs from the current person, shows the restriction
        // message instead of the dialog.
        if (!CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("CreatePersonId"))
                && ((String) dataGrid.dataItem.getField("CreatePersonId")).equalsIgnoreCase(rowPersonId)) {
            CmnUtil.showAlertDialog(this,
                    formManager.str("dbr_SchedTask_DeleteQuestion"),
                    new CmnUtil.DialogCallback() {
                        @Override
                        public void onDialogSelect(boolean isSuccess) {
                            if (isSuccess) removeTask();
                        }
                    }
            );
        } else {
            CmnUtil.showAlertMessage(this, formManager.str("dbr_SchedTask_RestrictDeleteByPerson"));
        }
    }

    private void removeTask() {
        // Checked again because the grid may have emptied while the dialog was open.
        if (dataGrid.getRowsCount() == 0) return;
        MADataContext dataContext = new MADataContext();
        dataContext.setKey(dataGrid.dataItem.getRowAsKey());
        try {
            DataItem dataItem = formContext.getDataItem("ClientAddressTask.Delete");
            int res = dataItem.refreshNonQuery(dataContext);
            if (res > 0) dataGrid.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.toString());
            LogHelper.ExceptionWrite(e);
        }

    }
}
