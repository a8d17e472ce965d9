/*
 * Abstract base for location tasks. It holds the task identity (group, and an id that becomes a
 * random UUID when none is given), the target accuracy, the status, the last fix and a timeout.
 * Status starts as running; subclasses move it to sleeping and then completed. Fixes enter through
 * onLocationChanged, which forwards them to the abstract doLocationChangedActions. Time is counted
 * by callers through updateElapsedTime, and checkTimeout calls the abstract onTimeout once that
 * total reaches the timeout. The listener and lifecycle hooks do nothing here, so subclasses
 * override the ones they need.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import java.util.UUID;

public abstract class GeoTaskBase {
	// task type
	public static final int TYPE_GET_LOCATION = 0;
	public static final int TYPE_SAVE_LOCATION = 1;
	
	// task status
	public static final int STATUS_RUNNING = 30;
	/**
	 * Status codes run on from 30 (30 to 33), so they never equal the type codes 0 and 1.
	 */
	public static final int STATUS_SLEEPING = STATUS_RUNNING + 1;
	public static final int STATUS_COMPLETED = STATUS_RUNNING + 2;
	public static final int STATUS_INITIALIZED = STATUS_RUNNING + 3;
	
	protected String taskId;
	protected int taskType;
	protected String groupName;
	protected int accuracy;
	protected IGeoMessageListener locationUpdateListener;
	protected int status;
	protected GeoInfo lastGeoInfo;
	
	/**
	 * Used by the shorter constructors; subclasses treat a fix as good enough when its Accuracy is
	 * at most this value.
	 */
	protected static final int defaultTargetAccuracy = 100;
    
	/**
	 * Sum of the amounts passed to updateElapsedTime; setStartTime resets it to zero.
	 */
	private int elapsedTime = 0;
    protected long startTime = 0;
	protected int timeout;
	
    protected GeoTaskBase(String groupName, String taskId, int taskType, int accuracy) {
	    this.groupName = groupName;
	    this.taskId = CmnUtil.IsNullOrEmpty(taskId) ? UUID.randomUUID().toString() : taskId;
	    this.taskType = taskType;
	    this.accuracy = accuracy;
	    this.status = STATUS_RUNNING;
	    // 60 * 1000 * 10 = 600000, which is ten minutes in the millisecond units
	    // GeoTaskSaveLocation compares it with.
	    timeout = 60 * 1000 * 10;
    }
    
    protected GeoTaskBase(String groupName, int taskType) {
	    this(groupName, null, taskType, defaultTargetAccuracy);
    }
    
    protected GeoTaskBase(String groupName, String taskId, int taskType) {
	    this(groupName, taskId, taskType, defaultTargetAccuracy);
    }
    
    /**
     * Only the first call records startTime, because 0 means unset. Every call resets elapsedTime,
     * which restarts the base timeout count.
     */
    protected void setStartTime(long startTime){
        if(this.startTime == 0){
            this.startTime = startTime;
        }

        elapsedTime = 0;
    }
    
    public void setTimeout(int timeout) {
	    this.timeout = timeout;
    }
    
    public int getTimeout() {
	    return timeout;
    }
    
    public void setAccuracy(int accuracy) {
	    this.accuracy = accuracy;
    }
    
    public int getAccuracy() {
	    return accuracy;
    }
    
	public String getGroupName() {
		return groupName;
	}

	public String getTaskId() {
		return taskId;
	}
    
	public int getTaskType() {
		return taskType;
	}
	
	public boolean isCompleted() {
		return status == STATUS_COMPLETED;
	}
	
	public boolean isSleeping() {
		return status == STATUS_SLEEPING;
	}
	
	public boolean isRunning() {
		// An initialized task counts as running too.
		return status == STATUS_RUNNING || isInitialized();
	}
	
	public boolean isInitialized(){
		return status == STATUS_INITIALIZED;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void updateElapsedTime(int amount){
		elapsedTime += amount;
	}
	
	public boolean isTimeout(){
		// For example, with a timeout of 600000 and 1000 added per call, this becomes true after
		// the 600th call.
		return (elapsedTime >= timeout);
	}
	
	protected void checkTimeout() {
		// Calls onTimeout on every call while timed out, so overrides can run more than once.
		if(isTimeout()){
			onTimeout();
		}
	}
	
	// data receive back during task work
	protected void onLocationChanged(GeoInfo geoInfo) {
		doLocationChangedActions(geoInfo);
	}
	
	// data receive back during task work
	protected abstract void doLocationChangedActions(GeoInfo geoInfo);
	
	protected abstract void onTimeout();
	
	// on sync session stop back
	public void onSyncSessionStopped(){}
	
	public void registerLocationUpdateListener(IGeoMessageListener listener) {}
	
	public void unregisterLocationUpdateListener() {}
	
	protected void doPostRegisterActions() {}
	
	/**
	 * The subclasses shown return true when the task is not sleeping, or when a sleeping task
	 * manages to complete.
	 */
	protected abstract boolean tryToWakeUp();
	
	// user cancel
	protected void onCancel(){}
	
	// task start
	protected void onStart(){}
}
