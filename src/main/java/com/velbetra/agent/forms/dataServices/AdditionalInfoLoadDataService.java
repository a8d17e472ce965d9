/*
 * Fetches extra data from the server before a form step goes on, stores the reply in the local
 * database, then either opens a linked form or runs a form callback. A caller picks the target
 * through one of the two public constructors, sets a listener, then calls getAdditionalInfo. The
 * listener supplies the method name, parameters and download message, and it is told of success or
 * failure. The reply arrives asynchronously in the connector callback, which drives the progress
 * dialogs and ends in doNavigate. The rules key decides whether navigation still happens after a
 * load error.
 */
package com.velbetra.agent.forms.dataServices;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.ProgressDialog;
import android.content.Context;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

import java.util.Iterator;
import java.util.Map;

public class AdditionalInfoLoadDataService extends BaseDataService{
	
	private MnBaseForm _parentActivity;
	
	private FormManager.OnLoadAdditionalInfoListener onLoadAdditionalInfoListener;
	/**
	 * Holds the element id when navigating to a form, or the callback method name when isCallback
	 * is true; doNavigate passes it on either way.
	 */
	private String _elementIdOrMethodName;
	private FormElement _formElement;
	private String _linkedFormId;
	private Context _context;
	private FormManager _formManager;
	/**
	 * When true, doNavigate proceeds even after a failed load. It starts true when the form's
	 * default OnSync load mode is 2, and the rules key can override it.
	 */
	public boolean ExecuteIfErrorMode;
	/**
	 * Shared by the request and reply paths: first the download spinner, then the save spinner, so
	 * dismissProgressDialog closes whichever is current.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Remembered so the reply handler stores only responses whose command name matches this
	 * request.
	 */
	private String LoadMethodName;
	
	private boolean isCallback = true;
	private DataKey _rulesKey = null;
		
	/**
	 * Shared setup for both public constructors; the flag picks callback or form navigation in
	 * doNavigate.
	 */
	private AdditionalInfoLoadDataService(OnSyncDirectConnector onSyncDirectConnector, MnBaseForm activity, FormManager formManager, boolean isCallback) {
		super(onSyncDirectConnector);
		ExecuteIfErrorMode = false;
		_context = activity;
		_formManager = formManager;
		this.isCallback = isCallback;
		ExecuteIfErrorMode = activity.getDefaultOnSyncLoadMode() == 2;

	}
	
	/**
	 * Navigation variant: after loading, it opens linkedFormId from the given element, using
	 * rulesKey both for navigation and for the load mode.
	 */
	public AdditionalInfoLoadDataService(OnSyncDirectConnector onSyncDirectConnector, MnBaseForm activity, FormManager formManager, String activatingElementId, String linkedFormId, DataKey rulesKey){
		
		this(onSyncDirectConnector, activity, formManager, false);

		_elementIdOrMethodName = activatingElementId;
		_linkedFormId = linkedFormId;
		_rulesKey = rulesKey;
		initOnSyncLoadMode();
	}
	
	/**
	 * Callback variant: after loading, it runs callbackMethodName on the element. The rules key
	 * comes from the element's update rules, or stays null when no element is given.
	 */
	public AdditionalInfoLoadDataService(OnSyncDirectConnector onSyncDirectConnector, MnBaseForm activity, FormManager formManager, FormElement formElement, String callbackMethodName){
		
		this(onSyncDirectConnector, activity, formManager, true);
		
		_elementIdOrMethodName = callbackMethodName;
		_formElement = formElement;
		if (_formElement != null)
			_rulesKey = formElement.getUpdateRules().getRulesKey();
		initOnSyncLoadMode();
	}
	
	/**
	 * Example: OnSyncLoad "2" sets error mode, any other non-empty value clears it, and a missing
	 * or empty value keeps the form default.
	 */
	private void initOnSyncLoadMode(){
		if (_rulesKey != null && _rulesKey.containsKey("OnSyncLoad")) {
			Object OnSyncLoadMode = _rulesKey.getValue("OnSyncLoad");
			if (!CmnUtil.IsNullOrEmpty(OnSyncLoadMode))
				ExecuteIfErrorMode = _rulesKey.getValue("OnSyncLoad").toString().equals("2");

		}
	}
	
	public void setOnLoadAdditionalInfoListener(FormManager.OnLoadAdditionalInfoListener onLoadAdditionalInfoListener) {
		this.onLoadAdditionalInfoListener = onLoadAdditionalInfoListener;
	}
	
	/**
	 * Requires setOnLoadAdditionalInfoListener first; without a listener it only shows an alert
	 * and loads nothing.
	 */
	public void getAdditionalInfo() throws Exception {
		if (onLoadAdditionalInfoListener == null){			
			CmnUtil.showAlertMessage(_context, MnGlobals.str("dbr_loadInfo_notSetLoadListener"));
		}
		else {
			getAdditionalInfo(onLoadAdditionalInfoListener.getOnSyncMethodName(), onLoadAdditionalInfoListener.getLoadCommandContext(_rulesKey), onLoadAdditionalInfoListener.getDownloadMessage());
		}
	}
	
	/**
	 * Returns silently when the connector, method name or context is missing. Each context entry
	 * becomes one command parameter, whose type ParamConverter picks from the value.
	 */
	public void getAdditionalInfo(String OnSyncMethodName, MADataContext loadContext, String downloadMessage) throws Exception {
		if (connector == null || CmnUtil.IsNullOrEmpty(OnSyncMethodName) || loadContext == null) {
			return;
		}

		LoadMethodName = OnSyncMethodName;
		
		OnSyncCommand command = OnSyncCommandCreator.CreateCommand(OnSyncMethodName);

		Iterator<Map.Entry<String, Object>> iterator = loadContext.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> pair = iterator.next();
			IOnSyncParam param = ParamConverter.getByValue(pair.getKey(), pair.getValue());
			command.addParameter(param);
		}
		
		// The spinner is shown before sending, so every exit path below dismisses it.
		progressDialog = new ProgressDialog(_context);
        progressDialog.setMessage(MnGlobals.str(downloadMessage));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        try{
			connector.ExecOnlineCommand(command,  new OnSyncDirectConnector.OnSyncClientDirect() {
				
				 @Override
			        public void commandReceived(OnSyncCommand command) {
					 try{
						 if ( progressDialog != null) {
							 progressDialog.dismiss();
						  }
						 if (command != null && (command.getParamsDictionary() != null)) {
							 
							 Map<String, IOnSyncParam> paramsDictionary = command.getParamsDictionary();
							 // Replies with any other command name are ignored, and no navigation
							 // follows.
							 if (command.getName().equals(LoadMethodName)) {
								 
								 progressDialog =  new  ProgressDialog(_context);
								 progressDialog.setMessage(MnGlobals.str("dbr_addLoad_saveInfo"));
								 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								 progressDialog.show();
								
								 try {
									 
									SqlHelper.parsAndInsertParamsDictionaryInDatabase(paramsDictionary, "insert or replace into ");
									 
								} catch (Exception fileEx) {
									 if (progressDialog != null) {
										 progressDialog.dismiss();
									 }
									 if (onLoadAdditionalInfoListener != null)
										 onLoadAdditionalInfoListener.errorLoadInfo();

									LogHelper.ExceptionWrite(fileEx);
									CmnUtil.showAlertMessage(_context,	fileEx.getMessage());
									// A failed save counts as a load error, so navigation goes on
									// only in error mode.
									doNavigate(true);
									return;
								}
								 
								 if (progressDialog != null) {
									 progressDialog.dismiss();
									}
								 // Navigation needs the listener to accept the saved data; with no
								 // listener the flow stops here.
								 if (onLoadAdditionalInfoListener != null && onLoadAdditionalInfoListener.successLoadInfo(_rulesKey))
									 doNavigate(false);
								 
							 }
							 
						 }
					 } catch (Exception e2) {
						 // Any other failure in the handler is shown and logged, and it never
						 // leads to navigation.
						 CmnUtil.showAlertMessage(_context, e2.toString());
						 LogHelper.ExceptionWrite(e2);
					 }
					 
				 }

				 @Override
				 public void commandError(Object state, Exception ex) {
					 if ( progressDialog != null) {
						 progressDialog.dismiss();
					  }
					 if (onLoadAdditionalInfoListener != null)
						 onLoadAdditionalInfoListener.errorLoadInfo();
					 
					 LogHelper.ExceptionWrite(ex);
					 // In error mode, navigation waits until the user closes this alert, whatever
					 // the choice.
					 CmnUtil.showAlertNonCancelableMessage(_context, ex.toString(), new CmnUtil.DialogCallback() {
							
						@Override
						public void onDialogSelect(boolean isSuccess) {
							doNavigate(true);
						}
					});
				
				}
	
				@Override
				public void progressMax(Long value) {

				}
	
				@Override
				public void progressCurrent(Long value) {

				}
			}, false);
		} catch (Exception ex) {
			// A send failure dismisses the spinner and rethrows to the caller without calling the
			// listener or navigating.
			if ( progressDialog != null) {
				progressDialog.dismiss();
			 }
			throw ex;
		}
	}
	
	/**
	 * With isLoadError false it always proceeds; with true it proceeds only in error mode. Errors
	 * from doNavigateForm are shown and logged, not thrown.
	 */
	public void doNavigate(boolean isLoadError)
	{
		if ((!isLoadError) || ExecuteIfErrorMode)
		{
		
			if (isCallback) {
				_formManager.doExecuteCallback(_formElement, _elementIdOrMethodName);
			} else {
				try {
					_formManager.doNavigateForm(_elementIdOrMethodName, _linkedFormId, _rulesKey);
				} catch (Exception ex) {
					CmnUtil.showAlertMessage(_context, ex.toString());
					LogHelper.ExceptionWrite(ex);
				}
			}
		}
	}
	
	public void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	

		
	 /**
	  * Sets the client info status back to 0 by running ClientAddress.SetInfoStatus as a
	  * non-query, only when that data method exists; failures are logged, not thrown.
	  */
	 public static void resetClientInfoLoadStatus() {
       	 if (CmnUtil.isMethodExists("ClientAddress.SetInfoStatus")) {
       		 MADataContext localContext = new MADataContext();
       		 localContext.set("Status",0);
       		 DataItem dataItem = localContext.getDataItem("ClientAddress.SetInfoStatus");
       		 try {
				dataItem.refreshNonQuery();
			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
       	 }
   }

}
