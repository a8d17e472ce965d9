/*
 * Loads client configuration rows from the local database or from a remote sync service, applies
 * each row to the shared global Parameters, writes a per-row status back into the local table,
 * saves the configuration and sends a confirmation command. The loader registers itself as the
 * sync client of an OnlineServiceController, so server answers arrive later in commandReceived.
 * There, a configuration reply is applied, and a confirmation reply clears the local updated
 * markers. Outcomes reach the caller through IOnGlobalPreferencesLoad, while exceptions are logged
 * and shown as alerts. The owner releases the controller through unbindService.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import BradeRio.Infrastructure.DummyCacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Xml;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnlineServiceController;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class GlobalPreferencesLoader implements OnlineServiceController.OnSyncClient {


    /**
     * Remote sync command names; commandReceived dispatches replies by comparing against these
     * same strings, so a request and its reply must share the name.
     */
    public final String STR_GET_MOBILE_CONFIG_ONSYNC_METHOD = "GetOfflineClientConfig";
    public final String STR_SEND_CONFIRM_CONFIG_METHOD = "ConfirmOfflineClientConfig";
    /**
     * Names of local data items resolved through MADataContext.getDataItem; the List item is read
     * both to apply stored configuration and, with ForSendConfirmation set, to build the
     * confirmation payload.
     */
    public final String STR_GET_CONFIG_FROM_LOCAL_DB_METHOD = "OfflineClientConfig.List";
    public final String STR_UPDATE_CONFIG_IN_LOCAL_DB_METHOD = "OfflineClientConfig.Update";
    public final String STR_RESET_UPDATE_METHOD = "OfflineClientConfig.ResetUpdated";
    public final String STR_RESET_STATUS_METHOD = "OfflineClientConfig.ResetStatus";

    /**
     * Shared data context used for the update, reset and Pars.Get items; it is created once in the
     * constructor.
     */
    MADataContext formContext;
    private OnlineServiceController onlineServiceController;
    private Context callingContext;
    private IOnGlobalPreferencesLoad onGlobalPreferencesLoad;
    /**
     * Stays null until GetPreferencesFromServer builds it, so a local-only load never shows a
     * dialog; every callback checks it for null before dismissing.
     */
    private ProgressDialog progressDialog;

    /**
     * Global parameters that parsing mutates row by row and saveConfig persists.
     */
    private Parameters pars;

    /**
     * Exceptions here are shown and logged, not thrown, so an instance can exist with null fields;
     * later code guards only onlineServiceController against null.
     */
    public GlobalPreferencesLoader(Context context, IOnGlobalPreferencesLoad _onGlobalPreferencesLoad) {
        try {
            callingContext = context;
            onGlobalPreferencesLoad = _onGlobalPreferencesLoad;
            pars = MnGlobals.getInstance().Pars;
            formContext = new MADataContext();
            onlineServiceController = new OnlineServiceController(callingContext, this, new DummyCacheProvider());
        } catch (Exception e) {
            CmnUtil.showAlertMessage(callingContext, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * The loader is the controller's callback target, so the owner calls this when it no longer
     * needs server replies.
     */
    public void unbindService() {
        if (onlineServiceController != null) {
            onlineServiceController.release();
        }
    }

    /**
     * Marks configuration rows as failed (StatusId 2) with the given text through the ResetStatus
     * item; used when saving the whole configuration fails after the rows were parsed. Its own
     * failure is shown and logged, not rethrown.
     */
    private void ResetStatusIdInError(String text) {

        try {
            MADataContext mcon = new MADataContext();
            mcon.set("StatusId", 2);
            mcon.set("StatusComment", text);
            formContext.getDataItem(STR_RESET_STATUS_METHOD).refreshNonQuery(mcon);
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(callingContext, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    /**
     * Empty parse text means the row applied (StatusId 1); any other text means failure (StatusId
     * 2) and forces the returned flag to false. The flag is passed in and returned so one failure
     * sticks: true with "" gives true, true with "bad value" gives false, and false with "" stays
     * false.
     */
    private boolean SetStatusId(MADataContext mcon, String text, boolean ret) throws Exception
    {
        if (text.equals(CmnUtil.EmptyString)) {
            mcon.set("StatusId", 1);
        } else {
            mcon.set("StatusId", 2);
            ret = false;
        }

        mcon.set("StatusComment", text);
        formContext.getDataItem(STR_UPDATE_CONFIG_IN_LOCAL_DB_METHOD).refreshNonQuery(mcon);
        return ret;
    }

    /**
     * Применить настройки входной таблицы
     * @param di - dataItem- содержащий настройки
     */
    private void applyGlobalPreferenceDI(DataItem di) {
        // Becomes false once any row fails and is reported to the listener at the end.
        boolean AllPreferencesUpdatedSuccess = true;

        try {
            // One context serves all rows; since every row of the item has the same columns, each
            // row's values overwrite the previous row's before its update.
            MADataContext mcon = new MADataContext();

            // Cleared first, so the flag reported to successLoadingPreferences comes only from
            // this pass over the rows.
            pars.DataSchemeChange = false;
            for (int i = 0; i < di.getRowsCount(); i++) {

                try {
                    DataRow dr = di.getDataRow(i);

                    // Applies the row to pars and returns error text, which is empty when the row
                    // applied.
                    String text = pars.parsingGlobalConfig(dr);

                    for(int column_i = 0; column_i < dr.getColumnsCount(); column_i++)   {
                        // Every column is copied by name, so the update item receives the row's
                        // own fields together with StatusId and StatusComment.
                        mcon.set(di.getColumnInfo(column_i).Name, dr.get(column_i));                        
                    }                    

                    AllPreferencesUpdatedSuccess = SetStatusId(mcon, text, AllPreferencesUpdatedSuccess);

                } catch (Exception ex) {
                    // A failing row is logged and marked StatusId 2 with the exception text, then
                    // the loop moves to the next row; if this status update throws as well, the
                    // outer catch ends the whole apply.
                    LogHelper.ExceptionWrite(ex);

                    mcon.set("StatusId", 2);
                    AllPreferencesUpdatedSuccess = false;
                    mcon.set("StatusComment", ex.toString());
                    formContext.getDataItem(STR_UPDATE_CONFIG_IN_LOCAL_DB_METHOD).refreshNonQuery(mcon);
                }
            }

            try {
                // Persists all parsed rows at once. On failure the listener gets
                // errorLoadingPreferences and the rows are reset to error, but execution
                // continues, so the confirmation is still sent and successLoadingPreferences is
                // still called.
                pars.saveConfig();

            } catch (Exception ce) {
                LogHelper.ExceptionWrite(ce);
                onGlobalPreferencesLoad.errorLoadingPreferences(ce.toString());
                ResetStatusIdInError(ce.toString());
            }

            // Sent whether or not individual rows failed; their status travels in the confirmation
            // data.
            sendReplyAboutApplyConfig();

        } catch (Exception e) {
            // Reached by any exception outside the per-row and save handlers; only
            // errorLoadingPreferences is called, never success.
            LogHelper.ExceptionWrite(e);
            onGlobalPreferencesLoad.errorLoadingPreferences(e.toString());
            return;
        }

        onGlobalPreferencesLoad.successLoadingPreferences(AllPreferencesUpdatedSuccess, pars.DataSchemeChange);
    }

    /**
     * Returns true and applies the rows when the local List item holds at least one row, with
     * outcomes reported through the listener. An empty table returns false without calling the
     * listener. Refresh exceptions propagate to the caller.
     */
    public boolean GetPreferencesFromLocalDB() throws Exception {
        MADataContext mcon = new MADataContext();
        DataItem di = mcon.getDataItem(STR_GET_CONFIG_FROM_LOCAL_DB_METHOD);
        di.refresh();
        if(di.getRowsCount() > 0) {
            applyGlobalPreferenceDI(di);
            return true;
        }
        return false;
    }

    /**
     * Получить таблицу из выходной команды синхронизации
     */
    private DataTable getDataTableFromSyncCommand(OnSyncCommand cmd) {
        // Returns null when ConfigData is absent, null, or holds something other than a DataTable;
        // commandReceived treats null like an empty table.
        DataTable res = null;
        Map<String, IOnSyncParam> parsMap = cmd.getParamsDictionary();
        if(parsMap.containsKey("ConfigData")) {

            IOnSyncParam param = parsMap.get("ConfigData");
            if(param != null) {
                if(param.getObjectValue() instanceof DataTable) {
                    res = (DataTable) param.getObjectValue();
                }
            }
        }

        return res;
    }

    /**
     * Same steps as applyGlobalPreferenceDI, but rows and column names come from a DataTable
     * received from the server; changes to status handling belong in both.
     */
    private void applyGlobalPreferenceDT(DataTable dt) {
        boolean AllPreferencesUpdatedSuccess = true;

        try {
            MADataContext mcon = new MADataContext();

            pars.DataSchemeChange = false;
            for (DataRow dr : dt.Rows()) {
                try {
                    String text = pars.parsingGlobalConfig(dr);

                    for(int column_i = 0; column_i < dt.Columns().size(); column_i++)   {
                        mcon.set(dt.Columns().getColumnName(column_i), dr.get(column_i));
                    }

                    AllPreferencesUpdatedSuccess = SetStatusId(mcon, text, AllPreferencesUpdatedSuccess);

                } catch (Exception ex) {
                    LogHelper.ExceptionWrite(ex);

                    mcon.set("StatusId", 2);
                    AllPreferencesUpdatedSuccess = false;
                    mcon.set("StatusComment", ex.toString());
                    formContext.getDataItem(STR_UPDATE_CONFIG_IN_LOCAL_DB_METHOD).refreshNonQuery(mcon);
                }
            }

            try {
                pars.saveConfig();
            } catch (Exception ce) {
                LogHelper.ExceptionWrite(ce);
                onGlobalPreferencesLoad.errorLoadingPreferences(ce.toString());
                ResetStatusIdInError(ce.toString());
            }

            sendReplyAboutApplyConfig();
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
            onGlobalPreferencesLoad.errorLoadingPreferences(ex.toString());
            return;
        }

        onGlobalPreferencesLoad.successLoadingPreferences(AllPreferencesUpdatedSuccess, pars.DataSchemeChange);
    }

    private void loadPreferencesFromSyncService() {
        try {
            // Builds the configuration request with a random key plus identity and connection
            // settings; the answer arrives asynchronously in commandReceived.
            OnSyncCommand command = OnSyncCommandCreator.CreateCommand(STR_GET_MOBILE_CONFIG_ONSYNC_METHOD);
            command.setKey(UUID.randomUUID());

            DataItem dataItem = formContext.getDataItem("Pars.Get");
            // Refreshed so that PersonId is read from current local data.
            dataItem.refresh(); 
            command.addParameter(ParamConverter.getByValue("PersonId", dataItem.getField("PersonId")));
            command.addParameter(ParamConverter.getByValue("DeviceId",  MnGlobals.getInstance().Pars.UniqueDeviceId));
            command.addParameter(ParamConverter.getByValue("VelbetraVersion", MnGlobals.getInstance().Pars.VelbetraVersion));
            command.addParameter(ParamConverter.getByValue("DataScheme", pars.DataScheme));
            command.addParameter(ParamConverter.getByValue("ServerUrl", pars.ServerUrl));
            command.addParameter(ParamConverter.getByValue("OnlineSyncScheme", pars.OnlineSyncScheme));
            command.addParameter(ParamConverter.getByValue("OnlineServerUrl", pars.OnlineServerUrl));

            command.setDescription("Получение настроек приложения", true);

            if(onlineServiceController != null) {
                // The dialog is shown only when the command was placed, so dismissing it depends
                // on a later callback.
                int res = onlineServiceController.placeCommandCacheResult(command);
                // 0 - command placed, 1 - nothing to report, other codes are errors
                if(res == 0) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                } else if(res != 1) {
                    CmnUtil.showAlertMessage(callingContext, OnlineServiceController.getErrorText(res));
                }
            }

        } catch (Exception ex) {
            CmnUtil.showAlertMessage(callingContext, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }
    public void GetPreferencesFromServer() {
        // Both the online scheme and server URL are required; without them an alert is shown and
        // nothing is sent.
        if (CmnUtil.IsNullOrEmpty(pars.OnlineSyncScheme) || CmnUtil.IsNullOrEmpty(pars.OnlineServerUrl)) {
            CmnUtil.showAlertMessage(callingContext, MnGlobals.str("sync_settings_not_found"));
            return;
        }
        // A new non-cancelable dialog each call; it stays up until commandReceived,
        // serviceDisconnected or commandError dismisses it.
        progressDialog = new ProgressDialog(callingContext);
        progressDialog.setMessage(MnGlobals.str("sync_preferences_wait"));
        progressDialog.setCancelable(false);

        loadPreferencesFromSyncService();
    }
    /**
     * Builds root > ClientConfigData > one ClientConfigParam per row, with a child element per
     * non-null column named after that column. A row with Name "X" and a null Value gives a
     * ClientConfigParam holding only a Name element with text X. A null item gives an empty
     * ClientConfigData.
     */
    private String convertPreferenceTable (DataItem di) throws IOException {
        StringWriter resultItemWriter = new StringWriter();
        XmlSerializer dataSerializer = Xml.newSerializer();

        dataSerializer.setOutput(resultItemWriter);

        XmlSerializer timeTableSerializer = dataSerializer
                .startTag("", "root")
                .startTag("", "ClientConfigData");

        if (di != null) {
            for (int row_i = 0; row_i < di.getRowsCount(); row_i++) {
                DataRow dr = di.getDataRow(row_i);
                XmlSerializer timeTableRow = timeTableSerializer
                        .startTag("", "ClientConfigParam");
                for (int field_i = 0; field_i < di.getColumnCount(); field_i++) {
                    appendValue(timeTableRow, di.getColumnInfo(field_i).Name, dr.get(field_i));
                }
                timeTableSerializer = timeTableRow
                        .endTag("", "ClientConfigParam");
            }
        }

        dataSerializer = timeTableSerializer.endTag("", "ClientConfigData");

        dataSerializer.endTag("", "root");
        dataSerializer.endDocument();
        dataSerializer.flush();

        resultItemWriter.close();
        return resultItemWriter.toString();
    }

    /**
     * Null values write no element, so the column is omitted rather than sent empty.
     */
    private void appendValue(XmlSerializer serializer, String name, Object value) throws IOException {
        if (value != null) {
            XmlSerializer serializer2 = serializer
                .startTag("", name)
                .text(serializeValue(value));
            serializer2.endTag("", name);
        }
    }

    /**
     * Dates become a SQL-style string with milliseconds via CmnUtil; all other values use
     * toString.
     */
    private String serializeValue (Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return CmnUtil.DateWithMillisecondToSQLString((Date) value);
        }
        return value.toString();
    }

    /**
     * Сформировать и отправить ответ на подтверждение применения параметров конфигурации
     */
    private void sendReplyAboutApplyConfig() {
        // Reads local configuration rows with ForSendConfirmation set, serializes them to XML and
        // sends them as ConfigConfirmData with identity fields. The placement result code is
        // ignored; exceptions are shown and logged.
        try {
            MADataContext madc = new MADataContext();
            madc.set("ForSendConfirmation", 1);
            DataItem diOfflineClientConfig = madc.getDataItem(STR_GET_CONFIG_FROM_LOCAL_DB_METHOD);

            diOfflineClientConfig.refresh(madc);
            String ConfigConfirmData = convertPreferenceTable(diOfflineClientConfig);

            OnSyncCommand command = OnSyncCommandCreator.CreateCommand(STR_SEND_CONFIRM_CONFIG_METHOD);
            command.setKey(UUID.randomUUID());

            command.addParameter(ParamConverter.getByValue("ConfigConfirmData", ConfigConfirmData));

            DataItem dataItem = formContext.getDataItem("Pars.Get");
            dataItem.refresh();
            command.addParameter(ParamConverter.getByValue("PersonId", dataItem.getField("PersonId")));
            command.addParameter(ParamConverter.getByValue("DeviceId", MnGlobals.getInstance().Pars.UniqueDeviceId));
            command.addParameter(ParamConverter.getByValue("VelbetraVersion", MnGlobals.getInstance().Pars.VelbetraVersion));
            command.addParameter(ParamConverter.getByValue("DataScheme", pars.DataScheme));

            command.setDescription("Ответ о применении настроек приложения", true);

            if(onlineServiceController != null) {
                onlineServiceController.placeCommandCacheResult(command);
            }

        } catch (Exception ex) {
            CmnUtil.showAlertMessage(callingContext, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public void commandReceived(OnSyncCommand onSyncCommand) {
        // Replies are dispatched by command name; other names are ignored. For a configuration
        // reply, applying runs synchronously, including sending the confirmation, before the
        // dialog is dismissed.
        if(onSyncCommand.getName().equals(STR_GET_MOBILE_CONFIG_ONSYNC_METHOD)) {

            DataTable dt = getDataTableFromSyncCommand(onSyncCommand);
            if(dt != null && dt.Rows().size() != 0) {
                applyGlobalPreferenceDT(dt);

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {
                // A missing or empty table still dismisses the dialog so the user is not left
                // blocked.
                CmnUtil.showAlertMessage(callingContext, MnGlobals.str("sync_preferences_not_found"));
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if(onSyncCommand.getName().equals(STR_SEND_CONFIRM_CONFIG_METHOD)) {
            try {
                // The server accepted the confirmation, so the local updated markers are cleared
                // through ResetUpdated.
                formContext.getDataItem(STR_RESET_UPDATE_METHOD).refreshNonQuery();
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(callingContext, ex.toString());
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    @Override
    public void serviceConnected() {
    }

    @Override
    public void serviceDisconnected() {
        // The alert appears only when a dialog exists, meaning GetPreferencesFromServer was called
        // on this instance.
        if(progressDialog != null) {
            progressDialog.dismiss();
            CmnUtil.showAlertMessage(callingContext, "Service disconnected");
        }
    }

    @Override
    public void commandError(Object o, Exception e) {
        // Dismisses any waiting dialog; when the exception is null, nothing is shown or logged.
        if(progressDialog != null) { progressDialog.dismiss(); }
        if(e != null) {
            CmnUtil.showAlertMessage(callingContext, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }
}
