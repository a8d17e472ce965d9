/*
 * Decides whether a schedule needs its completion location recorded, and starts a
 * GeoTaskSaveLocation for it through the application's GeoManager. isNeedSaveLocationData requires
 * the schedule's CompleteStatus to be "completed", or "Canceled" when the form option allows
 * saving for canceled schedules. It also requires that no task with the derived id exists and that
 * the CheckLocation data item marks saving as required. checkAnotherLocationCollectingTask offers
 * to cancel tasks still pending in the same group, and startCollectingScheduleLocation refuses
 * while mock locations are on or GPS is off. The task id is hashed from four form context values,
 * so both the existence check and the new task use the same id for the same schedule.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;

public class ScheduleLocationCollector {
	/**
	 * SaveScheduleMessageActivity rebuilds the task with these same group and method names when
	 * the user retries after a timeout.
	 */
	public static final String geoTaskCompleteLocationGroupName = "ScheduleCompleteLocation";
	public static final String geoTaskCompleteLocationInsertMethod = "CRMJobScheduleCompleteLocation.Insert"; 
	public static final String geoTaskCompleteLocationUpdateMethod = "CRMJobScheduleCompleteLocation.Update"; 
	
	/**
	 * Accuracy used when the form gives none or its value can't be parsed.
	 */
	private final int locationTaskTargetAccuracy = 500;
	private Context _context;
	private OnCheckAnotherLocationCollectingTaskListener _onCheckAnotherLocationCollectingTaskListener;
	private MADataContext _formContext;
	private FormManager _formManager;
	
	/**
	 * Left null when fetching it in the constructor throws; the exception is then shown, when a
	 * context exists, and logged.
	 */
	GeoManager geoManager;
	
	/**
	 * Called after the user agrees to cancel the group's pending tasks, so the caller can start a
	 * task again.
	 */
	public interface OnCheckAnotherLocationCollectingTaskListener {
		void onStartRecreateGeoTask();
	}
	
	public ScheduleLocationCollector(Context context, FormManager formManager, MADataContext formContext, OnCheckAnotherLocationCollectingTaskListener onCheckAnotherLocationCollectingTaskListener) {
		_context = context;
		_formContext = formContext;
		_formManager = formManager;
		_onCheckAnotherLocationCollectingTaskListener = onCheckAnotherLocationCollectingTaskListener;
		try {
			geoManager = VelbetraApplication.Current().getGeoManager();	
		}
		catch(Exception ex){
			if (_context != null)
				CmnUtil.showAlertMessage(_context, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	// Проверка выгрузки данных на отмененном расписании
	private boolean checkSaveLocationsForCanceledSchedule() {
		Object checkSaveLocation = _formContext.get("SaveLocationForCancelSch");
		// Only a value whose string form is exactly "1" turns the option on.
		return checkSaveLocation != null && checkSaveLocation.toString().equals("1");
	}
	
	// Необходимо ли сохранять геоданные перемещения при завершении у текущего расписания
	public boolean isNeedSaveLocationData(DataKey currentScheduleDescription) {
		// Stays false for a null description, a status other than completed (or canceled with the
		// option on), an existing task with this id, a failed refresh, no rows, or IsRequired null
		// or "0". Example: status "Completed" (case is ignored), no such task, and IsRequired "1"
		// give true.
		boolean needSaveLocationData = false;
		
		if (currentScheduleDescription != null) {
			if ((isCompleted(null, currentScheduleDescription) || (isCanceled(currentScheduleDescription) && checkSaveLocationsForCanceledSchedule()))
					&& !geoManager.isExistTaskById(getGeoTaskId(), false)) { 
		   		DataItem di = _formContext.getDataItem("CRMJobScheduleCompleteLocation.CheckLocation");
	    		MADataContext localContext = new MADataContext();
	    		// The schedule description becomes the key of a fresh context, so CheckLocation is
	    		// refreshed for this schedule alone.
	    		localContext.setKey(currentScheduleDescription);
	    		try {
					di.refresh(localContext);
				} catch (Exception e) {
					if (_context != null)
						CmnUtil.showAlertMessage(_context, e.toString());
					LogHelper.ExceptionWrite(e);
					// A failed refresh is reported and counts as "not needed".
					return needSaveLocationData;
				}
	    		if ((di.getRowsCount()!= 0) && (di.getField("IsRequired") != null && !di.getField("IsRequired").toString().equalsIgnoreCase("0"))) {
	    			needSaveLocationData = true;
	    		}
			}
		}
			
		return needSaveLocationData;
	}
	
	// Проверка задач по сохранению геоданных, незавершенных на других расписаниях
	public boolean checkAnotherLocationCollectingTask() {
		// While the group still has tasks, the user is asked and false is returned at once. The
		// answer arrives later through the callback and does not change this result.
		if (geoManager.isExistTasksForGroup(geoTaskCompleteLocationGroupName, true)) {
			CmnUtil.showQuestionDialog(_context, MnGlobals.str("dbr_Schedule_SaveTaskCancelAnotherQuestion"),
					MnGlobals.str("yes"), MnGlobals.str("no"), new CmnUtil.DialogCallback() {
						public void onDialogSelect(boolean isSuccess) {
							if (isSuccess) {
								try {
					   				// On "yes", the group's tasks are cancelled and the listener
					   				// is told, so the caller can run the start again.
					   				geoManager.cancelTaskForGroup(geoTaskCompleteLocationGroupName);
					   				if (_onCheckAnotherLocationCollectingTaskListener != null)
					   					_onCheckAnotherLocationCollectingTaskListener.onStartRecreateGeoTask();
				    			}
				    			catch(Exception ex){
									if (_context != null) CmnUtil.showAlertMessage(_context, ex.toString());
									LogHelper.ExceptionWrite(ex);
				    			}  
							}
						} 
			});
			return false;
		}
		return true;
	}
	

	// Запуск задачи по сбору геоданных перемещения
	public boolean startCollectingScheduleLocation(DataKey currentScheduleDescription){		
		// checkGPSStatus has already shown its dialog when it returns false, so no task is created
		// here.
		if (!checkGPSStatus()) 
			return false;
		
		Integer accuracy = null;
		try 
		{
			if (_formContext.IsProperty("AccuracyScheduleLocation") && !CmnUtil.IsNullOrEmpty(_formContext.get("AccuracyScheduleLocation"))) {
				// The setting is parsed as a double and truncated, e.g. "35.7" gives 35. An
				// unparseable value throws, is shown and logged, and the accuracy falls back to
				// 500.
				Double dAccuracy = Double.parseDouble(_formContext.get("AccuracyScheduleLocation").toString());
				if (dAccuracy != null) {
					accuracy = dAccuracy.intValue();
				}
			}
			if (accuracy == null) {
				accuracy = locationTaskTargetAccuracy; //default value
			}
		} 
		catch (Exception e) {
			if (_context != null) CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);
			accuracy = locationTaskTargetAccuracy; //default value
		}
		
		// Создаем задачу сохранения геоданных об адресе
		MADataContext locationContext = _formContext.clone();
		locationContext.setKey(currentScheduleDescription);
		GeoTaskSaveLocation geoTask = new GeoTaskSaveLocation(geoTaskCompleteLocationGroupName,
				getGeoTaskId(), accuracy, geoTaskCompleteLocationInsertMethod, geoTaskCompleteLocationUpdateMethod, locationContext);
		if (_formContext.IsProperty("SkipGeoDataOnStartInterval") && !CmnUtil.IsNullOrEmpty(_formContext.get("SkipGeoDataOnStartInterval"))) {
			// Seconds become milliseconds in a static field shared by every GeoTaskSaveLocation,
			// e.g. "30" gives 30000. A value that can't be parsed throws out of this method before
			// the task is added.
			Double dInterval = Double.parseDouble(_formContext.get("SkipGeoDataOnStartInterval").toString());
			if (dInterval != null) {
				GeoTaskSaveLocation.INT_SKIP_GEODATA_ON_START_TASK_INTERVAL = dInterval.intValue() * 1000;
			}
		}
		geoManager.addTask(geoTask);
		return true;
	}
	
	private String getGeoTaskId() {
		// The four values are joined without separators. CRMJobId is concatenated directly, so a
		// null shows as "null"; a null in any of the other three throws a NullPointerException
		// from toString().
		String taskId = _formContext.get("ClientAddressId").toString()+
				_formContext.get("CRMJobId")+_formContext.get("PlanDate").toString()+
				_formContext.get("PersonId").toString();
        // String.hashCode gives a decimal id that may be negative, e.g. "-1520741233".
        return Integer.toString(taskId.hashCode());		
	}
	
	private boolean checkGPSStatus() {
		// Mock on with GPS on gives MockEnabled, mock on with GPS off gives ProvidersOffAndMock,
		// and GPS off alone gives ProvidersOff.
		if (geoManager.isMockLocationEnabled() || !geoManager.isGpsProviderEnabled()) {
			// Показываем сообщение о включенном мок-провайдере или выключенных GPS-провайдерах
			String messageId;
			if (geoManager.isMockLocationEnabled())
				if (geoManager.isGpsProviderEnabled())
					messageId = "dbr_Schedule_MockEnabledMessage";
				else
					messageId = "dbr_Schedule_LocationProvidersOffAndMockMessage";
			else
				messageId = "dbr_Schedule_LocationProvidersOffMessage";
			
			
			CmnUtil.showQuestionDialog(_context, MnGlobals.str(messageId),
					MnGlobals.str("dbr_Schedule_LocationProvidersOffDlgClose"),
					MnGlobals.str("dbr_Schedule_LocationProvidersOffDlgGoPref"), 
					new CmnUtil.DialogCallback() { 
						public void onDialogSelect(boolean isSuccess) {
							// The second button reports false and opens AgentPreferencesForm; the
							// first button only closes the dialog.
							if (!isSuccess) {
								try {
					    			_formManager.navigateForm(CmnUtil.EmptyString, "AgentPreferencesForm", null);
				    			}
				    			catch(Exception ex){
									if (_context != null) CmnUtil.showAlertMessage(_context, ex.toString());
									LogHelper.ExceptionWrite(ex);
				    			}  
							}
						} 
			});
			return false;
		}
		
		return true;
	}
	
	//Методы проверки выполнения расписания
	private boolean isCompleted(String currentStatus, DataKey currentScheduleDescription) {
		return isScheduleInStatus(currentStatus, "completed", currentScheduleDescription);
	}
	
	private boolean isCanceled(DataKey currentScheduleDescription) {
		return isCanceled(null, currentScheduleDescription);
	}	
	
	private boolean isCanceled(String currentStatus, DataKey currentScheduleDescription) {
		return isScheduleInStatus(currentStatus, "Canceled", currentScheduleDescription);
	}
	
	private boolean isScheduleInStatus(String currentStatus, String checkedStatus, DataKey currentScheduleDescription) {
		// A non-empty currentStatus overrides the description; every caller here passes null, so
		// CompleteStatus is read. A missing field yields an empty string, which matches neither
		// status.
		String completeStatus = CmnUtil.IsNullOrEmpty(currentStatus) ? getCompleteStatus(currentScheduleDescription) : currentStatus;
		
		return completeStatus.equalsIgnoreCase(checkedStatus);
	}
	
	private String getCompleteStatus(DataKey currentScheduleDescription) {
		return getFieldAsString("CompleteStatus", currentScheduleDescription);
	}
	
	private String getFieldAsString(String fieldName, DataKey currentScheduleDescription) {
		if (currentScheduleDescription == null || CmnUtil.IsNullOrEmpty(fieldName))
			return CmnUtil.EmptyString;
    	return (currentScheduleDescription.containsKey(fieldName) && currentScheduleDescription.getValue(fieldName) != null) ?
    			currentScheduleDescription.getValue(fieldName).toString() : CmnUtil.EmptyString;
    }
	
}
