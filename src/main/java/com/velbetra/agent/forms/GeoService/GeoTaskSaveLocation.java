/*
 * Waits for a usable fix and writes it through one of two named database methods: insert first,
 * then update once a save has succeeded. The constructor completes the task at once when neither
 * method name resolves. Fixes go to sleep on target accuracy or a mock flag, and timeouts come
 * from real elapsed time or timer ticks. saveLocation then builds a status string, may show a
 * message activity, and writes through saveLastData. It holds the write back while a sync session
 * runs, until onSyncSessionStopped. saveLastData completes a sleeping task, passes the result to
 * the track task for one group and updates the visit form.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.SyncSession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.RouteList;
import com.velbetra.agent.forms.RouteListMapBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class GeoTaskSaveLocation extends GeoTaskBase {
    public static final String STR_ID_PARAM_NAME = "SaveLocationTaskId";
    public static final String STR_ACCURACY_PARAM_NAME = "SaveLocationTaskAccuracy";
    public static final String STR_DATA_CONTEXT_PARAM_NAME = "SaveLocationTaskDataContext";

    /**
     * The status codes below start lastLocationStatus. saveLocation checks them in the order mock,
     * timeout, cancel, success.
     */
    public static final String STR_COMPLETE_TIMEOUT = "T";

    public static final String STR_COMPLETE_SUCCESS = "S";

    public static final String STR_COMPLETE_WITH_MOCK = "F";

    public static final String STR_COMPLETE_CANCEL = "C";

    /**
     * Fixes that arrive within 3000 ms of the start are ignored, except the one onStart passes
     * with the skip flag.
     */
    public static int INT_SKIP_GEODATA_ON_START_TASK_INTERVAL = 3 * 1000;

	private DataItem _saveItem = null;
	private MADataContext _saveContext;
	private boolean _bLocationSaved = false;
	private String _updateMethodName = null;
	private String _insertMethodName = null;
	private String lastLocationStatus = null;
	private Long lastDetectionTime = null;
	private boolean bLockBySyncSession = false;
	private int timerTicks = 0;
	/**
	 * Once isTimeout sets this, nothing in the class clears it, so the task stays timed out.
	 */
	private int timeoutCondition = -1; // 1 - elapsed time diff, 2 - ticks
	private long lastTimerUpdate = 0;
	/**
	 * Milliseconds between calls to updateElapsedTime.
	 */
	private ArrayList<Long> arrTimerIntervals = new ArrayList<Long>();
	
	private boolean isCompleteMessageShown = false;
	
	public boolean saveOnCancel = true;
	
	// start elapsed time
	private Long startElapsedTime = Long.valueOf(0);
	
    public GeoTaskSaveLocation(String groupName, String taskId, int accuracy, String insertMethodName, String updateMethodName, MADataContext baseContext) {
        super(groupName, taskId, GeoTaskBase.TYPE_SAVE_LOCATION, accuracy);
        
        isCompleteMessageShown = false;
        startElapsedTime = Long.valueOf(0);
        // Must exist before initSaveItem, which takes its data item from this context.
        _saveContext = new MADataContext();

        // set methods
        setDBMethods(insertMethodName, updateMethodName);

        // create item
        initSaveItem();

        // init context
        if(baseContext != null) {
            // Copies only the parameters the save item declares, reading them from baseContext.
            initSaveContext(baseContext);
        }
    }
	
	private void setDBMethods(String insertMethod, String updateMethod) {
		// The task completes when both names are empty, when a named method does not exist (even
		// if the other is valid), or when neither name resolves.
		if (CmnUtil.IsNullOrEmpty(insertMethod) && CmnUtil.IsNullOrEmpty(updateMethod)) {
			status = STATUS_COMPLETED;
			LogHelper.ExceptionWrite(new Exception("Error: GeoTaskSaveLocation with empty methods."));
		} else {
			if (!CmnUtil.IsNullOrEmpty(insertMethod) && CmnUtil.isMethodExists(insertMethod)) {
				_insertMethodName = insertMethod;
			} else if (!CmnUtil.IsNullOrEmpty(insertMethod)) {
				status = STATUS_COMPLETED;
				LogHelper.ExceptionWrite(new Exception(String.format("Error: GeoTaskSaveLocation insertMethod %s not exists.", insertMethod)));
				return;
			}
			
			if (!CmnUtil.IsNullOrEmpty(updateMethod) && CmnUtil.isMethodExists(updateMethod)) {
				_updateMethodName = updateMethod;
			} else if (!CmnUtil.IsNullOrEmpty(updateMethod)) {
				status = STATUS_COMPLETED;
				LogHelper.ExceptionWrite(new Exception(String.format("Error: GeoTaskSaveLocation updateMethod %s not exists.", updateMethod)));
				return;
			}
			
			if (CmnUtil.IsNullOrEmpty(_insertMethodName) && CmnUtil.IsNullOrEmpty(_updateMethodName)) {
				status = STATUS_COMPLETED;
				LogHelper.ExceptionWrite(new Exception("Error: GeoTaskSaveLocation with not exist methods."));
			}
		}
	}
	
	public MADataContext getSaveContext() {
		return _saveContext;
	}
	
	private void initSaveItem() {
		// Uses the update method when there is no insert method, or when a save has succeeded and
		// an update method exists. Otherwise it uses insert. For example, with insert A and update
		// B, the first save uses A and later saves use B.
		String method = (CmnUtil.IsNullOrEmpty(_insertMethodName) || (_bLocationSaved && !CmnUtil.IsNullOrEmpty(_updateMethodName))) ? _updateMethodName : _insertMethodName;
		// Fetches a new item only when the chosen method changes.
		if (_saveItem == null || !method.equals(_saveItem.getMethodName())) {
			_saveItem = _saveContext.getDataItem(method);
		}
	}
	
	private void initSaveContext(MADataContext baseContext) {
		try {
			// Any exception is logged and the context keeps whatever parameters were copied before
			// it.
			ArrayList<String> paramList = _saveItem.getParamList();
			for(String paramName : paramList) {
				_saveContext.set(paramName, baseContext.get(paramName));
			}
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}
	
    @Override
    protected void setStartTime(long startTime) {
	    super.setStartTime(startTime);
	    
	    // Both clock bases are set only once, so a restart keeps the first values.
	    if(startElapsedTime.longValue() == 0){
	        startElapsedTime = SystemClock.elapsedRealtime();
	    }
	    
	    if (lastTimerUpdate == 0) {
	    	lastTimerUpdate = SystemClock.elapsedRealtime();
	    }
	}
    
    @Override
    public void updateElapsedTime(int amount) {
    	super.updateElapsedTime(amount);
    	
    	++timerTicks;

		if (startElapsedTime.longValue() == 0) {
			// If ticks come before a start time, the bases are set one timer interval back, so the
			// first recorded interval equals TIME_TIMER_INTERVAL.
			startElapsedTime = SystemClock.elapsedRealtime() - GeoService.TIME_TIMER_INTERVAL;
		}
		
    	if (lastTimerUpdate == 0) {
    		lastTimerUpdate = SystemClock.elapsedRealtime() - GeoService.TIME_TIMER_INTERVAL;
    	}
    	
    	arrTimerIntervals.add(SystemClock.elapsedRealtime() - lastTimerUpdate);
    	lastTimerUpdate = SystemClock.elapsedRealtime();
    }
    
    @Override
    public boolean isTimeout() {
    	// Condition 1 is real time since start reaching the timeout. Condition 2 is the tick count
    	// exceeding timeout / interval; for example, 600000 / 1000 = 600, so the 601st tick sets
    	// it.
    	if (SystemClock.elapsedRealtime() - startElapsedTime >= timeout) {
    		timeoutCondition = 1;
    	} else if (timerTicks > this.getTimeout() / GeoService.TIME_TIMER_INTERVAL) {
    		timeoutCondition = 2;
    	}
    	
    	return timeoutCondition > 0;
    }
    
    @Override
	protected void onCancel() {
		// Cancel puts the task to sleep and saves with the cancel flag, which gives status C
		// unless a mock fix or a timeout outranks it.
		setSleepingStatus();
		saveLocation(true, false);
	}

	@Override
	protected void onTimeout(){
		setSleepingStatus();
		saveLocation(false, false);
    }
	
	/* (non-Javadoc)
	 * @see com.velbetra.agent.forms.GeoService.GeoTaskBase#doLocationChangedActions()
	 */
	@Override
	public void doLocationChangedActions(GeoInfo geoInfo){
		doLocationChangedActions(geoInfo, false);
	}
	
	/**
	 * Run location changed actions
	 * @param geoInfo - current geo info
	 * @param isSkipStartInterval - don't compute the skip start interval
	 */
	private void doLocationChangedActions(GeoInfo geoInfo, boolean isSkipStartInterval){
		// Uses the real-time base from setStartTime, so early fixes are dropped unless the caller
		// passes the skip flag.
		if (!isSkipStartInterval && SystemClock.elapsedRealtime() - startElapsedTime < INT_SKIP_GEODATA_ON_START_TASK_INTERVAL) {
			return;
		}
		
		// Skip locations with accuracy below 1
		if (geoInfo != null && geoInfo.Accuracy < 1.0f) {
			return;
		}
		
		// A mock fix sends the task to sleep and is stored in lastGeoInfo. Fixes with
		// Accuracy below 1 are dropped before this check.
		if (checkMockLocation(geoInfo)) {
			lastGeoInfo = geoInfo;
		} else {
			// only data source 0 is accepted
			if (geoInfo == null || geoInfo.dataSource != 0) {
				return;
			}
			lastGeoInfo = geoInfo;
			// May put the task to sleep; otherwise the fix is kept and saveLocation below writes
			// it only when an update method exists.
			checkAccuracy(geoInfo);
		}
		
		// Even a fix that does not meet the target is written here when an update method is
		// configured.
		saveLocation(false, false);
	}
	
    @Override
    protected void onStart() {
        // When the distance check fails, the task sets no start time and reads no cached fix.
        if(!checkDistanceBetweenOutletLocationAndLastReceivedLocation()) {
            return;
        }
        
        // Wall-clock milliseconds; the status string later prints them as the start date.
        setStartTime(Calendar.getInstance().getTimeInMillis());
    	
        try {
            // The cached GPS fix bypasses the start skip window through the true flag.
            doLocationChangedActions(VelbetraApplication.Current().getGeoManager().getLastReceivedGPSLocation(), true);
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }
	
	private void checkAccuracy(GeoInfo geoInfo) {
        if (geoInfo != null && accuracy >= geoInfo.Accuracy) {
            setSleepingStatus();
        }
    }
	
	private boolean checkMockLocation(GeoInfo geoInfo) {
		boolean bResult = isMockLocationEnabled(geoInfo);
		
		if(bResult){
			setSleepingStatus();
		}
		
		return bResult;
	}
	
	private boolean isMockLocationEnabled(GeoInfo geoInfo) {
        return geoInfo != null && geoInfo.isMockLocationEnabled;
    }
	
	protected void setSleepingStatus() {
		status = STATUS_SLEEPING;
	}
	
	/**
	 * Returns true only when the GPSInfoForm method exists, the threshold is non-zero, the stored
	 * coordinates parse, and the last GPS fix lies within the threshold. The default is 50, and a
	 * SchCheckLastLocationDistance of 0 makes the check return false. For example, with a
	 * threshold of 50, a fix 30 away passes and one 80 away fails.
	 */
	private boolean checkDistanceBetweenOutletLocationAndLastReceivedLocation() {
        boolean result = false;
        
        double lat;
        double lon;
        GeoManager geoManager;
        
        try {
            geoManager = VelbetraApplication.Current().getGeoManager();
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
            return false;
        }
        
        if(geoManager == null) {
            return false;
        }
        
        GeoInfo lastReceivedGeoInfo = geoManager.getLastReceivedGPSLocation();
        
        if(lastReceivedGeoInfo == null) {
            return false;
        }
        
        if (CmnUtil.isMethodExists("ClientAddressGeoLocation.GPSInfoForm")) {
            int distance = 50;
            
            try {
                DataItem dataItem = _saveContext.getDataItem("Pars.Get");
                 
                dataItem.refresh();
                
                if (dataItem != null && (dataItem.getRowsCount() != 0) && dataItem.isColumnExist("SchCheckLastLocationDistance")) {
                    Object objDistance = dataItem.getField("SchCheckLastLocationDistance");
                    if (!CmnUtil.IsNullOrEmpty(objDistance)) {
                        Double value = Double.parseDouble(objDistance.toString());
                        if (value != null) {
                            // The cast drops the fraction, so 75.9 becomes 75.
                            distance = (int) ((double) value);
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.ExceptionWrite(ex);
            }
            
            if (distance != 0) {
                DataItem dataItem = _saveContext.getDataItem("ClientAddressGeoLocation.GPSInfoForm");

                try {
                    dataItem.refresh();
                    
                    if (dataItem == null || dataItem.getRowsCount() == 0 || !dataItem.isColumnExist("Latitude") || !dataItem.isColumnExist("Longitude")) {
                        return false;
                    }
                    
                    Object objDistance = dataItem.getField("Latitude");
                    
                    if (CmnUtil.IsNullOrEmpty(objDistance)) {
                        return false;
                    }
                    
                    Double value = Double.parseDouble(objDistance.toString());
                    
                    if (value == null) {
                        return false;
                    }
                    
                    lat = (double) value;
                    
                    objDistance = dataItem.getField("Longitude");
                    
                    if (CmnUtil.IsNullOrEmpty(objDistance)) {
                        return false;
                    }
                    
                    value = Double.parseDouble(objDistance.toString());
                    
                    if (value == null) {
                        return false;
                    }
                    
                    lon = (double) value;
                } catch (Exception ex) {
                    LogHelper.ExceptionWrite(ex);
                    return false;
                }

                // The distance uses the stored Latitude and Longitude against the last received
                // GPS fix.
                result = distance >= CmnUtil.getGeoDistance(lat, lon, lastReceivedGeoInfo.Latitude, lastReceivedGeoInfo.Longitude);
            }
        }
        
        return result;
    }
	
	private void saveLocation(boolean bOnCancel, boolean bOnSyncSessionStop) {
		// Stops when the task is completed, has no save item, or is neither sleeping nor able to
		// use an update method.
		if (isCompleted() || _saveItem == null || !(isSleeping() || !CmnUtil.IsNullOrEmpty(_updateMethodName))) {
			return;
		}
		
		if (bOnSyncSessionStop) {
			// After a sync session stops, this writes the status built earlier without rebuilding
			// it.
			saveLastData();
		} else {
			String locationStatus = STR_COMPLETE_SUCCESS;
			
			// No detection time on timeout or on cancel with a fix. Otherwise it is whole seconds
			// since start, so 12500 ms gives 12.
			if(isTimeout() || (bOnCancel && lastGeoInfo != null)) {
                lastDetectionTime = null;
			} else {
                lastDetectionTime = (SystemClock.elapsedRealtime() - startElapsedTime) / 1000;
			}
			
			if (isMockLocationEnabled(lastGeoInfo)) {
				locationStatus = STR_COMPLETE_WITH_MOCK;
			} else if (isTimeout()) {
				locationStatus = STR_COMPLETE_TIMEOUT;
			} else if (bOnCancel) {
				locationStatus = STR_COMPLETE_CANCEL;
			} else {
				locationStatus = STR_COMPLETE_SUCCESS;
			}
			
			lastLocationStatus = locationStatus;
			
			try {
				GeoManager geomanager = VelbetraApplication.Current().getGeoManager();
				
				// The suffix is three provider flags (for example 101 for GPS on, network off,
				// Wi-Fi on), then the GMT offset, battery percent, start and current dates, start
				// and current uptime in seconds, ticks, timeout and timeout condition.
				lastLocationStatus += "_";
				lastLocationStatus += (geomanager.isGpsProviderEnabled()) ? "1" : "0";
				lastLocationStatus += (geomanager.isNetworkProviderEnabled()) ? "1" : "0";
				lastLocationStatus += (geomanager.isWifiEnabled()) ? "1" : "0";
				// Integer division truncates, so +5:30 gives 5.
				int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
				lastLocationStatus += String.format("_GMT%s_", timeZoneOffset);
				
				double batteryLevel = VelbetraApplication.Current().getBatteryStatus();
				// For example, a battery value of 0.85 prints 85.
				lastLocationStatus += String.format("%.0f_", batteryLevel * 100);
				
				lastLocationStatus += DateFormat.format("dd.MM.yyyy kk:mm:ss", startTime);
				lastLocationStatus += "_";
				lastLocationStatus += DateFormat.format("dd.MM.yyyy kk:mm:ss", Calendar.getInstance().getTimeInMillis());
				
				lastLocationStatus += String.format("_%s_%s_%s", startElapsedTime / 1000, SystemClock.elapsedRealtime() / 1000, timerTicks);
				lastLocationStatus += String.format("_%s_%s", timeout, timeoutCondition);
				
			} catch (MAException e) {
				LogHelper.ExceptionWrite(e);
			}
			
			// A timeout message is requested only if no message has been shown.
			// showCompleteMessage also shows at most one per task.
			if (locationStatus.equals(STR_COMPLETE_WITH_MOCK)) {
				showCompleteMessage(STR_COMPLETE_WITH_MOCK);
			} else if (locationStatus.equals(STR_COMPLETE_TIMEOUT) && !isCompleteMessageShown) {
				showCompleteMessage(STR_COMPLETE_TIMEOUT);
			}
			
			// While a sync session runs, the write is held back for onSyncSessionStopped. Once
			// locked, later calls skip writing until that unlock.
			if( SyncSession.CurrentSyncSession != null && SyncSession.CurrentSyncSession.IsStarted ) {
				bLockBySyncSession = true;
			} else if(!bLockBySyncSession) {
				saveLastData();
			}
		}
	}
	
	private void saveLastData(){
		// A fresh context that holds only the location, timing and status fields.
		MADataContext localContext = new MADataContext();
		
		if(lastGeoInfo != null){
			localContext.set("Latitude", lastGeoInfo.Latitude);
			localContext.set("Longitude", lastGeoInfo.Longitude);
			localContext.set("Accuracy", lastGeoInfo.Accuracy);
			localContext.set("DataSource", lastGeoInfo.dataSource);
			Calendar dCal = Calendar.getInstance();
			dCal.setTimeInMillis(lastGeoInfo.Time);
			localContext.set("Time", dCal.getTime());
		}

        localContext.set("LocationTime", lastDetectionTime);
        
        localContext.set("LocationStatus", lastLocationStatus);
        
        try {
	        // LocEnc encodes Latitude, Longitude and Time together; if encoding fails, the row is
	        // written without it.
	        String encValue = FieldEncoder.encode(localContext, new String[] { "Latitude", "Longitude", "Time" });
	        localContext.set("LocEnc", encValue);
        } catch(Exception e) {
        	LogHelper.ExceptionWrite(e);
        }
        
		// Switches to the update method once a save has succeeded.
		initSaveItem();
		int res = 0;
		try {
			res = _saveItem.refreshNonQuery(localContext);
			_bLocationSaved = true;
		} catch (Exception e) {
			// After the first failure, the task marks itself saved and reselects the item, so the
			// retry below can use the update method.
			if(!_bLocationSaved) {
				_bLocationSaved = true;
				initSaveItem();
			}
		}
		
		// run the save again when no rows were affected
		try {
			// res also stays 0 after an exception, so a failed first attempt is retried too.
			if (res == 0) {
				_saveItem.refreshNonQuery(localContext);
			}
			
			// The success message needs the status to start with S and the task to still be
			// sleeping.
			if (lastLocationStatus.startsWith(STR_COMPLETE_SUCCESS) && isSleeping()) {
				showCompleteMessage(STR_COMPLETE_SUCCESS);
			}
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
		
		if (isSleeping()) {
			// A sleeping task completes here even if both writes failed.
			status = STATUS_COMPLETED;
		}

        if(status == STATUS_COMPLETED) {
	        // Only this group copies the result into the common track task.
	        if(!CmnUtil.IsNullOrEmpty(groupName) && groupName.equals("ScheduleCompleteLocation")) {
	            try {
	                GeoTaskNonStopTrackLocation task = (GeoTaskNonStopTrackLocation)VelbetraApplication.Current().getGeoManager().getGeoTask("CommonTrackLocationTask", false);
	                
	                if(task != null) {
	                    task.saveScheduleCompleteLocationInTrackDatabase(lastGeoInfo, lastDetectionTime, lastLocationStatus);
	                }
	            } catch(Exception ex) {
	                LogHelper.ExceptionWrite(ex);
	            }
	        }
	        
			updateVisitStatusInForm();
        }
	}
	
	private void updateVisitStatusInForm(){
		try{
			Activity currentActivity = VelbetraApplication.Current().getCurrentActivity();
			
			// A map route list that needs row descriptions redraws the row now, and a plain
			// RouteList is left alone. Any other screen gets the context stored on the
			// application.
			if(currentActivity != null && currentActivity instanceof RouteListMapBase && ((RouteListMapBase)currentActivity).isNeedRowDescribe()){
				((RouteListMapBase) currentActivity).onDescribeListRow(_saveContext, false);
			}
			// Cant update current visible visit from map2 call, write context for next call
			else if(currentActivity != null && currentActivity instanceof RouteList){
				;
			}
			else{
				VelbetraApplication.Current().setGeoTaskVisitSaveContext(_saveContext);
			}
		} catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velbetra.agent.forms.GeoService.GeoTaskBase#tryToWakeUp()
	 */
	@Override
	public boolean tryToWakeUp() {
		boolean bResult = false;
		
		// A sleeping task retries the save and reports whether it completed, which is false while
		// a sync session holds the write back.
		if (!isSleeping()) {
			bResult = true;
		} else {
			saveLocation(false, false);
			bResult = isCompleted();
		}
		
		return bResult;
	}
	
	@Override
	public void onSyncSessionStopped() {
		// Acts only when a save was held back by a sync session.
		if(!isCompleted() && bLockBySyncSession){
			bLockBySyncSession = false;
			saveLocation(false, true);
		}
	}
	
	private void showCompleteMessage(String completeStatus) {
		// Shows at most one message per task. The flag is set only after startActivity returns, so
		// a failed start can be retried.
		if(!isCompleteMessageShown) {
            try {
            	Context ctx = VelbetraApplication.Current().getApplicationContext();
            	Intent intent = new Intent(ctx, SaveScheduleMessageActivity.class);
            	
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CompleteStatus", completeStatus);
                
                // On timeout, the save context, accuracy and task id are put in the application
                // context, where code outside this task can reach them.
                if (completeStatus.equals(STR_COMPLETE_TIMEOUT)) {
                    MADataContext applicationDataContext = VelbetraApplication.Current().getContext();
                    applicationDataContext.set(STR_DATA_CONTEXT_PARAM_NAME, _saveContext);
                    applicationDataContext.set(STR_ACCURACY_PARAM_NAME, accuracy);
                    applicationDataContext.set(STR_ID_PARAM_NAME, getTaskId());
                }
                
                CmnUtil.setSaveScheduleMessageShownFlag(true);
                Log.d("GeoTaskActivity", "start message");
                
                ctx.startActivity(intent);
            	isCompleteMessageShown = true;
            } catch(Exception ex) {
            	LogHelper.ExceptionWrite(ex);
            }
        }
	}
	
}
