/*
 * Bound service that runs a synchronization session in the background and reports progress to one
 * client through a Messenger. Clients send mode changes, start and stop requests, a display
 * subscription and mode queries to IncomingHandler. A start runs SynchronizeTask, which holds a
 * wake lock while the session runs and refreshes the subscribed adapter whenever the shared
 * display state changes. When the task ends, SessionCompleted releases the wake lock and sends
 * MSG_SESSION_COMPLETED to the subscribed client. A client that has not subscribed gets no
 * progress refresh and no completion message.
 */
package com.velbetra.agent.forms;

import SyncClient.Common.DisplayedState;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

public class SynchronizationService extends Service {
    /**
     * Message codes carried in msg.what; MSG_RESPONSE_CURRENT_MODE and MSG_SESSION_COMPLETED go
     * back to the client, and IncomingHandler handles the rest.
     */
    static final int MSG_CHANGE_SYNC_MODE = 0;
    static final int MSG_START_SESSION = 1;
    static final int MSG_REQUEST_STOP_SESSION = 2;
    static final int MSG_SUBSCRIBE_TO_DISPLAY = 3;
    static final int MSG_REQUEST_CURRENT_MODE = 4;
    static final int MSG_RESPONSE_CURRENT_MODE = 5;
    static final int MSG_SESSION_COMPLETED = 6;
    /**
     * Its binder is what onBind returns, so every client message arrives at IncomingHandler.
     */
    final Messenger serviceMessenger = new Messenger(new IncomingHandler());
    private Synchronization.DisplayItemAdapter displayAdapter;
    /**
     * The replyTo of the last display subscription, and the only receiver of the completion
     * message.
     */
    private Messenger clientMessenger;
    PowerManager.WakeLock wakeLock;

    private MnGlobals globals = MnGlobals.getInstance();
    /**
     * Shared display state whose rows back the subscribed adapter and whose changes drive progress
     * updates.
     */
    protected DisplayedState display = DisplayedState.getCurrent();
    private SyncSession syncSession = new SyncSession(SyncSession.SessionModeEnum.Standard);

    @Override
    public void onCreate()
    {
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, while a session runs; SynchronizeTask acquires it and
        // SessionCompleted releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SyncClient");
    	try {
			// Restores the previous session result before any client binds.
			syncSession.LoadPreviousSessionResult();
		} catch (IOException e) {
			Log.e("Error", e.getMessage());
		}
        display.setManagerId(globals.Pars.ClientId);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	SyncSession.SessionModeEnum iSyncMode;

            switch (msg.what) {
                case MSG_CHANGE_SYNC_MODE:
                	// msg.obj must hold a SessionModeEnum or the cast throws.
                	iSyncMode = (SyncSession.SessionModeEnum)msg.obj;
                	syncSession.setMode(iSyncMode);
                	break;
                case MSG_START_SESSION:
                	// Each start creates a new task, because an AsyncTask instance can run only
                	// once.
                	SynchronizeTask sTask = new SynchronizeTask();
                	sTask.execute();
                    break;
                case MSG_REQUEST_STOP_SESSION:
                	syncSession.StopSession();
                    break;
                case MSG_SUBSCRIBE_TO_DISPLAY:
                	// msg.obj carries the adapter object itself, which works only when the client
                	// runs in the same process.
                	displayAdapter = (Synchronization.DisplayItemAdapter)msg.obj;
                	displayAdapter.setDataItems(display.getRows());
                	displayAdapter.notifyDataSetInvalidated();
                	// A later subscription replaces both the adapter and the reply target.
                	clientMessenger = msg.replyTo;
                	break;
                case MSG_REQUEST_CURRENT_MODE:
					try {
						// The reply goes to the requester's replyTo, not to the subscribed client.
						msg.replyTo.send(Message.obtain(null, MSG_RESPONSE_CURRENT_MODE, syncSession.getMode()));
					} catch (RemoteException e) {
						Log.e("Error", e.toString());
					}
					break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    public class SynchronizeTask extends AsyncTask<Void, Void, Void>
    implements DisplayedState.INotifyChange
    {
    	
    	public SynchronizeTask() {}

    	@Override
		protected Void doInBackground(Void... inParams) {
			try
			{
				// Registering before the session starts lets each display change during the
				// session reach onChange.
				display.setChangedListener(this);
			  	wakeLock.acquire(); 
			  	// Runs the whole session on this background thread; any exception marks the
			  	// session as errored with a formatted message instead of escaping.
			  	syncSession.StartSession();
			}
			catch(Exception e)
			{
				System.out.print(e.toString());
				syncSession.setStatus(SyncSession.CompletionStatusEnum.Error);
				syncSession.setTransmissionMode(String.format(MnGlobals.str("sync_show_error"), e.getMessage(), e.getClass().getSimpleName()));
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void ... inParams) {
			if (displayAdapter != null)
				displayAdapter.notifyDataSetInvalidated();
		}
		
		@Override
		protected void onCancelled()
		{

		}

		@Override
        protected void onPostExecute(Void inResult)
        {
        	SessionCompleted();
        }
    	
    	@Override
    	public void onChange() {
    		// Moves the adapter refresh onto the UI thread through onProgressUpdate.
    		publishProgress();
    	}
    }
    
    private void SessionCompleted()
    {
		// Runs on the UI thread after the task, whether the session succeeded or failed.
		wakeLock.release();
		if (clientMessenger == null)
			return;
		try {
			clientMessenger.send(Message.obtain(null, MSG_SESSION_COMPLETED ));
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}

    }
}
