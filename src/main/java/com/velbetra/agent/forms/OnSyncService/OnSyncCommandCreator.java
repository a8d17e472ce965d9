/*
 * Builds OnSync commands preloaded with a LogPersonId parameter, whose value comes from the first
 * data row of the Pars.Get data item.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;

/**
 * Класс для создания типовых команд OnSync
 */
public class OnSyncCommandCreator {

    public static OnSyncCommand CreateCommand(String methodName) {
        OnSyncCommand cmd = new OnSyncCommand(methodName);

        // If adding the parameter throws, the error is logged and the command is returned without
        // it.
        try {
            cmd
                    .addParameter(ParamConverter.getByValue("LogPersonId", getPersonId()));
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }


        return cmd;
    }

    /**
     * Returns null in several cases: Pars.Get doesn't exist, the data item is null, it has no
     * rows, the PersonId column is missing, the value is null, or refresh or reading throws.
     */
    public static String getPersonId() {
        String result = null;

        if (CmnUtil.isMethodExists("Pars.Get")) {
            DataItem di = new MADataContext().getDataItem("Pars.Get");

            if (di != null) {
                try {

                    // Refreshes the data item before its rows are checked or read.
                    di.refresh();
                    if (di.getRowsCount() == 0)
                        return null;

                    if (di.isColumnExist("PersonId")) {
                        Object value = di.getField("PersonId");
                        if (value != null) {
                            result = value.toString();
                        }
                    }
                } catch (Exception e) {
                }
            }

        }
        return result;
    }
}
