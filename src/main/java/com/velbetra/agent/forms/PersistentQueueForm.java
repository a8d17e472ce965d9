/*
 * Shows the contents of the persistent send queue in a grid and lets the user control it.
 * onResolveView opens the queue store and registers a hook that hands its database to the grid
 * element, so the store must be open before the form elements initialize. A repeating timer,
 * started in onCreated and stopped in onDestroy, refreshes the status labels and the grid while
 * the queue runs. The per-row handlers reset attempt counts, remove items or move them to the top,
 * and then refresh the grid. Queue mode lives in the shared global Parameters object:
 * IsOnlineQueueEnabled means automatic sending, and OnlineManualStart is the manual on/off switch
 * that this form toggles.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormElementGrid;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.HandlerTimer;
import com.velbetra.agent.Helpers.IHandlerTimerListener;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

public class PersistentQueueForm extends MnBaseForm implements IHandlerTimerListener
{
    /**
     * Shared global parameters; the queue flags read and written here are visible to any other
     * code that holds this object.
     */
    private final Parameters    pars = MnGlobals.getInstance().Pars;
    private PersistentQueue _OnSyncQueue;
    private Grid dataGrid;
    private Button btnSendFile;
    private Button btnQueueManualStart;
    private TextView tvQueueMode;
    private TextView tvQueueStatus;
    private HandlerTimer timer;
    /**
     * Mirrors OnlineManualStart as this form last set it, so the timer can run one more refresh
     * after the queue stops.
     */
    private boolean bManualStarted = false;
    /**
     * Timer period in milliseconds: the grid and status refresh every 5 seconds while the queue is
     * active.
     */
    private int INT_RefreshTimerTimeout = 5000;

    public PersistentQueueForm()
    {
        layoutId = R.layout.persistent_queue_form;
        timer = new HandlerTimer("QueueFormTimer", this);
    }

    @Override
    public void onResolveView()
    {
        super.onResolveView();
        dataGrid = (Grid) findViewById(R.id.grid);
        btnSendFile = (Button) findViewById(R.id.btn_send_file);
        btnQueueManualStart = (Button) findViewById(R.id.btn_queue_manual_start);
        tvQueueMode = (TextView) findViewById(R.id.queue_mode_text);
        tvQueueStatus = (TextView) findViewById(R.id.queue_status_text);

        try
        {
            // The store must be open before the before-initialize hook runs, because the hook
            // takes the grid's database from it.
            _OnSyncQueue = new PersistentQueue();
        }
        catch (Exception ex)
        {
            LogHelper.ExceptionWrite(ex);
            // The original exception is only logged; callers see a generic open error.
            throw new IllegalArgumentException("Open queue database error.");
        }

        formManager.setBeforeInitialize(onBeforeInitializeElement);
    }

    @Override
    public void onCreated()
    {
        // Repeats every INT_RefreshTimerTimeout ms until onDestroy stops it; each tick calls
        // onTimer.
        timer.startWithRepeat(INT_RefreshTimerTimeout);
    }

    @Override
    protected void onDestroy()
    {
        timer.stop();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The parameters may have changed while the form was hidden, so the labels are rebuilt on
        // each resume.
        updateQueueStatus();
    }

    private void updateQueueStatus()
    {
        int curVisibility = btnQueueManualStart.getVisibility();

        // The manual start button is hidden in automatic mode and shown otherwise; its visibility
        // is set only when it differs.
        if (curVisibility != (pars.IsOnlineQueueEnabled ? View.INVISIBLE : View.VISIBLE))
        {
            btnQueueManualStart.setVisibility(pars.IsOnlineQueueEnabled ? View.INVISIBLE : View.VISIBLE);
        }

        // The caption offers the opposite of the current manual state: Stop while
        // OnlineManualStart is true, Start otherwise.
        String text = pars.OnlineManualStart ? formManager.str("dbr_Queue_StopQueue") : formManager.str("dbr_Queue_StartQueue");
        btnQueueManualStart.setText(text);

        text = String.format(formManager.str("dbr_Queue_SendingMode"), pars.IsOnlineQueueEnabled ? formManager.str("dbr_Queue_AutoMode") : formManager.str("dbr_Queue_ManualMode"));
        tvQueueMode.setText(text);

        // The queue counts as running in automatic mode or after a manual start.
        text = String.format(formManager.str("dbr_Queue_QueueStatus"), isQueueEnabled() ? formManager.str("dbe_Queue_QueueInProcess") : formManager.str("dbr_Queue_QueueStopped"));
        tvQueueStatus.setText(text);
    }

    private boolean isQueueEnabled()
    {
        return pars.IsOnlineQueueEnabled || pars.OnlineManualStart;
    }

    public void onShowStatusText(FormElement element) throws Exception
    {
        // Reads the selected grid row; a row without a Status value does nothing.
        Object status = dataGrid.dataItem.getField("Status");
        Object strStatusText = dataGrid.dataItem.getField("StatusText");

        if (CmnUtil.IsNullOrEmpty(status))
            return;

        // Status selects string resources by number, e.g. Status 3 looks up
        // dbr_Queue_StatusCommentHeader_3 and dbr_Queue_StatusCommentText_3; a non-numeric Status
        // makes parseInt throw NumberFormatException.
        Integer iStatus = Integer.parseInt(status.toString());
        String strHeaderStringId = "dbr_Queue_StatusCommentHeader_" + iStatus.toString();
        String strTextStringId = "dbr_Queue_StatusCommentText_" + iStatus.toString();
        String strHeaderText = formManager.str(strHeaderStringId);
        String strCommentText = formManager.str(strTextStringId);
        if (!CmnUtil.IsNullOrEmpty(strCommentText))
        {
            // The comment text may contain the placeholder ##-StatusText-##, which is replaced
            // with the row's StatusText, or with an empty string when that field is null.
            int pos = strCommentText.indexOf("##-StatusText-##");
            if (pos>=0)
                strCommentText = strCommentText.replace("##-StatusText-##", (CharSequence) (strStatusText == null ? CmnUtil.EmptyString : strStatusText));
        }

        CmnUtil.showMessage(this, strHeaderText, strCommentText);
    }

    public void onManualQueueStart(FormElement element) throws Exception
    {
        // Manual start applies only when automatic sending is off; in automatic mode the click
        // does nothing.
        if (!pars.IsOnlineQueueEnabled)
        {
            pars.OnlineManualStart = !pars.OnlineManualStart;
            bManualStarted = pars.OnlineManualStart;
            updateQueueStatus();

            // On stop the grid is refreshed at once, because the timer skips its work once neither
            // flag is set.
            if (!pars.OnlineManualStart)
                dataGrid.refresh();
        }
    }

    @Override
    public void onTimer(HandlerTimer timer)
    {
        try
        {
            // A tick does work only while the queue runs or bManualStarted is still set. If
            // OnlineManualStart turns false while bManualStarted is true, this tick still updates
            // the labels and the grid once, then clears the flag so that later ticks idle.
            if (isQueueEnabled() || bManualStarted)
            {
                updateQueueStatus();
                dataGrid.refresh();

                if (!isQueueEnabled()) bManualStarted = false;
            }
        }

        catch (Exception ex)
        {
            // Errors during a refresh are logged and not rethrown out of the timer callback.
            LogHelper.ExceptionWrite(ex);
        }
    }


    /**
     * Runs before each form element is initialized; only the element with id dataGrid (compared
     * case-insensitively) gets the queue's database as its data source.
     */
    private FormManager.RefreshHandle onBeforeInitializeElement = new FormManager.RefreshHandle()
    {
        @Override
        public void onRefreshEvent(FormElement formElement) throws Exception
        {
            if (formElement.ElementId.equalsIgnoreCase("dataGrid"))
                ((FormElementGrid)formElement).setDatabase(_OnSyncQueue.getDatabase());
        }
    };



    public void onResetAttemptsForAllItems(FormElement element) throws Exception
    {
        // Passes null instead of an item id, unlike onResetAttemptsForItem, then reloads the grid
        // so it shows the new counts.
        _OnSyncQueue.resetAttemptCount(null);
        dataGrid.refresh();
    }

    public void onResetAttemptsForItem(FormElement element) throws Exception
    {
        DataKey rowKey = dataGrid.dataItem.getRowAsKey();
        // Nothing happens when the selected row has no ItemId column.
        if (rowKey.containsKey("ItemId"))
        {
            _OnSyncQueue.resetAttemptCount(rowKey.getValue("ItemId").toString());
            dataGrid.refresh();
        }
    }

    public void onRemoveItem(FormElement element) throws Exception
    {
        // Without a selected ItemId no dialog is shown.
        if (CmnUtil.IsNullOrEmpty(dataGrid.dataItem.getField("ItemId")))
            return;

        CmnUtil.showQuestionDialog(this, formManager.str("dbr_Queue_RemoveItemQuestion"), new CmnUtil.DialogCallback()
        {
            @Override
            public void onDialogSelect(boolean isSuccess)
            {
                if(isSuccess)
                {
                    try
                    {
                        // ItemId is read again when the user confirms, so the removal uses the row
                        // selected at that moment.
                        _OnSyncQueue.remove(dataGrid.dataItem.getField("ItemId").toString());
                        dataGrid.refresh();
                    }
                    catch (Exception ex)
                    {
                        // Failures are logged and shown in an alert instead of propagating out of
                        // the dialog callback.
                        LogHelper.ExceptionWrite(ex);
                        CmnUtil.showAlertMessage(PersistentQueueForm.this, ex.getMessage());
                    }
                }
            }
        });
    }

    public void onMoveItemToTop(FormElement element) throws Exception
    {
        DataKey rowKey = dataGrid.dataItem.getRowAsKey();
        if (rowKey.containsKey("ItemId"))
        {
            // Refreshing the grid after the move shows the new order.
            _OnSyncQueue.moveItemToTop(rowKey.getValue("ItemId").toString());
            dataGrid.refresh();
        }
    }

}
