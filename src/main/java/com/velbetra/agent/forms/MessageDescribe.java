/*
 * Shows messages in a grid. When OnlyNew is 1, it loads the new-message list and steps through it
 * one row at a time, confirming each message before moving on, and refuses cancel until the last
 * one is passed. If there are no new messages, OnlyNew is reset to 0 and the form acts as a plain
 * view. checkNewMessages runs the same query so other code can test for new messages.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;

public class MessageDescribe extends MnBaseForm {
    private Grid dataGrid;                        // грид для отображения одного сообщения
    /**
     * Cleared only when new messages exist, and set again after the last one is confirmed.
     */
    private boolean canReturn = true;            // если в форме есть новые сообщения, то нельзя выйти из нее
    private DataItem diNewMessages;            // dataitem со списком новых сообщений

    @Override
    public void onResolveView() {
        dataGrid = (Grid) findViewById(R.id.grid);
        if (isShowOnlyNew()) {
            try {
                // A load failure is shown and logged; the null list then counts as no new
                // messages.
                diNewMessages = getNewMessages();
            } catch (Exception e) {
                CmnUtil.showAlertMessage(MessageDescribe.this, e.toString());
                LogHelper.ExceptionWrite(e);
            }
            if (diNewMessages == null || diNewMessages.getRowsCount() == 0)
                formContext.set("OnlyNew", 0);
            else {
                canReturn = false;
                // Points the form at the first new message so the grid shows it.
                formContext.setKey(diNewMessages.getRowAsKey());
            }
        }
    }

    private boolean isShowOnlyNew() {
        // Only the exact text "1" counts, whatever the value's type.
        return (formContext.get("OnlyNew") == null) ? false : formContext.get("OnlyNew").toString().equals("1");
    }

    private static DataItem getNewMessages() throws Exception {
        MADataContext ctx = new MADataContext();
        ctx.set("OnlyNew", 1);
        DataItem di = new DataItem("Message.List", ctx);
        di.refresh();
        return di;
    }

    public static boolean checkNewMessages() throws Exception {
        DataItem msgList = getNewMessages();
        return (msgList != null) && (msgList.getRowsCount() > 0);
    }

    public void onNextMessage(FormElement sender) throws Exception {
        // Confirms the shown message through Message.Confirm with the form's current key, then
        // advances the key and refreshes the grid. After the last message, leaving is allowed and
        // the form returns success.
        confirmMessage();
        if (diNewMessages.getCurrentIndex() < diNewMessages.getRowsCount() - 1) {
            diNewMessages.gotoRow(diNewMessages.getCurrentIndex() + 1);
            formContext.setKey(diNewMessages.getRowAsKey());
            dataGrid.refresh();
        } else {
            canReturn = true;
            returnSuccess();
        }
    }

    private void confirmMessage() throws Exception {
        formContext.getDataItem("Message.Confirm").refreshNonQuery();
    }

    @Override
    public void returnCancel() {
        // While unread messages remain, cancel only shows a notice and the form stays open.
        if (!canReturn) {
            CmnUtil.showAlertMessage(MessageDescribe.this, formManager.str("dbr_Message_NeedReadToEnd"));
        } else {
            doReturnCancel();
        }
    }
}
