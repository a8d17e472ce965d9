/*
 * Runs OnSync commands straight from a UI Context, without a service. Each command is built into
 * raw bytes and wrapped in an OnSyncDirectTask, which sends it on a background thread through an
 * OnSyncTransport with retry count 7. The reply is parsed back into an OnSyncCommand that carries
 * the original key. On the UI thread, the reply or an error is delivered to an OnSyncClientDirect
 * callback. ExecOnlineCommand starts its task at once and can show a shared progress dialog.
 * ExecOnlineCommandLast keeps only the newest pending task and starts it when isTaskActive is
 * false. Every task's onPostExecute clears that flag and starts the pending task.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.Infrastructure.ConnectorException;
import BradeRio.Infrastructure.OnSyncException;
import BradeRio.Infrastructure.OnSyncHttpClient;
import BradeRio.Infrastructure.OnSyncTransport;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandBuilder;
import BradeRio.onSyncCommands.TransferCommandParser;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import SyncClient.MnGlobals;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velbetra.agent.forms.exception.ConnectionException;

import java.io.IOException;
import java.net.URISyntaxException;

public class OnSyncDirectConnector
{
    /**
     * Callbacks called on the UI thread. commandError receives the key of the failed command.
     */
    public interface OnSyncClientDirect {
        void commandError(Object key, Exception exception);
        void commandReceived(OnSyncCommand cmd);
        void progressMax(Long progressMax);
        void progressCurrent(Long progressCurrent);
    }

    TransferCommandBuilder cmdBuilder = new TransferCommandBuilder();
    TransferCommandParser cmdParser = new TransferCommandParser();

    /**
     * Set when processNextTask launches a task; cleared by any task's onPostExecute.
     */
    private boolean isTaskActive = false;
    private Context ctx;
    /**
     * Holds at most one pending task; a newer call replaces an older task that hasn't started.
     */
    private OnSyncDirectTask nextTask;
    private ProgressDialog progressDialog;

    public OnSyncDirectConnector(Context ctx) {
        super();
        this.ctx = ctx;
    }

    /**
     * Build, URI and IO failures are rethrown as ConnectorException. The dialog is created only
     * when showLoader is true and none is showing, so concurrent commands share one dialog, and
     * whichever task finishes or is cancelled first dismisses it.
     */
    public OnSyncDirectTask ExecOnlineCommand(OnSyncCommand onSyncCmd, OnSyncClientDirect onSyncClientDirect, boolean showLoader) throws OnSyncException, ConnectorException {
        CommandEx cmdEx = null;
        try {
            cmdEx = cmdBuilder.build(onSyncCmd);
        }catch (IOException  ex){
            throw new ConnectorException(ex.getMessage(),ex);
        }
        OnSyncDirectTask syncTask = null;
        try {
            syncTask = new OnSyncDirectTask(cmdEx.GetRawCommand(), onSyncCmd.getKey(), onSyncCmd.getGroupKey(), onSyncClientDirect);
        }
        catch (URISyntaxException uriEx){
            throw new ConnectorException(uriEx.getMessage(), uriEx);
        }catch (IOException ioex){
            throw new ConnectorException(ioex.getMessage(), ioex);
        }
        if(showLoader && (progressDialog == null || !progressDialog.isShowing())){
            progressDialog = ProgressDialog.show(ctx,
                    null,
                    MnGlobals.str("sync_preferences_wait"));
        }
        syncTask.execute();
        return syncTask;
    }

    /**
     * Example: A is called and starts; B and then C arrive while A runs, and C replaces B. When A
     * finishes, C starts and B is never sent.
     */
    public void ExecOnlineCommandLast(OnSyncCommand onSyncCmd, OnSyncClientDirect onSyncClientDirect) throws IOException, OnSyncException, URISyntaxException {
        CommandEx cmdEx = cmdBuilder.build(onSyncCmd);
        OnSyncDirectTask syncTask = new OnSyncDirectTask(cmdEx.GetRawCommand(), onSyncCmd.getKey(), onSyncCmd.getGroupKey(), onSyncClientDirect);
        nextTask = syncTask;
        processNextTask();
    }

    private void processNextTask() {
        if (nextTask == null || isTaskActive)
            return;

        // The flag is set before execute and nextTask cleared after, so a later call during this
        // one only stores its task.
        isTaskActive = true;
        nextTask.execute();
        nextTask = null;
    }

    /**
     * Shows the exception's message in an alert on this connector's Context.
     */
    public void doDefaultProcessing(Exception exception) {
        CmnUtil.showAlertMessage(ctx, exception.getMessage());
    }
    public class OnSyncDirectTask extends AsyncTask<Void, Long, Void> {
        public static final int MAX_RETRY_COUNT = 7;
        public final byte[] cmdData;
        private final OnSyncTransport onSyncTrans;
        private Object commandKey;
        public final Object groupKey;
        private OnSyncClientDirect onSyncClientDirect;

        private OnSyncCommand resultCmd;
        private Exception exception;

        public OnSyncDirectTask(byte[] cmdData, Object key, Object groupKey, OnSyncClientDirect onSyncClientDirect) throws URISyntaxException {
            this.cmdData = cmdData;
            this.commandKey = key;
            this.groupKey = groupKey;
            this.onSyncClientDirect = onSyncClientDirect;
            onSyncTrans = new OnSyncTransport(MAX_RETRY_COUNT, new OnSyncHttpClient());
        }

        /**
         * An IOException is turned into a ConnectionException with the localized missing-network
         * text. Other exceptions are kept as they are.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                doExchange();
            } catch (IOException ioEx){
                exception = new ConnectionException(MnGlobals.str("missing_network_connection"));
                Log.e("Error", ioEx.getMessage(),ioEx);
            } catch (Exception ex) {
                exception = ex;
                Log.e("Error", ex.getMessage(),ex);
            }
            return null;
        }

        /**
         * The parsed reply is tagged with the caller's key so the client can match it to its
         * request.
         */
        private void doExchange() throws URISyntaxException, IOException, OnSyncException {
            CommandEx result = onSyncTrans.doSend(cmdData);
            resultCmd = cmdParser.Parse(result);
            resultCmd.setKey(commandKey);
        }

        /**
         * Example: a value of -100 calls progressMax(100); a value of 40 calls
         * progressCurrent(40).
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            // negative values carry the maximum, positive ones the current progress
            if(values[0] < 0)
                onSyncClientDirect.progressMax(-values[0]);
            else
                onSyncClientDirect.progressCurrent(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The flag is released and any pending task started before this result is delivered,
            // so a callback that calls ExecOnlineCommandLast finds no active task.
            isTaskActive = false;
            processNextTask();

            if (progressDialog != null)
                progressDialog.dismiss();

            // An error takes precedence. If there is neither an error nor a result, no callback
            // fires.
            if (exception != null) {
                onSyncClientDirect.commandError(commandKey, exception);
            } else if(resultCmd != null){
                if(resultCmd.getParamsDictionary().containsKey("SecureToken")) {
                    IOnSyncParam securePar = resultCmd.getParamsDictionary().get("SecureToken");
                }
                onSyncClientDirect.commandReceived(resultCmd);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so no client callback fires
         * for a cancelled task.
         */
        @Override
        protected void onCancelled() {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * A null task is ignored; cancel(true) also interrupts the running background thread.
     */
    public void cancelCurrent(OnSyncDirectTask syncTask){
        if(syncTask != null){
            syncTask.cancel(true);
        }
    }
}
