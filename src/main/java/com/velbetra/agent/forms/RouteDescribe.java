/*
 * Drives a form for reviewing and saving one route schedule row shown in a grid, including its
 * status, problem, comment and location data. onResolveView wires the grid and fills the info-form
 * buffers, and onCreated records the row's starting status and problem, builds the location
 * collector and prepares the edit buffers. Saving runs a staged validation chain in
 * checkScheduleAndSave. Stages that show a dialog return false and resume the chain from their
 * callback. The chain ends in onScheduleSave_internal, which writes the row, replaces the problem
 * link and closes the form. Deletion and the comment dialog are separate paths driven by form
 * elements.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velbetra.agent.Controls.GridControls.Common.IGridCell;
import com.velbetra.agent.Controls.GridControls.Editors.BaseCellEditor;
import com.velbetra.agent.Controls.GridControls.Editors.ComboEditor;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridCellEndEditListener;
import com.velbetra.agent.Controls.GridControls.Editors.OnGridGetCellEditorTypeListener;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;
import com.velbetra.agent.forms.GeoService.ScheduleLocationCollector;

public class RouteDescribe extends MnBaseForm {
    /**
     * Grid holding the single schedule row; most checks read its current row through dataItem and
     * treat zero rows as nothing to validate.
     */
    private Grid dataGrid;
    /**
     * Comment editor in the dialog; it is set in setupDialogTextEdit, so a dialog must be created
     * before setCommentText or saveComment touch it.
     */
    private EditText curValueView;
    /**
     * Created in onCreated and used by the location stages of the save chain; its callback
     * re-enters the chain at the start-collecting stage.
     */
    private ScheduleLocationCollector scheduleLocationCollector;
    private Button btnGetLocationData;
    private boolean bReadOnly;

    /**
     * Status and problem captured in onCreated before any edits, so delete and save can act on the
     * values the row was opened with.
     */
    private String onStart_CompleteStatus;
    private String onStart_ProblemId;
    /**
     * Both flags are computed once and then read by the editor-type listener to lock cells; later
     * changes to the row do not recompute them.
     */
    private boolean bEnableEditClient;
    private boolean isProblemEditable;

    /**
     * Stage ids for checkScheduleAndSave. The switch falls through, so the order of its cases
     * decides what runs, not these numbers; the user-checks stage (10) sits between client
     * location (4) and SIM state (5).
     */
    private final int INT_CHECK_COMPLETE_STATUS = 0;
    private final int INT_CHECK_SCHEDULE_DATA = 1;
    private final int INT_CHECK_REQUIRED_INFO_FORM = 2;
    private final int INT_CHECK_EQUIP_AUDIT = 3;
    private final int INT_CHECK_CLIENT_LOCATION_DATA = 4;
    private final int INT_CHECK_SIM_CARD_STATE = 5;
    private final int INT_CHECK_IS_NEED_SAVE_LOCATION_DATA = 6;
    private final int INT_CHECK_ANOTHER_LOCATION_COLLECTING_TASK = 7;
    private final int INT_START_COLLECTING_SCHEDULE_LOCATION = 8;
    private final int INT_ON_SCHEDULE_SAVE_INTERNAL = 9;
    private final int INT_ON_SAVE_USER_CHECKS = 10;

    /**
     * Runs before a form element refreshes and saves the geo location at most once per change of
     * the LocationDataChanged flag.
     */
    private FormManager.RefreshHandle beforeRefreshListener = new FormManager.RefreshHandle() {
        public void onRefreshEvent(FormElement formElement) throws Exception {
            // The flag is reset to 0 before saving, so a second refresh of the same element finds
            // "0" and does not save again.
            if (formElement.ElementId.equalsIgnoreCase("btnGetLocationData") && formContext.get("LocationDataChanged") != null && formContext.get("LocationDataChanged").toString().equalsIgnoreCase("1")) {
                formContext.set("LocationDataChanged", 0);
                InfoForm.SaveGeoLocation(RouteDescribe.this, null, formContext);
            }
        }
    };

    /**
     * Reacts to finished edits: a problem choice can clear the comment, and a status choice
     * updates the ScheduleCompleted flag; it returns true in every case.
     */
    private OnGridCellEndEditListener onGridCellEndEditListener = new OnGridCellEndEditListener() {
        public boolean onGridCellEndEdit(BaseCellEditor editor) {
            // The combo value is the chosen lookup row; choosing no problem, or one whose
            // IsCommentVisible is "0", blanks ProblemComment so no hidden comment is kept.
            if ( editor.getMappingName().equalsIgnoreCase("ProblemName") ) {
                if (editor instanceof ComboEditor) {
                    DataKey editorRow = (DataKey) editor.getValue();

                    Object val = editorRow.getValue("IsCommentVisible");

                    if (editorRow.getValue("ProblemId") == null || (val != null && val.toString().equals("0"))) {
                        dataGrid.dataItem.setField("ProblemComment", null);
                    }
                }
            }
            else if ( editor.getMappingName().equalsIgnoreCase("DisplayName") ) {
                DataKey editorRow = (DataKey) editor.getValue();
                updateCompetedFlag(editorRow.getValue("StatusName").toString());
            }
            
            return true;
        }
    };

    /**
     * Picks an editor type per cell: EDITOR_TYPE_None locks a cell, numeric types force decimal or
     * integer input, and -1 means no override from this form.
     */
    private OnGridGetCellEditorTypeListener onGridGetCellEditorTypeListener = new OnGridGetCellEditorTypeListener(){
        public int onGridGetCellEditor(IGridCell cell) {
            final int GRID_EDIT_TYPE_SPECIAL_READONLY = GridFieldExFactory.EDITOR_TYPE_None;
            if (cell.getMappingName().equalsIgnoreCase("ProblemName")) {
                if( !isProblemEditable ) {
                    return GRID_EDIT_TYPE_SPECIAL_READONLY;
                }
            }
            else if ( cell.getMappingName().equalsIgnoreCase("ProblemComment") ) {
                // A comment is editable only when problems are editable, a problem is chosen, and
                // that problem's IsCommentVisible is neither null nor "0".
                if( !isProblemEditable || (dataGrid.dataItem.getField("ProblemId") == null) )
                    return GRID_EDIT_TYPE_SPECIAL_READONLY;
                
                Object val = dataGrid.dataItem.getField("IsCommentVisible");
                if( val == null || val.toString().equals("0") ) {
                    return GRID_EDIT_TYPE_SPECIAL_READONLY;
                }
            }
            else if ( cell.getMappingName().equalsIgnoreCase("Location") ){
                if( !bEnableEditClient )
                    return GRID_EDIT_TYPE_SPECIAL_READONLY;
            }
            else if ( cell.getMappingName().equalsIgnoreCase("CashSumm") ){
                return GridFieldExFactory.EDITOR_TYPE_DecEdit;
            }
            else if ( cell.getMappingName().equalsIgnoreCase("Duration") ){
                return GridFieldExFactory.EDITOR_TYPE_IntEdit;
            }
            return -1;
        }
    };

    /**
     * Sets up the view before onCreated: grid listeners, read-only mode, and the info-form data
     * that the required-form checks later read.
     */
    @Override
    public void onResolveView() {
        super.onResolveView();

        Log.d("GeoTaskActivity","start RD");

        dataGrid = (Grid)findViewById(R.id.grid);
        btnGetLocationData = new Button(this);

        View commentView = findViewById(R.id.comment);
        // The comment area is hidden here; comments are edited through the dialog opened by
        // onComment instead.
        if (commentView != null) {
            commentView.setVisibility(View.GONE);
        }

        dataGrid.setOnGridGetCellEditorTypeListener(onGridGetCellEditorTypeListener);
        dataGrid.setOnGridCellEndEditListener(onGridCellEndEditListener);

        // Read from formContext, where a missing value counts as enabled; only "0" locks the
        // Location cell.
        bEnableEditClient = isEnableEditClient();

        bReadOnly = CmnUtil.isFormReadOnly(formContext);
        if( bReadOnly ) {
            dataGrid.setReadOnly(true);
        }

        // For the SV work place, NotHidden is set to 1 in the shared form context.
        if( CmnUtil.isSVWorkPlace(formContext) )
            formContext.set("NotHidden", 1);

        try {
            // если есть метод WorkReportInfoFormRow.Fill, заполняем анкету через него, иначе старым способом (InfoFormCA)
            if (CmnUtil.isMethodExists("WorkReportInfoFormRow.Fill")) {
                MADataObject.ExecuteNonQueryStatement("WorkReportInfoFormRow.Fill", formContext);
            } else {
                // Older path: the buffer is cleared first so Fill does not add to rows left from
                // an earlier form.
                MADataObject.ExecuteNonQueryStatement("InfoFormCABuf.Clear", null);
                MADataObject.ExecuteNonQueryStatement("InfoFormCABuf.Fill", formContext);
            }
        }
        catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite (ex);
        }
    }

    /**
     * Runs after the view is resolved, so dataGrid is set and its row can be read here.
     */
    @Override
    public void onCreated() {
        Log.d("GeoTaskActivity","RD created");
        // A null status makes isCompleted read CompleteStatus from the grid row.
        updateCompetedFlag(null);
        formManager.setBeforeRefresh(beforeRefreshListener);

        // Snapshots taken before the user edits; getFieldAsString yields an empty string when the
        // grid has no row or the field is null.
        onStart_CompleteStatus = getCompleteStatus();
        onStart_ProblemId = getFieldAsString("ProblemId");

        isProblemEditable = isProblemEditable();
        // ClientAddressName becomes an empty string instead of null when there is no row or no
        // address.
        formContext.set("ClientAddressName", ((dataGrid.getRowsCount() == 0) || (dataGrid.dataItem.getField("ClientAddressName") == null)) ? CmnUtil.EmptyString : dataGrid.dataItem.getField("ClientAddressName"));
        formContext.set("CAAdded",dataGrid.dataItem.getField("CAAdded"));

        try
        {
            // When the collector asks to recreate its geo task, the save chain resumes at
            // INT_START_COLLECTING_SCHEDULE_LOCATION and skips the earlier checks.
            scheduleLocationCollector = new ScheduleLocationCollector(this, formManager, formContext,
                                        new ScheduleLocationCollector.OnCheckAnotherLocationCollectingTaskListener(){
                                            public void onStartRecreateGeoTask(){
                                                checkScheduleAndSave(INT_START_COLLECTING_SCHEDULE_LOCATION);
                                            }
                                        });
            // Edit buffers are prepared only for editable forms; each Clear runs before its Fill
            // so stale rows are not kept.
            if(!bReadOnly) {
                // это форма редактирования
                MADataObject.ExecuteNonQueryStatement("MonCABuf.Clear", null);
                MADataObject.ExecuteNonQueryStatement("MonCABuf.Fill", formContext);
                MADataObject.ExecuteNonQueryStatement("MonLastBuf.Clear", null);
                MADataObject.ExecuteNonQueryStatement("MonLastBuf.Fill", formContext);

                // A default work-report record is created only when the query returns a row whose
                // IsNotExists is "1"; then InheritPrev2 runs in either case.
                DataItem di = formContext.getDataItem ("WorkReportInfo.IsNotExists");
                di.refresh();
                if (di.getRowsCount() > 0) {
                    if (di.getField("IsNotExists").toString().equalsIgnoreCase("1")) {
                        MADataObject.ExecuteNonQueryStatement("WorkReportInfoDefault.Create2", formContext);
                    }
                }
                MADataObject.ExecuteNonQueryStatement("WorkReportInfo.InheritPrev2", formContext);
            }
        }
        catch (Exception ex)
        {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite (ex);
        }
    }

    /**
     * False when the grid is empty; otherwise true unless IsProblemEditable is exactly "0", so a
     * null value counts as editable.
     */
    private boolean isProblemEditable() {
        boolean bProblemEditable = false;

        if(dataGrid.getRowsCount() != 0) {
            Object val = dataGrid.dataItem.getField("IsProblemEditable");
            if(val == null || !val.toString().equalsIgnoreCase("0")) {
                bProblemEditable = true;
            }
        }
        return bProblemEditable;
    }

    /**
     * Same rule as isProblemEditable but read from formContext: only "0" disables client editing.
     */
    private boolean isEnableEditClient() {
        boolean bEnableEditClient = false;

        Object val = formContext.get("EnableEditClient");
        if(val == null || !val.toString().equalsIgnoreCase("0")) {
            bEnableEditClient = true;
        }
        return bEnableEditClient;
    }

    /**
     * True only when the row's Added field is "1"; an empty or missing grid gives false.
     */
    private boolean isAddedSchedule() {
        boolean bAddedSchedule = false;

        if(dataGrid != null && dataGrid.getDataItem() != null && dataGrid.getDataItem().getRowsCount() != 0)
            bAddedSchedule = dataGrid.dataItem.getField("Added").toString().equalsIgnoreCase("1");

        return bAddedSchedule;
    }

    /**
     * True only when the grid has a row and CheckScheduleExitStatus in formContext is "1"; this
     * gates the status question on save and on back.
     */
    private boolean isCheckScheduleStatusOnExit() {
        boolean bCheckStatusOnExit = false;

        if(dataGrid != null && dataGrid.getDataItem() != null && dataGrid.getDataItem().getRowsCount() != 0
                && formContext.get("CheckScheduleExitStatus") != null) {
            bCheckStatusOnExit = formContext.get("CheckScheduleExitStatus").toString().equalsIgnoreCase("1");
        }

        return bCheckStatusOnExit;
    }

    /**
     * An added schedule is deleted outright after confirmation; a planned one is only taken off
     * the route, and not at all if it was completed when opened.
     */
    public void onScheduleDelete(FormElement element) throws Exception {
        if(dataGrid == null || dataGrid.getRowsCount() == 0)
            return;

        if(isAddedSchedule()) {
            CmnUtil.showAlertDialog(this,
                    formManager.str("dbr_Schedule_DeleteQuestion"),
                    new CmnUtil.DialogCallback() {
                        public void onDialogSelect(boolean isSuccess) {
                            onDeleteAddedSchedule();
                        }
                    }
            );
        }
        else {
            // Uses the status captured at open, so a row that opened as Completed is refused even
            // if its status was changed in this session.
            if (isCompleted(onStart_CompleteStatus)) {
                CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_RemoveComletedError"));
            } else {
            CmnUtil.showAlertDialog(this,
                    formManager.str("dbr_Schedule_DeleteFromRouteQuestion"),
                    new CmnUtil.DialogCallback() {
                        public void onDialogSelect(boolean isSuccess) {
                            onDeletePlannedSchedule();
                        }
                    }
            );
            }
        }
    }

    /**
     * Removes a planned visit from the route through an update, not a delete, then closes the form
     * on success.
     */
    public void onDeletePlannedSchedule () {

        MADataContext localContext = new MADataContext();
        // The open-time status is passed in a local context alongside formContext for the update
        // statement.
        localContext.set("CompleteStatus", onStart_CompleteStatus);

        try {
            MADataObject.ExecuteNonQueryStatement("CRMJobSchedule.Update", formContext, localContext);
            returnSuccess();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    /**
     * Deletes a schedule added in the field and, when it has a problem, its problem link keyed by
     * the current row.
     */
    public void onDeleteAddedSchedule() {

        try {
            MADataObject.ExecuteNonQueryStatement("CRMJobSchedule.Delete", formContext);

            // The problem link is deleted only when ProblemId is set; with no problem there is no
            // link row to remove.
            if (  dataGrid.dataItem.getField("ProblemId") != null  ) {
                MADataContext localContext = new MADataContext();
                localContext.setKey(dataGrid.dataItem.getRowAsKey());
                MADataObject.ExecuteNonQueryStatement("CRMJobScheduleProblem.Delete", formContext, localContext);
            }
            returnSuccess();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    /**
     * Runs the link action of the btnGetLocationData element; a message is shown when the form has
     * no such element.
     */
    public void onGetLocationData() {

        FormElement link = formManager.getElementByName(("btnGetLocationData"));
        if (link == null) {

            CmnUtil.showAlertMessage(this, formManager.str("dbr_LinkElementNotFound"));
        } else {
            link.executeLinkAction();
        }
    }

    /**
     * With no row there is nothing to validate, so the form just closes; otherwise the chain
     * starts at the first stage.
     */
    public void onScheduleSave(FormElement element) throws Exception {
        if(dataGrid.getRowsCount() == 0) {
            closeForm();
        }
        else {
            checkScheduleAndSave(INT_CHECK_COMPLETE_STATUS);
        }
    }

    // проверки выполняются последовательно, начиная с указанного этапа
    private void checkScheduleAndSave(int stage) {
        // Each case lacks a break, so entering at a stage runs every later case in written order
        // until one returns; for example INT_CHECK_IS_NEED_SAVE_LOCATION_DATA runs the
        // need-location, another-task, start-collecting and save cases.
        switch (stage) {
            case INT_CHECK_COMPLETE_STATUS: {
                if (!checkCompleteStatus())
                    return;
            }
            case INT_CHECK_SCHEDULE_DATA: {
                if (!checkScheduleData())
                    return;
            }
            case INT_CHECK_REQUIRED_INFO_FORM: {
                if (!checkRequiredInfoForm())
                    return;
            }
            case INT_CHECK_EQUIP_AUDIT: {
                if(!checkEquipAudit())
                    return;
            }
            case INT_CHECK_CLIENT_LOCATION_DATA: {
                if(!checkClientLocationData())
                    return;
            }
            // Runs the user checks from CRMJobSchedule.GetOnSaveChecks against the current row
            // key; a failing check stops the chain.
            case INT_ON_SAVE_USER_CHECKS: {
                if(!CmnUtil.execUserChecksWOException(this, "CRMJobSchedule.GetOnSaveChecks", formManager, formContext, dataGrid.getDataItem().getRowAsKey()))
                    return;
            }
            case INT_CHECK_SIM_CARD_STATE: {
                if (!checkSimAndTimeState()) { return; }
            }
            // When the row needs no location data it is saved at once and the location stages are
            // skipped; with no row the chain falls through to the next case.
            case INT_CHECK_IS_NEED_SAVE_LOCATION_DATA:{
                if(dataGrid != null && dataGrid.getDataItem() != null && dataGrid.getDataItem().getRowsCount() != 0)
                {
                    if(!scheduleLocationCollector.isNeedSaveLocationData(dataGrid.getDataItem().getRowAsKey()))
                    {
                        onScheduleSave_internal();
                        return;
                    }
                }
            }
            // Stops when the collector reports a conflicting location task; the collector's
            // recreate callback can later resume at the start-collecting stage.
            case INT_CHECK_ANOTHER_LOCATION_COLLECTING_TASK:{
                if(!scheduleLocationCollector.checkAnotherLocationCollectingTask()) {
                    return;
                }
            }
            // When collecting starts but returns false, the chain stops here; when it returns
            // true, the save runs in the next case.
            case INT_START_COLLECTING_SCHEDULE_LOCATION:{
                if(!scheduleLocationCollector.startCollectingScheduleLocation(dataGrid.getDataItem().getRowAsKey())) {
                    return;
                }
            }
            case INT_ON_SCHEDULE_SAVE_INTERNAL: {
                onScheduleSave_internal();
            }
        }
    }

    /**
     * Public entry that resumes the chain at the need-location stage, after all validation stages.
     */
    public void onContinuedCheckScheduleAndSave(){
        checkScheduleAndSave(INT_CHECK_IS_NEED_SAVE_LOCATION_DATA);
    }

    private void GetSimAndTimeStateValue(MADataContext localContext) {
        int simState = CmnUtil.GetSimState(this);

        if (simState == 0) {

            localContext.set("SIMStatus", simState);

            localContext.set("IsAutoTime", 2);
            localContext.set("IsAutoTimeZone", 2);

        } else {

            try {
                localContext.set("SIMStatus", simState);
                localContext.set("IsAutoTime", (CmnUtil.IsStatusAutoTime(this) ? 1 : 0));

                if (Build.VERSION.SDK_INT >= 14) {
                    String sTimeZoneSettings = Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME_ZONE);
                    if (sTimeZoneSettings != null)
                        localContext.set("IsAutoTimeZone", sTimeZoneSettings.equals("1") ? 1 : 0);
                }
                else
                    localContext.set("IsAutoTimeZone", 2);
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(this, ex.toString());
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    private boolean checkSimAndTimeState()
    {
        return true;
    }

    /**
     * Returns false and asks the status question when the exit check is on and the status is
     * neither Completed nor Canceled.
     */
    private boolean checkCompleteStatus() {
        boolean res = true;
        String currentStatus = getCompleteStatus();
        // Both comparisons ignore case, so "completed" and "CANCELED" also pass.
        if(isCheckScheduleStatusOnExit() && (!currentStatus.equalsIgnoreCase("Completed")) && !currentStatus.equalsIgnoreCase("Canceled")) {
            CmnUtil.showAlertDialog(this,
                formManager.str("dbr_Schedule_CompleteStatusQuestion"),
                new CmnUtil.DialogCallback() {
                    public void onDialogSelect(boolean isSuccess) {
                        checkScheduleAndSave(INT_CHECK_SCHEDULE_DATA);
                    }
                });
            res = false;
        }
        return res;
    }

    /**
     * Validates Duration as a non-negative integer and CashSumm as a non-negative number; empty
     * fields are accepted.
     */
    private boolean checkScheduleData() {
        boolean res = true;
        if(dataGrid.getRowsCount() != 0) {
            if(!CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("Duration"))) {
                try
                {
                    int val = Integer.parseInt(dataGrid.dataItem.getField("Duration").toString());
                    // Negative values are turned into NumberFormatException so they share the
                    // parse-failure message; for example "12" passes while "-5" and "1.5" fail.
                    if(val < 0) {
                        throw new NumberFormatException();
                    }
                }
                catch (NumberFormatException ex) {
                    CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_ErrorDuration"));
                    return false;
                }
            }
            // Unlike Duration, a bad CashSumm sets res to false instead of returning, with the
            // same result; "-0.5" and "abc" both fail.
            if(!CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("CashSumm"))) {
                try
                {
                    double val = Double.parseDouble(dataGrid.dataItem.getField("CashSumm").toString());
                    if(val < 0) {
                        throw new NumberFormatException();
                    }
                }
                catch (NumberFormatException ex)
                {
                    CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_ErrorSumm"));
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Applies only to completed visits: first the detailed form fill check, then the list of
     * required info values.
     */
    private boolean checkRequiredInfoForm() {
        boolean res = true;

        if(isCompleted(null)) {
            {
                String errMsg = CmnUtil.EmptyString;

                MADataContext localContext = new MADataContext();
                localContext.setKey(dataGrid.dataItem.getRowAsKey());

                // если встроен алгоритм на проверку заполненности анкеты детальной, то вызываем алгоритм
                if (CmnUtil.isMethodExists("WorkReportInfoFormRow.CheckFillForm")) {
                    // Any returned row marks the visit as having forms left to fill; the names of
                    // rows with non-empty FormName are joined one per line into the message.
                    DataItem di = formContext.getDataItem ("WorkReportInfoFormRow.CheckFillForm");
                    try
                    {
                        di.refresh (localContext);
                        if (di.getRowsCount() > 0)
                        {
                            for (int i = 0; i < di.getRowsCount(); i++)
                            {
                                if (!CmnUtil.IsNullOrEmpty(di.getField("FormName", i))) {
                                    errMsg += di.getField("FormName", i);
                                    errMsg += "\n";
                                }
                            }
                            errMsg = String.format("Для выполнения визита необходимо полностью заполнить следующие анкеты:\n%s", errMsg);

                            CmnUtil.showAlertMessage(this, errMsg);
                            return false;
                        }
                    }
                    catch (Exception ex) {
                        CmnUtil.showAlertMessage(this, ex.toString());
                        LogHelper.ExceptionWrite (ex);
                    }
                }

                // A fresh context with ShowEmptyLine set to 1 lets the query return a row even
                // when nothing is listed, which the next check relies on.
                localContext = new MADataContext();
                localContext.setKey(dataGrid.dataItem.getRowAsKey());
                localContext.set("ShowEmptyLine", 1);

                DataItem di = formContext.getDataItem("WorkReportInfo.CheckRequiredList");

                try {
                    di.refresh(localContext);
                }
                catch (Exception ex) {
                    CmnUtil.showAlertMessage(this, ex.toString());
                    LogHelper.ExceptionWrite(ex);
                    // If the list query fails, the error is shown and the current result is
                    // returned, which is true at this point, so the chain goes on.
                    return res;
                }

                errMsg = CmnUtil.EmptyString;
                // Exactly one row with a null FormName is read as the empty line, giving the
                // general need-info message instead of a list.
                if(di.getRowsCount() == 1 && (di.getField("FormName") == null)) {
                    errMsg += formManager.str("dbr_Schedule_NeedInfo");
                }
                else if(di.getRowsCount() > 0 ) {
                    for (int i = 0; i < di.getRowsCount(); i++) {
                        if(di.getField("FormName",i) != null && di.getField("InfoTypeName", i ) != null) {
                            String formName = di.getField("FormName",i).toString();
                            String infoName = di.getField("InfoTypeName", i ).toString();
                            if((formName.length() != 0) && (infoName.length() != 0)) {
                                if(i > 0) {
                                    errMsg += "\n";
                                }
                                errMsg += String.format(formManager.str("dbr_Schedule_NeedInfoList"), formName, infoName);
                            }
                        }
                    }
                }

                // Any collected text blocks the save and is shown after the
                // dbr_Schedule_NeedInfoValues prefix.
                if(!CmnUtil.IsNullOrEmpty(errMsg)){
                    CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedInfoValues") + errMsg);
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * For completed visits whose CheckAudit field is "1", an equipment audit must exist before the
     * save can go on.
     */
    private boolean checkEquipAudit() {
        boolean res = true;

        if(isCompleted(null))
        {
            Object checkAuditFlag = dataGrid.dataItem.getField("CheckAudit");

            if(checkAuditFlag != null && checkAuditFlag.toString().equals("1")) {
                try {
                    // Init is run first as a non-query, and only then is CheckAudit queried; a
                    // result of "0" means the audit is missing.
                    DataItem di = formContext.getDataItem("WorkReportEquip.Init");
                    di.refreshNonQuery();

                    di = formContext.getDataItem("WorkReportEquip.CheckAudit");

                    di.refresh();


                    if (di.getField("CheckAudit").toString().equals("0")) {
                        CmnUtil.showAlertMessage(this, formManager.str("dbr_Schedule_NeedEquipmentAudit"));
                        res = false;
                    }
                } catch (Exception e) {
                    CmnUtil.showAlertMessage(this, e.toString());
                    LogHelper.ExceptionWrite(e);
                }
            }
        }
        return res;
    }

    /**
     * For completed visits, asks about setting the client location when the check query marks it
     * as required; the dialog decides how the chain resumes.
     */
    private boolean checkClientLocationData() {
        boolean res = true;
        if(dataGrid.getRowsCount() != 0) {
            if (isCompleted(null)) {
                DataItem di = formContext.getDataItem("ClientAddressGeoLocation.CheckLocation");

                try {
                    di.refresh();
                }
                catch (Exception ex) {
                    CmnUtil.showAlertMessage(this, ex.toString());
                    LogHelper.ExceptionWrite(ex);
                    return res;
                }

                // Required means a non-null IsRequired other than "0"; its value is kept in
                // formContext because the dialog callback runs later.
                if (di.getRowsCount() != 0 && (di.getField("IsRequired") != null) &&
                        !di.getField("IsRequired").toString().equalsIgnoreCase("0")) {
                    formContext.set("IsRequiredCALocation", di.getField("IsRequired"));
                    CmnUtil.showQuestionDialog(this,
                            formManager.str("dbr_Schedule_CALocationNotSetQuestion"),
                            formManager.str("dbr_Schedule_SetLocationDialogCancel"),
                            formManager.str("dbr_Schedule_SetLocationDialogButton"),
                            new CmnUtil.DialogCallback() {
                                public void onDialogSelect(boolean isSuccess) {

                                    try {
                                        if (isSuccess) {
                                            // An IsRequired value of "2" does not resume the chain
                                            // after the dialog. Any other value continues at the
                                            // user save checks.
                                            if ((formContext.get("IsRequiredCALocation") == null) ||
                                                    (!formContext.get("IsRequiredCALocation").toString().equals("2"))) {
                                                checkScheduleAndSave(INT_ON_SAVE_USER_CHECKS);
                                            }
                                        } else {
                                            // The other button opens location capture through the
                                            // btnGetLocationData link instead of resuming the
                                            // save.
                                            onGetLocationData();
                                        }
                                    } catch (Exception e) {
                                        CmnUtil.showAlertMessage(RouteDescribe.this, e.toString());
                                        LogHelper.ExceptionWrite(e);
                                    }
                                }

                            }
                    );
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Final save: updates the schedule row, replaces its problem link when problems are editable,
     * then closes the form.
     */
    public void onScheduleSave_internal() {

        MADataContext localContext = new MADataContext();
        localContext.setKey(dataGrid.dataItem.getRowAsKey());

        try
        {
            DataItem diInternal = formContext.getDataItem("CRMJobSchedule.Update");
            diInternal.refreshNonQuery(localContext);

            // The old link is always deleted first and a new one inserted only for a non-empty
            // current problem; for example "P1" to "P2" deletes P1 and inserts P2, while clearing
            // it deletes P1 only.
            if(isProblemEditable)
            {
                localContext.set("ProblemId", onStart_ProblemId);
                diInternal = formContext.getDataItem("CRMJobScheduleProblem.Delete");
                diInternal.refreshNonQuery(localContext);

                localContext.set("ProblemId", getFieldAsString("ProblemId"));

                if( !CmnUtil.IsNullOrEmpty(localContext.get("ProblemId")) )
                {
                    diInternal = formContext.getDataItem("CRMJobScheduleProblem.Insert");
                    diInternal.refreshNonQuery(localContext);
                }
            }
        }
        catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
        // The form closes even when a write failed; the error has already been shown and logged.
        closeForm();
    }

    /**
     * Sets ScheduleCompleted to 0 only for an editable form whose status is not completed; a
     * read-only form or a completed status gives 1.
     */
    private void updateCompetedFlag(String currentStatus) {
        formContext.set("ScheduleCompleted", (((!bReadOnly) && (!isCompleted(currentStatus))) ? 0 : 1));
    }

    private boolean isCompleted(String currentStatus) {
        return isScheduleInStatus(currentStatus, "completed");
    }

    private boolean isCanceled() {
        return isCanceled(null);
    }

    private boolean isCanceled(String currentStatus) {
        return isScheduleInStatus(currentStatus, "Canceled");
    }

    /**
     * An empty status falls back to the row's CompleteStatus; the comparison ignores case, so
     * "Completed" matches "completed".
     */
    private boolean isScheduleInStatus(String currentStatus, String checkedStatus) {
        String status = currentStatus;
        if(CmnUtil.IsNullOrEmpty(status)) {
            status = getCompleteStatus();
        }
        return status.equalsIgnoreCase(checkedStatus);
    }

    private String getCompleteStatus() {
        return getFieldAsString("CompleteStatus");
    }

    /**
     * Returns an empty string instead of null when the grid is missing, has no row, lacks the
     * column or holds null, so callers can compare without null checks.
     */
    private String getFieldAsString(String fieldName) {
        String strRet = CmnUtil.EmptyString;

        if((dataGrid != null) && (dataGrid.getRowsCount() != 0)) {
            if( dataGrid.dataItem.isColumnExist(fieldName) && (dataGrid.dataItem.getField(fieldName) != null)) {
                strRet = dataGrid.dataItem.getField(fieldName).toString();
            }
        }
        return strRet;
    }

    /**
     * On back, the same status question as in checkCompleteStatus is asked, but its callback just
     * closes the form without saving.
     */
    @Override
    public void onBackPressed() {
        String currentStatus = getCompleteStatus();
        if( isCheckScheduleStatusOnExit() && (!currentStatus.equalsIgnoreCase("Completed")) && !currentStatus.equalsIgnoreCase("Canceled")) {
            CmnUtil.showAlertDialog(this,
                formManager.str("dbr_Schedule_CompleteStatusQuestion"),
                new CmnUtil.DialogCallback() {
                    public void onDialogSelect(boolean isSuccess) {
                        closeForm();
                    }
                });
        }
        else {
            closeForm();
        }
    }

    /**
     * Closes through returnSuccess; a failure is shown and logged instead of being thrown to the
     * caller.
     */
    private void closeForm() {
        try {
            returnSuccess();
        }
        catch (Exception ex) {
            CmnUtil.showAlertMessage(this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }


    /**
     * The dialog is built first so curValueView exists before the comment text is loaded into it.
     */
    public void onComment(FormElement element) throws Exception {

        AlertDialog dlg = createDialog();

        setCommentText();
        dlg.show();
        // AlertDialog.getButton returns its buttons only after show, so the listeners are attached
        // here; they replace the default handling that closes the dialog on a click.
        setDialogButtonsListeners(dlg);
    }

    /**
     * The dialog's button set depends on status, and the text editor is wired after create so its
     * focus listener can reach the dialog window.
     */
    protected AlertDialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getDialogLayout();

        builder.setView(dialogLayout);

        assignDialogButtons(builder);

        AlertDialog dlg = builder.create();
        setupDialogTextEdit(dialogLayout, dlg);

        return dlg;
    }

    private void setupDialogTextEdit(View dialogLayout, AlertDialog dlg) {
        // Forces the soft keyboard open when the editor gains focus; the editor is disabled for
        // completed visits, matching the OK-only buttons.
        curValueView = (EditText) dialogLayout.findViewById(R.id.editText_newValue);
        curValueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dlg.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        curValueView.setEnabled(!isCompleted(null));
    }

    private View getDialogLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A LinearLayout parent with attachToRoot false lets the inflated view resolve its layout
        // parameters without being added to that parent.
        return LayoutInflater.from(this).inflate(R.layout.text_edit_dialog, layout, false);
    }

    /**
     * Editable visits get save and cancel buttons; completed ones get only a neutral OK, which
     * keeps the dialog's default close on click.
     */
    private void assignDialogButtons(AlertDialog.Builder builder) {
        if(!isCompleted(null)){
            builder.setPositiveButton(MnGlobals.str("save"), null);
            builder.setNegativeButton(MnGlobals.str("cancel"), null);
        }
        else {
            builder.setNeutralButton(MnGlobals.str("ok"), null);
        }
    }

    /**
     * Save writes the comment and then dismisses even when saving failed; cancel only cancels the
     * dialog.
     */
    private void setDialogButtonsListeners(final AlertDialog dlg) {
        View.OnClickListener commentSaveListener = new View.OnClickListener() {
            public void onClick(View view) {
                try{
                    saveComment();
                }
                catch (Exception ex) {
                    CmnUtil.showAlertMessage(RouteDescribe.this, ex.toString());
                    LogHelper.ExceptionWrite(ex);
                }
                dlg.dismiss();
            }
        };
        View.OnClickListener commentCancelListener = new View.OnClickListener() {
            public void onClick(View view) {
                dlg.cancel();
            }
        };

        // для выполненного визита есть только кнопка "ok"
        Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // Null checks are needed because a completed visit's dialog has no positive or negative
        // button.
        if (positiveButton != null)
            positiveButton.setOnClickListener(commentSaveListener);
        Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null)
            negativeButton.setOnClickListener(commentCancelListener);
    }

    /**
     * The text is placed in formContext under Comment before the update runs, since the update is
     * called without a local context.
     */
    private void saveComment() throws Exception {
        DataItem itemUpdateComment = formContext.getDataItem("CRMJobSchedule.UpdateComment");
        formContext.set("Comment", curValueView.getText().toString());
        itemUpdateComment.refreshNonQuery();
    }

    /**
     * Loads the stored comment into the editor; with no returned row the editor keeps its current
     * text.
     */
    private void setCommentText() throws Exception {
        DataItem itemGetComment = formContext.getDataItem("CRMJobSchedule.DescribeComment");
        itemGetComment.refresh();
        if(itemGetComment.getRowsCount() > 0) {
            curValueView.setText((String) itemGetComment.getField("Comment"));
        }
    }
}
