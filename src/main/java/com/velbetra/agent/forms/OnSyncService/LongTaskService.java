/*
 * Runs an Android service that uploads a persistent queue one item at a time. The constructor
 * resets in-process statuses, then starts a timer that ticks every 5000 ms. Each tick posts
 * message 0 to a Handler. On the Handler's thread, the code checks the password flag, the queue
 * conditions and whether the previous upload finished, then marks the top item in process and
 * starts a PersistentOnSyncTask with its bytes. That task sends the data in the background and, on
 * completion, writes an error status or the result data back to the queue. An ongoing notification
 * shows how many items are waiting and is hidden when that count is zero.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;
import Common.Connectivity;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncHttpClient;
import BradeRio.Infrastructure.OnSyncTransport;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.PersistentQueueForm;
import com.velbetra.agent.forms.R;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

public class LongTaskService extends Service
{
    Timer queueTimer = new Timer();
    private final Parameters pars = MnGlobals.getInstance().Pars;
    /**
     * One fixed id serves both notify and cancel, so each show replaces the previous notification
     * and hide removes it.
     */
    private int NOTIFICATION = 345323455;
    private NotificationManager notificationManager;
    private boolean isNotified = false;
    /**
     * Timer period in milliseconds between queue ticks.
     */
    private static final int QUEUE_PERIOD = 5000;
    private PersistentQueue persistentQueue;

    public LongTaskService() {
        try
        {
            persistentQueue = new PersistentQueue();
            // The reset runs before the timer is scheduled, so the first tick sees the queue after
            // it.
            persistentQueue.resetInProcessStatus();
        }
        catch (jsqlite.Exception e)
        {
            LogHelper.ExceptionWrite(e);
        }
        catch (MAException e)
        {
            LogHelper.ExceptionWrite(e);
        }
        catch (IOException e)
        {
            LogHelper.ExceptionWrite(e);
        }
        // Delay 0 makes the first tick immediate. The task runs on the Timer's own thread and only
        // posts a message, so all queue work happens on the Handler's thread.
        TimerTask queueTask = new ProcessQueueTask();
        queueTimer.schedule(queueTask, 0, QUEUE_PERIOD);
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Обрабатывает сообщение
     */
    private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try
            {
                // Until the run password has been checked, ticks return without touching the queue
                // or the notification.
                if(!VelbetraApplication.Current().isRunPasswordChecked())
                    return;

                // The notification is still refreshed here, so it switches to the stopped title
                // and wait icon while transfer is blocked.
                if(!isQueueActive()) {
                    updateNotification();
                    return;
                }

                // Only one upload runs at a time. A task in CREATED or RUNNING status makes this
                // tick a no-op, and the next item starts on a later tick after onPostExecute sets
                // FINISHED.
                if(sendDataTask != null && sendDataTask.getTaskStatus() != PersistentOnSyncTask.TASK_STATUS_FINISHED)
                    return;

                QueueItem item = persistentQueue.getTopItem();
                // An empty queue ends a manual run: OnlineManualStart is cleared, so the queue
                // stays idle afterwards unless IsOnlineQueueEnabled is set.
                if(item == null)
                {
                    sendDataTask = null;
                    pars.OnlineManualStart = false;
                    updateNotification();
                    return;
                }

                updateNotification();

                Log.i("OnlineService", "Executing queue task: " +item.Id);
                // The item is marked with status 4 and the attempt count is bumped before sending,
                // so an attempt is counted even if the task later fails.
                persistentQueue.updateStatus(item.Id, 4,"InProcess");
                persistentQueue.updateAttemptCount(item.Id);
                // The task constructor can throw URISyntaxException. The catch below logs it, and
                // sendDataTask keeps its previous value.
                sendDataTask = new PersistentOnSyncTask(persistentQueue.getBinaryData(item.Id), item.Id);
                sendDataTask.execute();
            }
            catch (Exception e)
            {
                LogHelper.ExceptionWrite(e);
            }
        }
    };

    /**
     * The last started upload; the Handler reads its status to decide whether a new item may
     * start.
     */
    PersistentOnSyncTask sendDataTask = null;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    boolean mAllowRebind;
    /** Called when a client is binding to the service with bindService()*/
    @Override
    public IBinder onBind(Intent intent) { return mBinder; }
    IBinder mBinder;

    @Override
    public boolean onUnbind(Intent intent) { return mAllowRebind; }
    @Override public void onRebind(Intent intent) { }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no new ticks are posted, then pending tick messages are
        // dropped, then the notification is removed.
        queueTimer.cancel();
        timerHandler.removeMessages(0);
        hideNotification();
    }

    private boolean isQueueActive(){
        // Both the network rule and the enable rule must hold.
        return isAllowTransfer() && isQueueEnabled();
    }

    private boolean isQueueEnabled(){
        // The queue runs when it is enabled in the settings or when a manual start is in effect.
        return pars.IsOnlineQueueEnabled || pars.OnlineManualStart;
    }

    private boolean isAllowTransfer(){
        // With the WiFi-only setting off, any connection is allowed; with it on, only WiFi is.
        return !pars.OnlineSyncWifiOnly || Connectivity.isConnectedWifi(getApplicationContext());
    }

    private void updateNotification(){
        int itemsInQueue = persistentQueue.getItemsCountForUpload();
        if (itemsInQueue == 0)  {
            hideNotification();
        } else {
            showNotification(itemsInQueue);
        }
    }
    private void showNotification(int itemsInQueue)
    {
        boolean isActive = isQueueActive();
        // The title and icon reflect whether the queue is active. The text appends the count to
        // the label, so 3 waiting items gives the label followed by "3".
        String title = isActive? MnGlobals.str("dbr_queue_processed") : MnGlobals.str("dbr_queue_stopped");
        String text = MnGlobals.str("dbr_queue_countFilesInQueue") + itemsInQueue;

        int icon = isActive? R.drawable.upload_queue_active : R.drawable.upload_queue_wait;
        Notification notification = new Notification(icon, CmnUtil.EmptyString, System.currentTimeMillis());
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user while items
        // are waiting.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        isNotified = true;
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contents = PendingIntent.getActivity(this, 0, new Intent(this, PersistentQueueForm.class), 0);
        notification.setLatestEventInfo(this, title, text, contents);
        notificationManager.notify(NOTIFICATION, notification);
    }

    private void hideNotification()
    {
        isNotified = false;
        notificationManager.cancel(NOTIFICATION);
    }

    /**
     * Runs on the Timer thread and only forwards each tick to timerHandler.
     */
    class ProcessQueueTask extends TimerTask
    {
        @Override
        public void run() {
            timerHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends one queue item's bytes and records the outcome. Its status moves CREATED, then RUNNING
     * in the background, then FINISHED on the main thread.
     */
    class PersistentOnSyncTask extends AsyncTask<Void, Void, Void> {
        public static final int TASK_STATUS_CREATED = 0;
        public static final int TASK_STATUS_RUNNING = 1;
        public static final int TASK_STATUS_FINISHED = 2;

        /**
         * Passed to the transport as its retry count.
         */
        private static final int MAX_RETRY_COUNT = 0;
        private String id;
        private int taskStatus = TASK_STATUS_CREATED;

        private CommandEx resultCmdEx;
        private Exception exception;

        private final OnSyncTransport onSyncTrans;

        public final byte[] cmdData;

        public PersistentOnSyncTask(byte [] cmdData, String id) throws URISyntaxException {
            this.cmdData = cmdData;
            this.id = id;
            onSyncTrans = new OnSyncTransport(MAX_RETRY_COUNT, new OnSyncHttpClient());
        }

        public int getTaskStatus(){ return taskStatus; }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                // Set on the worker thread as soon as the background work begins.
                taskStatus = TASK_STATUS_RUNNING;
                resultCmdEx = onSyncTrans.doSend(cmdData);
            }
            catch (Exception ex)
            {
                // The exception is kept so that onPostExecute, on the main thread, can write it to
                // the queue item.
                exception = ex;
                LogHelper.ExceptionWrite(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // FINISHED is set before any queue writes, so the next tick may start another item
            // even if the writes below throw.
            taskStatus = TASK_STATUS_FINISHED;
            try
            {
                if (exception != null) {
                    // Status 2 holds the failure; the exception's toString becomes the status
                    // text.
                    persistentQueue.updateStatus(id, 2,exception.toString() );
                    return;
                }

                String cmdName = resultCmdEx.getCommandName();

                // The server answered with its error command; its first string field is stored as
                // the status text.
                if(cmdName.equals("CMD_ONSYNC_ERROR")){
                    String errMsg = "Server error: " + resultCmdEx.GetString(0);
                    persistentQueue.updateStatus(id, 2, errMsg);
                    return;

                }

                // Only these two reply names are accepted as success. Any other name stores status
                // 2 with the whole reply in the text.
                if (!cmdName.equals("CMD_ONSYNC_COMMAND") &&
                        !cmdName.equals("CMD_CRASH_DUMP"))  {
                    persistentQueue.updateStatus(id, 2, "Invalid Command Name: " + resultCmdEx);
                    return;
                }

                // The reply's raw bytes are stored as the item's result.
                persistentQueue.setResultData(id, resultCmdEx.getCurrentRawData());
            } catch (Exception e) {
                LogHelper.ExceptionWrite(e);
            }
        }

    }

}
