/*
 * Reports fixes to a registered listener until one meets the target accuracy or the timeout fires.
 * Either way the task goes to sleep and then tries to complete, which sends the last fix and a
 * completion event. Completion needs a listener; without one the task stays sleeping until
 * tryToWakeUp is called with a listener present.
 */
package com.velbetra.agent.forms.GeoService;

public class GeoTaskGetLocation extends GeoTaskBase {

	public GeoTaskGetLocation(String groupName, int accuracy) {
		super(groupName, null, GeoTaskBase.TYPE_GET_LOCATION, accuracy);
	}
	
	@Override
	protected void onTimeout(){
		status = GeoTaskBase.STATUS_SLEEPING;
		trySetCompleteStatus();
	}
	
	@Override
	public void registerLocationUpdateListener(IGeoMessageListener listener) {
		locationUpdateListener = listener;
	}
	
	@Override
	public void unregisterLocationUpdateListener() {
		locationUpdateListener = null;
	}
	
	@Override
	public void doLocationChangedActions(GeoInfo geoInfo) {
		// A fix qualifies when its Accuracy is at most the target; for example, a target of 100
		// and a fix of 35 puts the task to sleep.
		if (geoInfo != null && accuracy >= geoInfo.Accuracy) {
			status = GeoTaskBase.STATUS_SLEEPING;
		}
		
		lastGeoInfo = geoInfo;
		
		// Each fix goes to the listener while completion fails. When completion succeeds,
		// trySetCompleteStatus has already sent the fix.
		if(locationUpdateListener != null && !trySetCompleteStatus()) {
			locationUpdateListener.onGeoTaskDataChanged(this, geoInfo);
		}
	}

	@Override
	public void doPostRegisterActions() {
		if (isRunning()) {
			if(lastGeoInfo != null && locationUpdateListener != null) {
				locationUpdateListener.onGeoTaskDataChanged(this, lastGeoInfo);
			}
		}
	}
	
	@Override
	public boolean tryToWakeUp() {
		if (!isSleeping()) {
			return true;
		} else {
			return trySetCompleteStatus();
		}
	}
	
	/**
	 * Returns true when the task was already completed or completes now, and false when it is not
	 * sleeping or has no listener.
	 */
	private boolean trySetCompleteStatus() {
		boolean bResult = true;
		if (!isCompleted()) {
			if (isSleeping() && locationUpdateListener != null) {
				locationUpdateListener.onGeoTaskDataChanged(this, lastGeoInfo);
				locationUpdateListener.onGeoTaskCompleted(this);
				status = GeoTaskBase.STATUS_COMPLETED;
			} else {
				bResult = false;
			}
		}
		return bResult;
	}
}
