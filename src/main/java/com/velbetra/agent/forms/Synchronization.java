/*
 * Activity screen that lets the user choose a synchronization mode, start or stop a session and
 * watch its progress, while the session itself runs in a bound SynchronizationService reached only
 * through Messenger messages. Once the service connects, a list adapter is created and handed to
 * it, and the buttons are enabled from the state of the static SyncSession.CurrentSyncSession. The
 * service's replies arrive on IncomingHandler: a reported mode updates the dialog and
 * proposedModeItem, and a completion message starts the post-sync chain. That chain reinitializes
 * storage, shows the outcome and checks the run password. After a Completed session it may load
 * global settings, whose loader callbacks resume the chain, and then offers a downloaded update or
 * new messages.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.Common.DisplayedState;
import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;
import SyncClient.SyncSession;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetra.agent.Controls.OnPasswordCheckedListener;
import com.velbetra.agent.Controls.PasswordChecker;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.DefaultMenuFragment;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;
import com.velbetra.agent.forms.dataServices.AdditionalInfoLoadDataService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements IOnGlobalPreferencesLoad so the GlobalPreferencesLoader built in onCreate can report
 * back through successLoadingPreferences and errorLoadingPreferences; returnCancel is overridden
 * with an empty body.
 */
public class Synchronization extends ActionBarActivity 
	implements IOnGlobalPreferencesLoad, IMnBaseForm
{
	/**
	 * Row index picked in the mode dialog, used directly as a SessionModeEnum ordinal. It stays 0
	 * until the user picks a mode or the service reports its current mode.
	 */
	private int proposedModeItem;
	/**
	 * Labels for the mode dialog, in the same order as SessionModeEnum, because the chosen row
	 * index is used as the enum ordinal; three entries, or five when AdvancedSyncModesOn is set.
	 */
	private ArrayList<CharSequence> syncSelectItems = new ArrayList<CharSequence>();
	private ListView lvSyncState;
	private DisplayItemAdapter displayAdapter;
	private AlertDialog syncModeSelectAlert;
	private AlertDialog fullSyncAlert;
	private Button btnStartSession;
	private Button btnSelectMode;
	private Button btnGetGlobalSettings;
	private Button btnSetAuditMode;
	private Button btnSetTPMode;
	
	/**
	 * Assigned in step 1 of doSyncSuccessSteps and passed to the new-messages alert, whose
	 * confirmation opens MessageDescribe.
	 */
	private CmnUtil.DialogCallback messageDialogCallback;
	
	/**
	 * True only while a settings load started by post-sync step 0 is pending; the button sets it
	 * false, so continueSyncSuccessSteps resumes the post-sync chain only for the sync-triggered
	 * load.
	 */
	private boolean isSyncPreferencesLoad;
	protected ActionBar formActionBar;
	private DrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    /** Messenger for communicating with service. */
    private Messenger serviceMessenger;
    /**
     * Guards doUnbindService so unbindService runs once per bind; set right after bindService is
     * called.
     */
    private boolean mIsBound;
    /**
     * Attached as replyTo on every outgoing message so the service can answer; the Handler binds
     * to the looper of the thread that builds the activity, so replies run on the UI thread.
     */
    final Messenger activityMessenger = new Messenger(new IncomingHandler());
    GlobalPreferencesLoader globalPreferencesLoader;

	/**
	 * Class for interacting with the main interface of the serviceMessenger.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// The order matters: the adapter must exist before SetDisplayAdapter sends it to the
		// service, and serviceMessenger must be set before refreshButtonsState, which keeps every
		// button disabled while it is null.
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			displayAdapter = new Synchronization.DisplayItemAdapter();

			lvSyncState.setAdapter(displayAdapter);
			// The new adapter holds no items yet, so getCount returns 0 and the list starts empty.
			displayAdapter.notifyDataSetInvalidated();

			SetDisplayAdapter();

			refreshButtonsState();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the serviceMessenger has been	
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
		}
	};

    /**
     * Also unbinds the preferences loader, then clears the flag so a second call does nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            
            if(globalPreferencesLoader != null)
            {
				globalPreferencesLoader.unbindService();
			}
            
            mIsBound = false;
        }
    }
    
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(this, 
                SynchronizationService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
	}

    @Override
    protected void onDestroy() {
        // Unbinding happens before super.onDestroy so the connection is released while the
        // activity is still valid.
        doUnbindService();
        super.onDestroy();
    }

    
    /** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.synchronization);

		 formActionBar = getSupportActionBar();
		 formActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
		 formActionBar.setDisplayHomeAsUpEnabled(false);
		 
		 formActionBar.setIcon(null);
		 formActionBar.setDisplayUseLogoEnabled(false);
		
		 formActionBar.setTitle(MnGlobals.str("sync_FormCaption"));

		 // Runs after formActionBar is assigned, because the drawer setup calls
		 // setDisplayHomeAsUpEnabled on it.
		 initDefaultMenuFragment();		
		 // Binding completes asynchronously in onServiceConnected; until then serviceMessenger is
		 // null and the refreshButtonsState call below leaves the buttons disabled.
		 doBindService();

		 globalPreferencesLoader = new GlobalPreferencesLoader(this, this);
		 
		    btnGetGlobalSettings = (Button)findViewById(R.id.btnGetGlobalSettings);
			btnGetGlobalSettings.setText(MnGlobals.str("preferences_get_global_settings"));
			// A manual request clears isSyncPreferencesLoad, so the loader's callbacks show their
			// messages but do not continue the post-sync steps.
			btnGetGlobalSettings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(globalPreferencesLoader != null)
					{
						isSyncPreferencesLoad = false;
						globalPreferencesLoader.GetPreferencesFromServer();
					}
				}
			});
			
			// When CmnUtil reports that OfflineClientConfig.Update does not exist, both the button
			// and its container are hidden; the same check gates post-sync step 0.
			if(!CmnUtil.isMethodExists("OfflineClientConfig.Update"))
			{
				btnGetGlobalSettings.setVisibility(View.GONE);
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_btnGetGlobalSettings);
				ll.setVisibility(View.GONE);
			}
		    
		    btnStartSession = (Button)findViewById(R.id.btnStartSession);
		    btnSelectMode = (Button)findViewById(R.id.btnSelectMode);
		    lvSyncState = (ListView)findViewById(R.id.lbSyncState);

			btnSelectMode.setText(MnGlobals.str("sync_selectSyncMode"));
			btnStartSession.setText(MnGlobals.str("sync_StartSynchronization"));

			btnStartSession.setOnClickListener(btnStartSessionListener);
			btnSelectMode.setOnClickListener(btnSelectModeListener);			
		 
			syncSelectItems.clear();
			
			syncSelectItems.add(MnGlobals.str("sync_Short"));
			syncSelectItems.add(MnGlobals.str("sync_Standard"));
			syncSelectItems.add(MnGlobals.str("sync_Full"));
			
			if(MnGlobals.getInstance().Pars.AdvancedSyncModesOn)
			{
				syncSelectItems.add(MnGlobals.str("sync_Copy"));
				syncSelectItems.add(MnGlobals.str("sync_WOnly"));
			} 
			 
			// Built only after the labels are filled, because createSelectSyncModeDialog copies
			// the list into an array at that moment and later changes to syncSelectItems would not
			// appear.
			syncModeSelectAlert = createSelectSyncModeDialog();
		    
		    // Each time the dialog is shown it asks the service for the current mode; the reply
		    // checks the matching row in IncomingHandler.
		    syncModeSelectAlert.setOnShowListener(new DialogInterface.OnShowListener() {
		    	@Override
		    	public void onShow( DialogInterface dialogInterface )
		    	{
		    		RequestGetCurrentMode();
		    	}
		    });
		    
		    syncModeSelectAlert.setButton2(MnGlobals.str("cancel"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		        });
		    
		    // Must come after the mode dialog is created, since createFullSyncAlert takes its
		    // context from syncModeSelectAlert.
		    fullSyncAlert = createFullSyncAlert();
		    
		    refreshButtonsState();
		    
		    btnSetAuditMode = (Button)findViewById(R.id.btnSetAuditMode);
		    btnSetAuditMode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// Writes PPCWorkPlaceId = 3 into Pars; any exception is shown to the user
						// as an alert.
						SqlHelper.ExecuteNonQuery("update Pars set PPCWorkPlaceId = 3", false);
					}
					catch (Exception ex)
					{
						CmnUtil.showAlertMessage(Synchronization.this, ex.getMessage());
					} 
				}
			});

		    btnSetTPMode = (Button)findViewById(R.id.btnSetTPMode);
		    btnSetTPMode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// Same as the button above but writes PPCWorkPlaceId = 1.
						SqlHelper.ExecuteNonQuery("update Pars set PPCWorkPlaceId = 1", false);
					}
					catch (Exception ex)
					{
						CmnUtil.showAlertMessage(Synchronization.this, ex.getMessage());
					} 
				}
			});
	 }	

	private void initDefaultMenuFragment() {
       
		// The drawer is set up only when the layout has drawer_layout and the
		// default_menu_fragment; otherwise the action bar keeps home-as-up disabled from onCreate.
		_drawerLayout = ( DrawerLayout )findViewById( R.id.drawer_layout );
        if ( _drawerLayout != null ) {
            Fragment defaultMenuFragment = getSupportFragmentManager().findFragmentById(R.id.default_menu_fragment);
            if ( ( defaultMenuFragment != null ) ) {
                _drawerToggle = new ActionBarDrawerToggle(
                         this,
                        _drawerLayout,
                        R.drawable.ic_drawer,
                        R.string.loading_data,
                        R.string.loading_data ) {
                    public void onDrawerClosed( View view ) {
                    }

                    public void onDrawerOpened( View drawerView ) {
                    }
                };
                
                _drawerLayout.setDrawerListener( _drawerToggle );
                ( ( DefaultMenuFragment )defaultMenuFragment ).setParentForm( this );
                formActionBar.setDisplayHomeAsUpEnabled(true);
           }
        }
    }
	
	/**
	 * The confirmation cannot be cancelled: Yes commits the Full mode, while No asks the service
	 * for its current mode again, so the dialog's checked row returns to the mode the service
	 * actually holds.
	 */
	private AlertDialog createFullSyncAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(syncModeSelectAlert.getContext());
        builder.setMessage(MnGlobals.str("sync_FullAlert"))
        .setCancelable(false)
        .setPositiveButton(MnGlobals.str("yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	CommitSessionMode();
            }
        })
        .setNegativeButton(MnGlobals.str("no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	RequestGetCurrentMode();
            }
        });
        
        return builder.create();		
	}
	
	private AlertDialog createSelectSyncModeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MnGlobals.str("sync_SelectSyncMode"));

		// Checked item -1 leaves no row selected until the service's MSG_RESPONSE_CURRENT_MODE
		// reply checks one.
		builder.setSingleChoiceItems(syncSelectItems.toArray(new CharSequence[syncSelectItems.size()]), -1, syncModeSelected);
  
		return builder.create();
	}
	
	/**
	 * Three states: with no session or no service connection, every button is disabled; with a
	 * session not started, all are enabled and the main button reads Start; with a started
	 * session, only the main button stays enabled and reads Stop.
	 */
	private void refreshButtonsState()
	{
		if((SyncSession.CurrentSyncSession == null) ||(serviceMessenger == null)){
			btnSelectMode.setEnabled(false);
			
			btnGetGlobalSettings.setEnabled(false);	
			btnStartSession.setEnabled(false);
		} else {
			
			if (!SyncSession.CurrentSyncSession.IsStarted)
			{
				btnStartSession.setText(MnGlobals.str("sync_StartSynchronization"));
	
				btnSelectMode.setEnabled(true);
				
				btnGetGlobalSettings.setEnabled(true);    
				btnStartSession.setEnabled(true);
			}
			else
			{
				btnStartSession.setText(MnGlobals.str("sync_StopSession"));
				
				btnSelectMode.setEnabled(false);
				
				btnGetGlobalSettings.setEnabled(false);
				btnStartSession.setEnabled(true);
			}
		}
	}
	
	private View.OnClickListener btnStartSessionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
				// Starting relabels the button to Stop before sending the request; stopping
				// disables it until the completion message runs completeSyncActions, which
				// refreshes the buttons.
				if (!SyncSession.CurrentSyncSession.IsStarted)
				{
					btnStartSession.setText(MnGlobals.str("sync_StopSession"));
					StartSession();
				}
				else
				{
					btnStartSession.setEnabled(false);
					StopSession();
				}
			}
		};
		
		private View.OnClickListener btnSelectModeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowSelectDialog();
			}
		};
	
	private void ShowSelectDialog() {
  		syncModeSelectAlert.show();
	}

	/**
	 * The row index becomes the mode ordinal. Picking Full keeps the selection dialog open behind
	 * the confirmation, and CommitSessionMode closes it only on Yes; other rows close the dialog
	 * and commit at once.
	 */
	private DialogInterface.OnClickListener syncModeSelected =
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {

			proposedModeItem = item;

			if (SyncSession.SessionModeEnum.values()[proposedModeItem] == SyncSession.SessionModeEnum.Full) {
				fullSyncAlert.show();
			} else {
				dialog.dismiss();
				CommitSessionMode();
			}
		}
	};
	
	/**
	 * Sends the chosen enum value as the message object, then closes the dialog and invalidates
	 * the progress list so it is redrawn.
	 */
	private void CommitSessionMode() { 
	    // 0: set session mode
	    Message msg = Message.obtain(null,
	            SynchronizationService.MSG_CHANGE_SYNC_MODE, 
	            SyncSession.SessionModeEnum.values()[proposedModeItem]);
	 	SendMessage(msg);
	    syncModeSelectAlert.dismiss();
	    displayAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Every request goes through here so replyTo is always set; a RemoteException is only logged
	 * and the request is dropped.
	 */
	private void SendMessage(Message msg){
		msg.replyTo = activityMessenger;

	   // Send the message to the service.
	   try {
	       serviceMessenger.send(msg);
	   } catch (RemoteException e) {
	       Log.e("Error", e.getMessage());
	   }
	}
	
	  private void StartSession(){
		  btnSelectMode.setEnabled(false);
		     
		  btnGetGlobalSettings.setEnabled(false);
		  String updatePath = MnGlobals.getInstance().Pars.ApplicationUpdatesPath;
		  
		  // Очищаем папку с обновлениями перед синхронизацией
		  File updatePathFile = new File(updatePath);
		  // list() returns null when the path is not a readable directory, and then nothing is
		  // deleted; only direct children of the updates folder are removed.
		  String[] children = updatePathFile.list();
		  if (children != null) {
			  for (int i = 0; i < children.length; i++) {
				new File(updatePathFile, children[i]).delete();
			  }
		  }
		     
		  // 1: start session
		  Message msg = Message.obtain(null,
	                SynchronizationService.MSG_START_SESSION, 
	                SyncSession.SessionModeEnum.values()[proposedModeItem]);
		  // The start request carries the mode from proposedModeItem, which is 0 if the user never
		  // chose a mode and the service never reported one.
		  SendMessage(msg);

	   }
	  
	  private void StopSession(){
	     // 2: stop session
	     Message msg = Message.obtain(null,
	                SynchronizationService.MSG_REQUEST_STOP_SESSION);
		  SendMessage(msg);
		}

	  /**
	   * Passes the adapter object itself to the service in the message's obj field so the service
	   * can use it to show session progress.
	   */
	  private void SetDisplayAdapter(){
		     // 3: set display adapter
		     Message msg = Message.obtain(null,
		                SynchronizationService.MSG_SUBSCRIBE_TO_DISPLAY, 
		                displayAdapter);
			  SendMessage(msg);
	  }
	  
	  private void RequestGetCurrentMode(){
			// 4: request current session mode
			Message msg = Message.obtain(null,
	               SynchronizationService.MSG_REQUEST_CURRENT_MODE);
	  
	  	  SendMessage(msg);
	  }
	  
	  /**
	   * Runs when the service reports completion. Buttons are refreshed first so they reflect the
	   * ended session; if any reinitialization step throws, the rest are skipped, the error is
	   * logged and shown, and the completion message and later steps never run.
	   */
	  private void completeSyncActions()
		{
			refreshButtonsState();
			
			try {
				// Инициализация БД
				VelbetraApplication.Current().getStorage().initialize();
				// При синхронизации устанавливаем язык рабочей базы
				MnGlobals.getInstance().RM.setCurentLocale(MnGlobals.getInstance().Pars.Language);
				// Сообщаем менеджеру геолокации о завершении синхронизации
                VelbetraApplication.Current().getGeoManager().onSyncSessionStopped(SyncSession.CurrentSyncSession.getStatus());
                VelbetraApplication.checkLocationTracking();

                OnlineOrderManager.updateOnlineOrdersWidget(Synchronization.this);

				Parameters.fixLanguageCode();

				// При синхронизации убираем информацию о том, что данные клиента уже загружены.
				AdditionalInfoLoadDataService.resetClientInfoLoadStatus();

				// Сбрасываем флаг, что запрос ключа API АЭ идёт
				CmnUtil.checkAndClearAPIKeyPreferences(Synchronization.this);

				showSyncCompleteMessage();
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
				CmnUtil.showAlertMessage(this, e.toString());
			}	        
		}
	  
	  private void showSyncCompleteMessage() {
		  String msg;
		  // Completed, Canceled and DBError each get their own text; any other status shows the
		  // generic error text followed by the session's transmission mode.
		  if (SyncSession.CurrentSyncSession.getStatus() == SyncSession.CompletionStatusEnum.Completed) {
			  msg = MnGlobals.str("syncform_syncsessioncompleted");
		  } else if (SyncSession.CurrentSyncSession.getStatus() == SyncSession.CompletionStatusEnum.Canceled) {
			  msg = MnGlobals.str("syncform_sessioncancelled");
		  } else if (SyncSession.CurrentSyncSession.getStatus() == SyncSession.CompletionStatusEnum.DBError) {
			  msg = MnGlobals.str("syncform_session_db_error");
		  } else {
			  msg = MnGlobals.str("syncform_sessionerror") + SyncSession.CurrentSyncSession.getTransmissionMode();
		  }
		  
		  // The non-cancelable message must be dismissed before the run-password check begins.
		  CmnUtil.showAlertNonCancelableMessageFromHTMLText(this, msg, new CmnUtil.DialogCallback() {
			  
			@Override
			public void onDialogSelect(boolean isSuccess) {
				checkPasswordOnCompleteSync();
			}
		}); 
	  }
	  
	    private void checkPasswordOnCompleteSync() {
	        PasswordChecker passwordChecker = new PasswordChecker(this);
	        // Proceeds at once when the password was already checked for this run or
	        // checkRunPassword returns true; otherwise onPasswordCheckedListener resumes the flow
	        // later.
	        if (VelbetraApplication.isRunPasswordChecked() || passwordChecker.checkRunPassword(onPasswordCheckedListener)) {
	            doAfterCheckPasswordSteps();
	        }
	    }
	    
	    private OnPasswordCheckedListener onPasswordCheckedListener = new OnPasswordCheckedListener() {

			@Override
			public void onPasswordChecked(boolean isAccessGranted, Bundle extras) {
				if (isAccessGranted) {
					doAfterCheckPasswordSteps();
				} else {
					// A refused password ends the whole application instead of returning to the
					// form.
					CmnUtil.killApplication();
				}
			}
	    	
	    };
	    
	    private void doAfterCheckPasswordSteps() {
	  	  try
	  	  {
			// Only a Completed session leads to further work; the cancelled and failed branches
			// call methods that do nothing.
			if (SyncSession.CurrentSyncSession.getStatus() == SyncSession.CompletionStatusEnum.Completed) {
			  
			  	doSyncSuccessSteps(0);
			  
			  } else if (SyncSession.CurrentSyncSession.getStatus() == SyncSession.CompletionStatusEnum.Canceled) {
			  
			  	doSyncCancelledSteps();
			  
			  } else {
			  
			  	doSyncFailedSteps();
			  
			  }
	  	  }
	  	  catch(Exception ex) 
	  	  {
	  		CmnUtil.showAlertMessage(this, ex.toString());
	  		LogHelper.ExceptionWrite(ex);
	  	  }
	    }
	    
	    private void doSyncCancelledSteps() {
	    	// No actions
	    }
	    
	    private void doSyncFailedSteps() {
	    	// No actions
	    }
	  
	  // step 0: initial step after successful sync, step 1: check for update and new messages
	  private void doSyncSuccessSteps(int step) throws Exception {

		// Step 0 has no break, so it falls through into step 1. It returns early only when
		// GetPreferencesFromLocalDB reports a load was started, and the loader callback later
		// re-enters with step 1. Example: with OfflineClientConfig.Update absent, step 0 goes
		// straight to the update and message checks.
		switch (step) {
		case 0:
			
			//Check need update global settings
			if(CmnUtil.isMethodExists("OfflineClientConfig.Update")){
				isSyncPreferencesLoad = true;
				
				if(globalPreferencesLoader.GetPreferencesFromLocalDB()){
					return;
				}
			}
		case 1:
			
			// checkUpdate already shows its install prompt when it returns true, and the && then
			// skips the new-messages check, so messages are offered only when no update file
			// exists.
			if(!checkUpdate() && MessageDescribe.checkNewMessages()) {
				
				messageDialogCallback = new CmnUtil.DialogCallback() {
					
					@Override
					public void onDialogSelect(boolean isSuccess) {
						
						// The OnlyNew = 1 key is stored in the application context under
						// MessageDescribe's input-params field name before that form is started.
						DataKey key = new DataKey();
						key.set("OnlyNew", 1);
						
						try {
							VelbetraApplication.Current().getContext().set(CmnUtil.getInputFormParamsFieldName(MessageDescribe.class), key);
						    } catch (MAException e) {
							CmnUtil.showAlertMessage(Synchronization.this, e.toString());
							LogHelper.ExceptionWrite(e);
						}
						
						Intent navigateIntent = new Intent(Synchronization.this, MessageDescribe.class);
						navigateIntent.putExtra("ParametersPassed", 1);
						startActivityForResult(navigateIntent, 2);
					}
				}; 
				CmnUtil.showAlertMessage(this, MnGlobals.str("syncform_newmessagesexists"), messageDialogCallback);
			} 
			break;
		default:
			break;
		}
			}

	private boolean checkUpdate() {
		final String updatePath = MnGlobals.getInstance().Pars.ApplicationUpdatesPath;
		File updatePathFile = new File(updatePath);
		// A null result, meaning the path is not a readable directory, counts the same as no
		// update files.
		final File[] files = updatePathFile.listFiles(new FilenameFilter() 
		{
		    public boolean accept(File dir, String name)
		    {
		        return name.endsWith(".apk");  
		    }
		});
	    
	    if(files != null && files.length > 0) {
	    	
			// The method returns true as soon as the question is shown, whatever the user later
			// answers.
			CmnUtil.showQuestionDialog(this, MnGlobals.str("syncform_installupdatequestion"), new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean isSuccess) {
					if(isSuccess) {
	    	    		// listFiles gives no ordering guarantee, so with several .apk files the
	    	    		// one offered is whichever is listed first.
	    	    		File file = files[0].getAbsoluteFile();
	    	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    	    		// The file is shared through a FileProvider content URI whose authority is
	    	    		// the package name plus ".fileprovider", and the read grant lets the
	    	    		// installer open it.
	    	    		intent.setDataAndType(FileProvider.getUriForFile(Synchronization.this, getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
	    	    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	    		startActivity(intent);
					}
				}

			});
	    	
	    	return true;

	    }
	    return false;
	}
	  
	  class IncomingHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case SynchronizationService.MSG_RESPONSE_CURRENT_MODE: // current session mode reported by the service
				    	// The reported mode's ordinal both checks that row and replaces
				    	// proposedModeItem, so the next commit or start uses the service's mode
				    	// unless the user picks another.
				    	SyncSession.SessionModeEnum mode = (SyncSession.SessionModeEnum)msg.obj;
				    	syncModeSelectAlert.getListView().setItemChecked(mode.ordinal(), true);
				    	proposedModeItem = mode.ordinal();
				    	break;
	            case SynchronizationService.MSG_SESSION_COMPLETED: // synchronization completed
	            	completeSyncActions();
	            	break;
	            default:
	                super.handleMessage(msg);
	            }
	        }
	    }
	  
	  /**
	   * Holds the latest array given to setDataItems; a null array counts as zero rows, and
	   * setDataItems does not notify the list, so a redraw needs a separate notify call.
	   */
	  public class DisplayItemAdapter extends BaseAdapter {
			
		private DisplayedState.DisplayItem[] reviews;
		 
		public void setDataItems(DisplayedState.DisplayItem[] items) {
			reviews = items;
		}
		
		@Override
		public int getCount() {
			return reviews == null ? 0 : reviews.length;
		}
	 
		@Override
		public Object getItem(int position) {
			return reviews[position];
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DisplayedState.DisplayItem item = reviews[position];
			
			View view;
			 
			// Reuses a recycled row view when the list offers one and inflates a new one only
			// otherwise.
			if(convertView != null) {
				view = convertView;
			}else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sync_list_item, parent, false);
			}
			
			TextView tvName =  (TextView)view.findViewById(R.id.display_item_name);
			tvName.setText(item.Name);
	 
			TextView tvValue = (TextView)view.findViewById(R.id.display_item_value);
			tvValue.setText(item.Value);
 
			return view;
		}
		 
	}

	@Override
	public void onBackPressed() {
		
		// Back leaves the form only when no session is running; it then opens the main form with
		// CLEAR_TOP and finishes, while during a session the key press is ignored.
		if(SyncSession.CurrentSyncSession == null || !SyncSession.CurrentSyncSession.IsStarted){
			
			Intent myIntent = new Intent(Synchronization.this, MnBaseForm.getMainFormClass()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(myIntent);		        
	        finish();
		}
	}

	@Override
	public void returnCancel() {
	}

	@Override
	public void successLoadingPreferences(boolean successfullyUpdatedAllPreferences, boolean isDataSchemeChange) {
		
		String info;

		// A data-scheme change lets the user choose between starting a sync and closing. Start
		// sync forces Full mode, commits it and starts a session at once; Close continues the
		// post-sync steps, which happens only if this load came from step 0.
		if(isDataSchemeChange){
			
			if(successfullyUpdatedAllPreferences)
			{
				info = MnGlobals.str("sync_change_data_scheme_info_success");
			}
			else
			{
				info = MnGlobals.str("sync_change_data_scheme_info_error");
			}
			
			CmnUtil.showQuestionDialog(this, info, MnGlobals.str("sync_change_data_scheme_message_start_sync"), MnGlobals.str("sync_change_data_scheme_message_close"), new CmnUtil.DialogCallback() {
			
			@Override
				public void onDialogSelect(boolean isSuccess) {
					try {
						if(isSuccess)
						{
							// The Full ordinal is set first so that both the mode change and the
							// start request carry Full.
							proposedModeItem = SyncSession.SessionModeEnum.Full.ordinal();
							
							btnStartSession.setText(MnGlobals.str("sync_StopSession"));
							CommitSessionMode();
							StartSession();
						}
						else
						{
							continueSyncSuccessSteps();
						}
					} catch (Exception e) {
						LogHelper.ExceptionWrite(e);
					}
				}
			});
		}
		else
		{
			if(successfullyUpdatedAllPreferences)
			{
				info = MnGlobals.str("preferences_success_load_settings");
			}
			else
			{
				info = MnGlobals.str("preferences_success_load_settings_with_error");
			}
			
			 // Without a scheme change the result is only reported, then the post-sync chain
			 // continues if it was waiting on this load.
			 CmnUtil.showAlertMessage(this, info);
			
			 continueSyncSuccessSteps();
		}	
	}

	@Override
	public void errorLoadingPreferences(String error) {
		// A failed load shows a generic message, logs the error text (a logging IOException is
		// logged in turn) and still lets the post-sync chain go on.
		CmnUtil.showAlertMessage(this, MnGlobals.str("preferences_error_load_settings"));
		try {
			LogHelper.ErrorWrite(error);
		} catch (IOException e) {
			LogHelper.ExceptionWrite(e);
		}
		continueSyncSuccessSteps();
	}

	/**
	 * When the settings were loaded by post-sync step 0, goes on with the remaining post-sync steps.
	 */
	private void continueSyncSuccessSteps() {
		if(isSyncPreferencesLoad)
		{
			try {
				// The flag is cleared before step 1 runs, so a second loader callback cannot
				// repeat the update and message checks.
				isSyncPreferencesLoad = false;
				doSyncSuccessSteps(1);
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
		}
	}
}
