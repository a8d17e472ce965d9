/*
 * Keeps location tasks in a running list and a sleeping list, and binds to GeoService so that
 * device location tracking is on while tasks are running. Binding is asynchronous: startService
 * only requests the bind, and when the connection arrives the manager registers its result
 * callback and starts tracking if tasks are waiting. Fixes come back through that callback, are
 * cached per source, and are passed to each running task. After every task event, processTaskStop
 * moves a task that no longer runs to the sleeping list or drops it. Timer ticks advance elapsed
 * time, check timeouts and try to wake sleeping tasks, and each such pass stops tracking when no
 * task is left running.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.SyncSession;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.velbetra.agent.Helpers.HandlerTimer;
import com.velbetra.agent.Helpers.IGlobalTimerTickListener;

import java.util.ArrayList;
import java.util.Calendar;

public class GeoManager implements IGlobalTimerTickListener {

	/**
	 * Set as replyTo on outgoing messages; its handler has no cases, so every reply goes to the
	 * default Handler handling.
	 */
	final Messenger managerMessenger = new Messenger(new IncomingHandler());
	private Messenger serviceMessenger;

	private boolean isServiceStarted;
	private Intent serviceIntent = null;
	private Context applicationContext;
	
	/**
	 * Tasks that get location fixes and timer ticks; whenever a pass leaves this empty, tracking
	 * is stopped.
	 */
	private ArrayList<GeoTaskBase> runningTaskList = new ArrayList<GeoTaskBase>();
	private ArrayList<GeoTaskBase> sleepingTaskList = new ArrayList<GeoTaskBase>();

	/**
	 * Written only by the result callback, one slot per data source, and kept after tracking
	 * stops.
	 */
	private GeoInfo _lastReceivedGPSGeoInfo;
	private GeoInfo _lastReceivedNetworkGeoInfo;

	private IGeoService service = null;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
			}
		}
	}

	public GeoManager(Context context) {
		applicationContext = context;
	}

	public void onDestroy() {
		stopService();
		runningTaskList.clear();
		sleepingTaskList.clear();
	}

	/**
	 * taskCount is taken before the running pass on purpose: processTaskStop appends stopped tasks
	 * to the end of the sleeping list, so the second loop visits only tasks that were already
	 * sleeping.
	 */
	public void onSyncSessionStopped(SyncSession.CompletionStatusEnum completeStatus) {
		int taskCount = sleepingTaskList.size();
		int i;
		for (i = 0; i < runningTaskList.size(); i++) {
			GeoTaskBase task = runningTaskList.get(i);
			task.onSyncSessionStopped();
			// processTaskStop removed the task at index i, so the next task shifted down and i
			// must be revisited.
			if (processTaskStop(task)) {
				// task was stopped
				i--;
			}
		}
		for (i = 0; i < taskCount; i++) {
			GeoTaskBase task = sleepingTaskList.get(i);
			task.onSyncSessionStopped();
			if (task.isCompleted()) {
				// Both i and the snapshot count are decremented so the loop stays within the
				// originally sleeping tasks after the list shrinks.
				sleepingTaskList.remove(task);
				i--;
				taskCount--;
			} else if (task.isRunning()) {
				// put this task again to active task list
				addTask(task);
				sleepingTaskList.remove(i);
				i--;
				taskCount--;
			}
		}
		if (runningTaskList.size() == 0) {
			stopLocationTracking();
		}
	}

	/**
	 * Returns true at once if already bound; otherwise it returns the bindService result. The
	 * service field stays null until onServiceConnected runs, so code that calls this still sees
	 * no service.
	 */
	public boolean startService() {
		boolean result = true;
		if (!isServiceStarted()) {
			if (serviceIntent == null) {
				serviceIntent = new Intent(applicationContext, GeoService.class);
			}
			isServiceStarted = applicationContext.bindService(serviceIntent,
					svcConn, Context.BIND_AUTO_CREATE);
			result = isServiceStarted();
		}
		return result;
	}

	/**
	 * Runs from onServiceConnected once the service field is set; the callback is registered
	 * before tracking starts so the first fixes have a receiver.
	 */
	private void onServiceStarted() {
		try {
			service.setGeoResultCallback(geoServiceCallback);
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
		if (runningTaskList.size() > 0) {
			startLocationTracking();
		}
	}

	/**
	 * Tracking is stopped before unbinding. If any step throws, the remaining steps are skipped,
	 * but the state is still reset.
	 */
	public void stopService() {
		if (isServiceStarted()) {
			try {
				stopLocationTracking();
				applicationContext.unbindService(svcConn);
				applicationContext.stopService(serviceIntent);
			} catch (Exception e) {
				Log.e("Error", e.toString());
			} finally {
				onServiceStoped();
			}
		}
	}

	/**
	 * Shared reset for stopService, disconnection and the service-destroyed callback; the task
	 * lists are kept, so a later addTask binds again.
	 */
	private void onServiceStoped() {
		service = null;
		serviceMessenger = null;
		isServiceStarted = false;
	}

	public boolean isServiceStarted() {
		return isServiceStarted;
	}

	/**
	 * onStart runs first and the resulting state decides placement. A completed task is ignored,
	 * and one that is sleeping goes to the sleeping list. A running task is appended: if unbound,
	 * binding starts and onServiceStarted later stamps all start times. If tracking is already on,
	 * only this task's start time is set, and if the service is bound but not tracking,
	 * startLocationTracking restamps every running task. While the bind is pending, the service is
	 * null and nothing more happens here.
	 */
	public void addTask(GeoTaskBase taskToAdd) {
		if (!taskToAdd.isCompleted()) {
			taskToAdd.onStart();
			if (taskToAdd.isSleeping()) {
				processTaskStop(taskToAdd);
			} else if (taskToAdd.isRunning()) {
				runningTaskList.add(taskToAdd);

				if (!isServiceStarted()) {
					startService();
				} else {
					if (service != null) {
						if (!isLocationTracking()) {
							startLocationTracking();
						} else {
							taskToAdd.setStartTime(Calendar.getInstance()
									.getTimeInMillis());
						}
					}
				}
			}
		}
	}

	/**
	 * A remote failure counts as not tracking, which makes addTask ask for tracking to start.
	 */
	private boolean isLocationTracking() {
		boolean result = false;
		try {
			result = service.isLocationTracking();
		} catch (RemoteException e) {
			result = false;
			Log.e("Error", e.toString());
		}
		return result;
	}

	/**
	 * When unbound, this only binds; tracking then starts from onServiceStarted. One timestamp is
	 * shared by all running tasks, so they start from the same time.
	 */
	private void startLocationTracking() {
		try {
			if (!isServiceStarted()) {
				startService();
			} else {
				final long curTime = Calendar.getInstance().getTimeInMillis();
				service.startLocationTracking();
				for (GeoTaskBase task : runningTaskList) {
					task.setStartTime(curTime);
				}
			}
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
	}

	private void stopLocationTracking() {
		try {
			if (service != null) {
				service.stopLocationTracking();
			}
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
	}

	/**
	 * Binds if needed, but the connection is delivered later, so this returns false until the
	 * service field has been set.
	 */
	public boolean isGpsProviderEnabled() {
		boolean result = false;
		try {
			startService();
			if (service != null) {
				result = service.isGpsProviderEnabled();
			}
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
		return result;
	}

	public boolean isNetworkProviderEnabled() {
		boolean result = false;
		try {
			startService();
			if (service != null) {
				result = service.isNetworkProviderEnabled();
			}
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
		return result;
	}

	public boolean isWifiEnabled() {
		boolean result = false;
		try {
			startService();
			if (service != null) {
				result = service.isWifiEnabled();
			}
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
		return result;
	}

	/**
	 * The setting is read as a string; a missing value or "0" counts as disabled, and any other
	 * value as enabled.
	 */
	public boolean isMockLocationEnabled() {
		String mockEnabled = Settings.Secure.getString(
				applicationContext.getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION);
		return mockEnabled != null && !mockEnabled.equals("0");
	}

	public void cancelTaskById(String id) {
		cancelTask(id, true);
	}

	public void cancelTaskForGroup(String groupName) {
		cancelTask(groupName, false);
	}

	/**
	 * Matching is case-insensitive on task id or group name, and a null or empty parameter does
	 * nothing. onCancel is called before each removal, and the index steps back after removal.
	 * Tracking is stopped after the running pass whenever that list is empty, even if nothing
	 * matched.
	 */
	private void cancelTask(String cancelParam, boolean byId) {
		if (!CmnUtil.IsNullOrEmpty(cancelParam)) {
			String tmpId;
			for (int i = 0; i < runningTaskList.size(); i++) {
				if (byId) {
					tmpId = runningTaskList.get(i).getTaskId();
				} else {
					tmpId = runningTaskList.get(i).getGroupName();
				}
				if (cancelParam.equalsIgnoreCase(tmpId)) {
					runningTaskList.get(i).onCancel();
					runningTaskList.remove(i);
					i--;
				}
			}
			if (runningTaskList.size() == 0) {
				stopLocationTracking();
			}

			for (int i = 0; i < sleepingTaskList.size(); i++) {
				if (byId) {
					tmpId = sleepingTaskList.get(i).getTaskId();
				} else {
					tmpId = sleepingTaskList.get(i).getGroupName();
				}
				if (cancelParam.equalsIgnoreCase(tmpId)) {
					sleepingTaskList.get(i).onCancel();
					sleepingTaskList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Same matching and tracking stop as cancelTask, but tasks are removed without onCancel being
	 * called.
	 */
	public void removeTask(String removeParam, boolean byId) {
		if (!CmnUtil.IsNullOrEmpty(removeParam)) {
			String tmpId;
			for (int i = 0; i < runningTaskList.size(); i++) {
				if (byId) {
					tmpId = runningTaskList.get(i).getTaskId();
				} else {
					tmpId = runningTaskList.get(i).getGroupName();
				}
				if (removeParam.equalsIgnoreCase(tmpId)) {
					runningTaskList.remove(i);
					i--;
				}
			}
			if (runningTaskList.size() == 0) {
				stopLocationTracking();
			}
			for (int i = 0; i < sleepingTaskList.size(); i++) {
				if (byId) {
					tmpId = sleepingTaskList.get(i).getTaskId();
				} else {
					tmpId = sleepingTaskList.get(i).getGroupName();
				}
				if (removeParam.equalsIgnoreCase(tmpId)) {
					sleepingTaskList.remove(i);
					i--;
				}
			}
		}
	}

	public boolean isExistTasksForGroup(String groupName, boolean onlyRunning) {
		return isExistTask(groupName, false, onlyRunning);
	}

	public boolean isExistTaskById(String taskId, boolean onlyRunning) {
		return isExistTask(taskId, true, onlyRunning);
	}

	/**
	 * Running tasks are searched first; onlyRunning skips the sleeping list. A null or empty
	 * parameter yields false.
	 */
	private boolean isExistTask(String searchParam, boolean byId,
			boolean onlyRunning) {
		if (!CmnUtil.IsNullOrEmpty(searchParam)) {
			for (GeoTaskBase task : runningTaskList) {
				String tmpId;
				if (byId) {
					tmpId = task.getTaskId();
				} else {
					tmpId = task.getGroupName();
				}
				if (searchParam.equalsIgnoreCase(tmpId)) {
					return true;
				}
			}
			if (onlyRunning) {
				return false;
			} else {
				for (GeoTaskBase task : sleepingTaskList) {
					String tmpId;
					if (byId) {
						tmpId = task.getTaskId();
					} else {
						tmpId = task.getGroupName();
					}
					if (searchParam.equalsIgnoreCase(tmpId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public GeoInfo getLastReceivedGPSLocation() {
		return _lastReceivedGPSGeoInfo;
	}

	public GeoInfo getLastReceivedNetworkLocation() {
		return _lastReceivedNetworkGeoInfo;
	}

	/**
	 * Builds a new list with matching running tasks first, then, unless onlyRunning, matching
	 * sleeping tasks.
	 */
	public ArrayList<GeoTaskBase> getGeoTaskListByGroup(String groupName,
			boolean onlyRunning) {
		ArrayList<GeoTaskBase> result = new ArrayList<GeoTaskBase>();
		for (GeoTaskBase geoTask : runningTaskList) {
			if (groupName.equalsIgnoreCase(geoTask.getGroupName())) {
				result.add(geoTask);
			}
		}
		if (!onlyRunning) {
			for (GeoTaskBase geoTask : sleepingTaskList) {
				if (groupName.equalsIgnoreCase(geoTask.getGroupName())) {
					result.add(geoTask);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first case-insensitive id match, running list first, or null.
	 */
	public GeoTaskBase getGeoTask(String taskId, boolean onlyRunning) {
		if (!CmnUtil.IsNullOrEmpty(taskId)) {
			for (GeoTaskBase geoTask : runningTaskList) {
				if (taskId.equalsIgnoreCase(geoTask.getTaskId())) {
					return geoTask;
				}
			}
			if (!onlyRunning) {
				// search in sleeping task list
				for (GeoTaskBase geoTask : sleepingTaskList) {
					if (taskId.equalsIgnoreCase(geoTask.getTaskId())) {
						return geoTask;
					}
				}
			}
		}
		return null;
	}

	public void unregisterListenerForTaskByGroup(String groupName) {
		if (!CmnUtil.IsNullOrEmpty(groupName)) {
			for (GeoTaskBase task : runningTaskList) {
				if (groupName.equalsIgnoreCase(task.getGroupName())) {
					task.unregisterLocationUpdateListener();
				}
			}
			for (GeoTaskBase task : sleepingTaskList) {
				if (groupName.equalsIgnoreCase(task.getGroupName())) {
					task.unregisterLocationUpdateListener();
				}
			}
		}
	}

	/**
	 * Each matching task gets the listener and its post-register actions. Matching sleeping tasks
	 * also try to wake, and a task that is completed after waking is removed and the index steps
	 * back.
	 */
	public void registerListenerForTaskByGroup(String groupName,
			IGeoMessageListener listener) {
		if (groupName != null) {
			for (GeoTaskBase task : runningTaskList) {
				if (groupName.equalsIgnoreCase(task.getGroupName())) {
					task.registerLocationUpdateListener(listener);
					task.doPostRegisterActions();
				}
			}
			for (int i = 0; i < sleepingTaskList.size(); i++) {
				GeoTaskBase task = sleepingTaskList.get(i);
				if (groupName.equalsIgnoreCase(task.getGroupName())) {
					task.registerLocationUpdateListener(listener);
					task.doPostRegisterActions();
					if (task.tryToWakeUp()) {
						if (task.isCompleted()) {
							sleepingTaskList.remove(task);
							i--;
						}
					}
				}
			}
		}
	}

	/********************* NETWORKING METHODS ***********************/
	private void sendMessage(Message msg) {
		// set reply message interface to manager messenger
		msg.replyTo = managerMessenger;
		// serviceMessenger is set only in onServiceConnected and cleared by onServiceStoped.
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
	}

	/********************** INNER LISTENERS **********************/
	private final IGeoServiceResult.Stub geoServiceCallback = new IGeoServiceResult.Stub() {

		// A fix whose source is neither 0 nor 3 is not cached but is still passed on, and a null
		// fix is passed on too.
		@Override
		public void locationChanged(GeoInfo info) throws RemoteException {
			if (info != null) {
				// 0 - GPS data source, 3 - network data source
				if (info.dataSource == 0) {
					_lastReceivedGPSGeoInfo = info;
				} else if (info.dataSource == 3) {
					_lastReceivedNetworkGeoInfo = info;
				}
			}
			onLocationChanged(info);

		}

		@Override
		public void serviceDestroyed() throws RemoteException {
			onServiceStoped();
		}
	};

	/**
	 * onServiceStarted runs even if getMessageBinder fails, so the callback and tracking do not
	 * depend on the messenger.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = IGeoService.Stub.asInterface(binder);
			try {
				serviceMessenger = new Messenger(service.getMessageBinder());
			} catch (RemoteException e) {
				Log.e("Error", e.toString());
			}
			onServiceStarted();
		}

		public void onServiceDisconnected(ComponentName className) {
			onServiceStoped();
		}
	};

	/**
	 * The mock-location flag is read from settings for every fix and stamped on it before any task
	 * sees it.
	 */
	private void onLocationChanged(GeoInfo info) {
		if (info != null) {
			info.isMockLocationEnabled = isMockLocationEnabled();
		}
		for (int i = 0; i < runningTaskList.size(); i++) {
			GeoTaskBase task = runningTaskList.get(i);
			task.onLocationChanged(info);
			if (processTaskStop(task)) {
				// task was removed from running list, decrease the counter
				i--;
			}
		}
		if (runningTaskList.size() == 0) {
			stopLocationTracking();
		}
	}

	/**
	 * Each tick adds the fixed GeoService.TIME_TIMER_INTERVAL rather than measured time; for
	 * example, 5 ticks add 5 × 2000 = 10000 ms. Sleeping tasks that wake and run are passed back
	 * through addTask and removed here, while those completed on waking are dropped.
	 */
	@Override
	public void onTimerTick(HandlerTimer sender) {
		// update elapsed time in all running tasks
		for (int i = 0; i < runningTaskList.size(); i++) {
			GeoTaskBase task = runningTaskList.get(i);
			task.updateElapsedTime(GeoService.TIME_TIMER_INTERVAL);
			task.checkTimeout();
			if (processTaskStop(task)) {
				// task was stopped
				i--;
			}
		}
		for (int i = 0; i < sleepingTaskList.size(); i++) {
			GeoTaskBase task = sleepingTaskList.get(i);
			if (task.tryToWakeUp()) {
				if (task.isCompleted()) {
					sleepingTaskList.remove(i);
					i--;
				} else if (task.isRunning()) {
					// put this task again to active task list
					addTask(task);
					sleepingTaskList.remove(i);
					i--;
				}
			}
		}
		if (runningTaskList.size() == 0) {
			stopLocationTracking();
		}
	}

	/**
	 * Returns false only for a running task, which stays put. Any other task is removed from the
	 * running list; it goes to the sleeping list if it is sleeping, and is dropped otherwise. The
	 * result is true even when the task was not in the running list, as happens when addTask calls
	 * it.
	 */
	private boolean processTaskStop(GeoTaskBase task) {
		boolean result = false;
		if (task.isRunning()) {
			result = false;
		} else {
			if (task.isSleeping()) {
				// put task in sleeping list
				sleepingTaskList.add(task);
			}
			runningTaskList.remove(task);
			result = true;
		}
		return result;
	}

}
