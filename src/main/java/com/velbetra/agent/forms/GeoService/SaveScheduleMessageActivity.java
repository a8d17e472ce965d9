/*
 * Shows a one-off alert after a schedule's location-saving task ends, picking the text from the
 * "CompleteStatus" intent extra. "F" and "S" give a plain notice. "T" gives either a timeout
 * notice or, when the saved task data can be read from the application context, a yes/no question
 * whose "yes" re-adds a GeoTaskSaveLocation built from that data. Any other status, or no extras
 * at all, closes the activity at once. Each dialog raises the CmnUtil shown-flag after being shown
 * and lowers it on every button and on cancel, just before finishing.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;

public class SaveScheduleMessageActivity extends Activity {
	
	/**
	 * Built with a fresh MADataContext and used only by getStringFromResources to look up dialog
	 * texts.
	 */
	FormResourceProvider _formResourceProvider;
	/**
	 * These three fields are filled from the application context in onCreate. Any one still null
	 * sends a "T" status to the plain timeout message instead of the retry question.
	 */
	MADataContext _scheduleTaskDataContext = null;
	Integer _accuracy = null;
	String _id = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the status check because every dialog message is looked up through it.
        _formResourceProvider = new FormResourceProvider(this, new MADataContext());
        
        Bundle extras = getIntent().getExtras();
        // Missing extras give a null status, which matches no letter below and ends in finish().
        String CompleteStatus = (extras == null) ? null : extras.getString("CompleteStatus");
                        
        // An exception from a lookup or cast stops reading the remaining keys, so the fields not
        // yet read stay null; it is only logged.
        try {
        	MADataContext ma = VelbetraApplication.Current().getContext();
        	
        	if (ma.IsProperty("SaveLocationTaskDataContext"))
        		_scheduleTaskDataContext = (MADataContext)ma.get("SaveLocationTaskDataContext");
        	if (ma.IsProperty("SaveLocationTaskAccuracy"))
        		_accuracy = (Integer)ma.get("SaveLocationTaskAccuracy");
        	if (ma.IsProperty("SaveLocationTaskId"))
        		_id = (String)ma.get("SaveLocationTaskId");
        	
        }catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
		}           
         
        // The literal is placed first so that a null status falls through to finish() without
        // throwing.
        if ("F".equals(CompleteStatus)) showCommonMessageDialog(getStringFromResources("dbr_Schedule_SaveTaskCompletedWithMock"));
        else if ("S".equals(CompleteStatus)) showCommonMessageDialog(getStringFromResources("dbr_Schedule_SaveTaskCompleted"));
        else if ("T".equals(CompleteStatus)) {
        	// Rebuilding the task needs the data context, accuracy and id, so the retry is offered
        	// only when all three were read.
        	if (_scheduleTaskDataContext == null || _accuracy == null || _id == null )
        		showCommonMessageDialog(getStringFromResources("dbr_Schedule_SaveTaskTimeout"));
    		else
        		showTimeoutMessageDialog(getStringFromResources("dbr_Schedule_SaveTaskTimeoutWithRepeatQuestion"));
        }
        else finish();
    }
    
    private void showCommonMessageDialog(String messageText)
    {
    	new AlertDialog.Builder(this)
    	.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Clears the flag before closing; the cancel listener does the same, so a
		    	// back-button dismissal also clears it.
		    	CmnUtil.setSaveScheduleMessageShownFlag(false);
		    	finish();
		    }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
				CmnUtil.setSaveScheduleMessageShownFlag(false);
				finish();
            }
        })
		.show();
		
		// show() does not block, so this runs while the dialog is already on screen, and the
		// listeners lower the flag later.
		CmnUtil.setSaveScheduleMessageShownFlag(true);
    }
    
    private void showTimeoutMessageDialog(String messageText) {
    	new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
     	.setMessage(messageText)
     	.setPositiveButton(MnGlobals.str("yes"), new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int whichButton) {
     			final SaveScheduleMessageActivity ssma = SaveScheduleMessageActivity.this;
     			try {
     				GeoManager geoManager = VelbetraApplication.Current().getGeoManager();
     				// The group's existing task is removed before the rebuilt one is added with
     				// the same group name, id, accuracy, method names and data context.
     				geoManager.removeTask(ScheduleLocationCollector.geoTaskCompleteLocationGroupName, false);
     				
     				GeoTaskSaveLocation geoTask = new GeoTaskSaveLocation(ScheduleLocationCollector.geoTaskCompleteLocationGroupName,
     						ssma._id, ssma._accuracy, ScheduleLocationCollector.geoTaskCompleteLocationInsertMethod, 
     						ScheduleLocationCollector.geoTaskCompleteLocationUpdateMethod, ssma._scheduleTaskDataContext);
     				geoManager.addTask(geoTask);
     			}
         	   	catch(Exception ex){
         		   LogHelper.ExceptionWrite(ex);
         		}
     			
     			// Runs even when re-adding the task threw, so the activity always closes after
     			// "yes".
     			CmnUtil.setSaveScheduleMessageShownFlag(false);
     			finish();
     		}
     	})
     	.setNegativeButton(MnGlobals.str("no"), new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int whichButton) {
     			CmnUtil.setSaveScheduleMessageShownFlag(false);
     			finish();
     		}
     	})
 		.setOnCancelListener(new DialogInterface.OnCancelListener() {
 			@Override
             public void onCancel(DialogInterface dialog) {
 				CmnUtil.setSaveScheduleMessageShownFlag(false);
 				finish();
             }
         })
     	.show();
     	
     	CmnUtil.setSaveScheduleMessageShownFlag(true);
     }
    
    private String getStringFromResources(String stringId){    	
    	// Dialog texts come from the form resources, while the yes/no button labels come from
    	// MnGlobals.str.
    	return FormManager.str(_formResourceProvider, stringId);
    }
}
