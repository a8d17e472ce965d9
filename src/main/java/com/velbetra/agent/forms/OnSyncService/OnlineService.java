/*
 * Runs a bound service that executes OnSync commands sent through a Messenger and replies to each
 * sender's replyTo Messenger. An EXEC_ONLINE_CMD message carries an OnSyncCommand in obj, which is
 * built into raw bytes and queued. pushQueue starts queued tasks on the thread pool while fewer
 * than two are running, and each task's onPostExecute frees its slot and pulls the next one. Each
 * task sends with a new OnSyncHttpClient, parses the reply and answers with MSG_COMMAND_COMPLETED
 * or MSG_COMMAND_ERROR. Cancel messages remove only waiting tasks, by key or group key. The queue
 * and counter are touched only on the main thread, by the handler and by onPostExecute.
 */
package com.velbetra.agent.forms.OnSyncService;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.Infrastructure.OnSyncHttpClient;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;
import BradeRio.onSyncCommands.TransferCommandParser;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class OnlineService extends Service {

    /**
     * Builder and parser are static and shared; the parser is called from the background threads
     * of concurrent tasks.
     */
    static TransferCommandBuilder cmdBuilder = new TransferCommandBuilder();
    static TransferCommandParser cmdParser = new TransferCommandParser();
    /**
     * Its binder is what onBind hands to clients, so every client message reaches
     * OnSyncIncomingHandler.
     */
    private final Messenger inboundMessenger = new Messenger(new OnSyncIncomingHandler());
    private Queue<OnSyncTask> messageQueue = new LinkedList<OnSyncTask>();
    /**
     * Upper limit on tasks running at once.
     */
    private static final int maxCommandsInProcess = 2;
    /**
     * The number of tasks started but not yet finished; pushQueue increments it and releaseSlot
     * decrements it.
     */
    private int currentItemsInProcess = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return inboundMessenger.getBinder();
    }

    /**
     * obj must be an OnSyncCommand, or the cast throws. If building fails, the exception
     * propagates and nothing is queued or replied.
     */
    private void RequestExecOnlineCmd(Message message) throws IOException, OnSyncException {
        OnSyncCommand onSyncCmd = (OnSyncCommand) message.obj;

        CommandEx cmdEx = cmdBuilder.build(onSyncCmd);

        messageQueue.add(new OnSyncTask(cmdEx.GetRawCommand(), onSyncCmd.getKey(), onSyncCmd.getGroupKey(), message.replyTo));
        pushQueue();
    }

    private void RequestExecLongOnlineCmd(Message message) throws OnSyncException, IOException, jsqlite.Exception {
    }

    private void RequestCancelOnlineCmd(Message msg) {
        Object keyToRemove = msg.obj;

        // A copy is iterated so removals don't disturb the loop. Example: a queue [k1, k2, k1]
        // cancelled with k1 leaves [k2].
        OnSyncTask[] rqArray =messageQueue.toArray(new OnSyncTask[messageQueue.size()]);
        for (OnSyncTask onSyncTask : rqArray) {
            if(onSyncTask.commandKey.equals(keyToRemove)){
                Log.i("OnlineService", "Removing command with key: "+keyToRemove);
                messageQueue.remove(onSyncTask);
            }
        }
    }    private void RequestCancelOnlineCmdGroup(Message msg) {
        Object keyToRemove = msg.obj;

        // Same as key cancellation, but matches groupKey, so one message can drop several waiting
        // commands.
        OnSyncTask[] rqArray =messageQueue.toArray(new OnSyncTask[messageQueue.size()]);
        for (OnSyncTask onSyncTask : rqArray) {
            if(onSyncTask.groupKey.equals(keyToRemove)){
                Log.i("OnlineService", "Removing command with group key: " + keyToRemove);
                messageQueue.remove(onSyncTask);
            }
        }
    }

    /**
     * Example: with 3 queued and none running, two start and the counter reaches 2. The third
     * waits until releaseSlot runs. THREAD_POOL_EXECUTOR lets the two run in parallel instead of
     * on the serial default executor.
     */
    private void pushQueue() {
        while (currentItemsInProcess < maxCommandsInProcess) {
            OnSyncTask task = messageQueue.poll();
            if (task == null)
                return;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            currentItemsInProcess++;
        }
    }

    /**
     * Called from each task's onPostExecute so the next waiting task can take the freed slot.
     */
    private void releaseSlot() {
        currentItemsInProcess--;
        pushQueue();
    }

    /**
     * Pairs the failed command's key with its exception as the obj of a MSG_COMMAND_ERROR reply.
     */
    public class ErrorCommandResult {
        public final Object key;
        public final Exception exception;

        public ErrorCommandResult(Object key, Exception exception) {
            this.key = key;
            this.exception = exception;
        }
    }

    /**
     * One command's send-and-reply cycle. The reply goes to the Messenger that was replyTo on the
     * request.
     */
    class OnSyncTask extends AsyncTask<Void, Void, Void> {

        public final byte[] cmdData;
        private Object commandKey;
        public final Object groupKey;

        private OnSyncCommand resultCmd;
        private Exception exception;
        private final Messenger receiver;


        public OnSyncTask(byte[] cmdData, Object key, Object groupKey, Messenger receiver) {
            this.cmdData = cmdData;
            this.commandKey = key;
            this.groupKey = groupKey;
            this.receiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                OnSyncHttpClient httpClient = new OnSyncHttpClient();
                byte[] result = httpClient.SendCommand(cmdData, null);
                // The raw reply bytes are wrapped in a CommandEx, parsed, and tagged with the
                // request's key.
                resultCmd = cmdParser.Parse(new CommandEx(result));
                resultCmd.setKey(commandKey);
            } catch (Exception ex) {
                exception = ex;
                Log.e("Error", ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The slot is freed before replying, so the queue keeps moving even if the reply can't
            // be delivered.
            releaseSlot();

            Message outgoingMessage;
            // An error wins over a result. With neither, no reply is sent.
            if (exception != null) {
                outgoingMessage = Message.obtain(null, Messaging.MSG_COMMAND_ERROR, new ErrorCommandResult(commandKey, exception));
            } else if (resultCmd != null) {
                outgoingMessage = Message.obtain(null, Messaging.MSG_COMMAND_COMPLETED, resultCmd);
            } else
                return;

            try {
                // Delivery failures, for example when the client has gone away, are only logged.
                receiver.send(outgoingMessage);
            } catch (Exception ex) {
                Log.e("Error", ex.toString());
            }
        }
    }

    class OnSyncIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("OnlineService", "Received: " + msg.what);
            // Codes other than the three handled go to the base Handler. Build errors on EXEC are
            // only printed, and the client gets no reply for them.
            switch (msg.what) {
                case Messaging.EXEC_ONLINE_CMD:
                    try {
                        RequestExecOnlineCmd(msg);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (OnSyncException e) {
                        e.printStackTrace();
                    }
                    break;
                case Messaging.CANCEL_ONLINE_CMD:
                        RequestCancelOnlineCmd(msg);
                    break;
                    case Messaging.CANCEL_ONLINE_CMD_GROUP:
                        RequestCancelOnlineCmdGroup(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("OnlineSyncService", "Received start id " + startId + ": " + intent);
        // START_NOT_STICKY: the system won't recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
