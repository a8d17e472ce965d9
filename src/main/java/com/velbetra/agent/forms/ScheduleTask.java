/*
 * Edits a grid of client-address tasks in one of two modes, chosen by the ForCreateTask context
 * value. In create mode, saving inserts the current row through ClientAddressTask.Create.
 * Otherwise saving runs ClientAddressTask.Complete. Cell editability and the plan-date check are
 * enforced through grid listener callbacks registered in onCreated. After a successful save, or
 * when the form is read-only, the form returns success.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridBeforeCloseEditDialogListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditableListener;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;

import java.util.Date;

public class ScheduleTask extends BaseGrid implements OnGridBeforeCloseEditDialogListener, OnGridGetCellEditableListener {
    private boolean updateFailed;

    @Override
    public void onCreated() {
        dataGrid.setOnGridBeforeCloseEditDialogListener(this);
        dataGrid.setOnGridGetCellEditableListener(this);
    }

    @Override
    public boolean onGridBeforeCloseEditDialog(BaseCellEditor editor, int dialogResult) {
        // период дат
        boolean res = true;
        // Only dialog result 0 on the PlanCompleteDate column is validated; other results close
        // without checks.
        if (dialogResult == 0 && editor.getMappingName().equalsIgnoreCase("PlanCompleteDate")) {
            Date createDate = (Date) dataGrid.dataItem.getField("CreateId", editor.getRowIndex());
            Date planCompleteDate = (Date) editor.getValue();
            // The plan date must fall strictly after the CreateId value. Equal values give
            // compareTo 0 and are rejected, which keeps the dialog open.
            if (createDate.compareTo(planCompleteDate) >= 0) {
                CmnUtil.showAlertMessage(this, formManager.str("dbr_SchedTask_PlanCompleteDateError"));
                res = false;
            }
        }
        return res;
    }

    @Override
    public boolean onGridGetCellEditable(IGridCell cell) {
        boolean res = false;
        if (cell.getMappingName().equalsIgnoreCase("TaskText") || cell.getMappingName().equalsIgnoreCase("PlanCompleteDate")) {
            // TaskText and PlanCompleteDate are editable only by the task's creator, compared
            // case-insensitively with the current PersonId. A row with no creator stays read-only.
            String rowPersonId = (String) formContext.get("PersonId");
            if (dataGrid.dataItem.getField("CreatePersonId", cell.getRowIndex()) != null) {
                String personId = (String) dataGrid.dataItem.getField("CreatePersonId", cell.getRowIndex());
                res = personId.equalsIgnoreCase(rowPersonId);
            }
        } else {
            // разрешаем редактировать - если мы заходим не в режиме заведения задания
            if (!isTaskCreateMode()) res = true;
        }
        return res;
    }

    private boolean isTaskCreateMode() {
        Object val = formContext.get("ForCreateTask");
        // Create mode holds only when ForCreateTask reads as "1".
        return val != null && val.toString().equalsIgnoreCase("1");
    }

    public void onSaveTask(FormElement feBelong) throws Exception {
        // A read-only form skips saving and returns success at once.
        if (!CmnUtil.isFormReadOnly(formContext)) {
            if (isTaskCreateMode()) {
                // A failed create or update leaves the form open without returning.
                if (!createTask()) return;
            } else {
                updateTask();
                if (updateFailed) return;
            }
        }
        returnSuccess();
    }

    private boolean createTask() {
        boolean res = true;
        // With an empty grid nothing is created and the save still counts as successful.
        if (dataGrid.getRowsCount() != 0) {
            if (CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("TaskText"))) {
                CmnUtil.showAlertMessage(this, formManager.str("dbr_SchedTask_EmptyTaskTextError"));
                res = false;
            } else {
                // The row key is put into the form context, and the create resource then runs
                // without an explicit data context.
                formContext.setKey(dataGrid.dataItem.getRowAsKey());
                try {
                    DataItem dataItem = formContext.getDataItem("ClientAddressTask.Create");
                    dataItem.refreshNonQuery();
                } catch (Exception e) {
                    CmnUtil.showAlertMessage(this, e.toString());
                    LogHelper.ExceptionWrite(e);
                    res = false;
                }
            }
        }
        return res;
    }

    private void updateTask() {
        // Reset on every call so that an earlier failure does not block a later save.
        updateFailed = false;
        formContext.setKey(dataGrid.dataItem.getRowAsKey());
        try {
            DataItem dataItem = formContext.getDataItem("ClientAddressTask.Complete");
            dataItem.refreshNonQuery();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(this, e.toString());
            LogHelper.ExceptionWrite(e);
            updateFailed = true;
        }
    }
}
