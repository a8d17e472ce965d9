/*
 * Holds one process-wide instance that owns the local data storage, a data context, the geo and
 * online-order managers, and a timer that repeats every 2000 ms and passes each tick to registered
 * listeners. Initialize must run first because it creates the static collaborators that onCreate,
 * checkLocationTracking and the listener methods use. onCreate then loads resources and the
 * database, starts services, sets up location tracking from the "Pars.Get" data item and writes
 * device attributes. Failures in either phase are logged and kept in initException rather than
 * thrown, and onDestroy stops the timer.
 */
package com.velbetra.agent.Helpers;

import Common.CmnUtil;

import SyncClient.Common.MnResourceAccessor;
import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.forms.GeoService.GeoManager;
import com.velbetra.agent.forms.GeoService.GeoTaskNonStopTrackLocation;
import com.velbetra.agent.forms.GeoService.SQLTrackHelper;
import com.velbetra.agent.forms.OnSyncService.LongTaskService;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrderManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/* Класс глобального контекста приложения.
 * Данный класс содержит единственный экземпляр (класс создан по шаблону Singleton).
 * Данный класс хранит указатель на контекст данных, локальное хранилище, а также иные
 * постоянно используемые сущности.
 * 
 * Исключения, возникающие при инициализации, обрабатываются, а поле initException
 * хранит объект ошибки.
 * 
 * */ 
public class VelbetraApplication implements IHandlerTimerListener {
	
	public static final String STR_TRACK_LOCATION_TASK_NAME = "CommonTrackLocationTask"; //Имя задачи на слежение
	private static final String STR_UPDATE_PERSON_EQUIP_METHOD = "PersonEquip.Update"; //Имя метода обновления атрибутов устройства
	private static final String STR_GET_PERSON_EQUIP_METHOD = "PersonEquip.Edit"; //Имя метода получения атрибутов устройства
	
	/**
	 * Created with the instance; getStorage rebuilds it if it is ever null.
	 */
	private MADataStorage maDataStorage = new MADataStorage(); //Указатель на локальную базу
	private MADataContext context;
	private boolean bSaveScheduleMessageShown = false;
	/**
	 * Static, so the one timer created in Initialize belongs to the process, not to an instance.
	 */
	private static HandlerTimer timer;
	/**
	 * Both managers are added after the timer starts, so onTimer checks for a null list.
	 */
	private static ArrayList<IGlobalTimerTickListener> globalTimerTickListeners;
	private static VelbetraApplication current;
	private static Exception initException;
	/**
	 * Static although set through instance methods, so every caller shares the last activity set.
	 */
	private static Activity currentActivity;
	/**
	 * Static: the last visit context stored here stays after a new instance is built.
	 */
	private static MADataContext lastSaveLocationVisitKey = null;
	
	private boolean isRunPasswordChecked = false;
	
	private static MnResourceAccessor resoureAccessor;
	
	private static GeoManager geoManager;
	private static OnlineOrderManager onlineOrderManager;

	public static Exception getInitException() {
		return initException;
	}
	
	/**
	 * Returns false when Initialize has not produced an instance, because Current() then throws
	 * and the exception is logged here.
	 */
	public static boolean isRunPasswordChecked() {
		try {
			return Current().isRunPasswordChecked;
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			return false;
		}
	}
	
	public void updateRunPasswordCheckedFlag(boolean isPasswordChecked) {
		this.isRunPasswordChecked = isPasswordChecked;
	}
	
	private Context applicationContext;

	public Context getApplicationContext() {
		return applicationContext;
	}
	
	public MADataStorage getStorage() {
		// Before rebuilding, the null case is logged. If the constructor throws, the exception is
		// logged and the field stays null, so null is returned.
		if(maDataStorage == null) {
			LogHelper.ErrorWriteWithoutResultException("MADataStorage is null in method VelbetraApplication.getStorage(). Start re-initialization.");
			try {
				maDataStorage = new MADataStorage();
			} catch(Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
		return maDataStorage;
	}
	
	public MADataContext getContext() {
		return context;
	}
	
	public GeoManager getGeoManager() {
		// Restarts a stopped geo service on every access. Returns null if Initialize failed before
		// creating the manager.
		if(geoManager != null && !geoManager.isServiceStarted()) {
			geoManager.startService();
		}
		return geoManager;
	}
	
	public static OnlineOrderManager getOnlineOrderManager() {
		return onlineOrderManager;
	}

	public double getBatteryStatus() {
	      final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	      // Registering a null receiver for the battery-changed action only returns the last
	      // broadcast of that action. No receiver is kept, so nothing has to be unregistered.
	      final Intent batteryStatus = applicationContext.registerReceiver(null, intentFilter);
	      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	      // Gives charge as a fraction, for example level 45 on scale 100 gives 0.45. A missing
	      // extra (-1) or a zero scale gives -1.
	      return (level >= 0 && scale > 0 ? (double)level/(double)scale : -1d);
	}

	public void setSaveScheduleMessageShownFlag(boolean bIsMessageShown) {
		bSaveScheduleMessageShown = bIsMessageShown;
	}
	
	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	
	public void setGeoTaskVisitSaveContext(MADataContext context){
		lastSaveLocationVisitKey = context;
	}
	
	public MADataContext getGeoTaskVisitSaveContext(){
		return lastSaveLocationVisitKey;
	}
	
	public boolean isSaveScheduleMessageShown() {
		return bSaveScheduleMessageShown;
	}

	public static boolean IsInitialized() {
		return current != null;
	}

	//Конструктор создает указатель на контекст
	public VelbetraApplication() {
		context = new MADataContext();
	}
		
	/**
	 * Throws instead of returning null, so callers learn that Initialize has not run yet.
	 */
	public static VelbetraApplication Current() throws MAException {
		if(current == null)
			throw new MAException("VelbetraApplication not initialized");
		return current;
	}
		
	//Инициализация класса VelbetraApplication. Инициализация базы данных происходит на стадии "onCreate".
	public static void Initialize(Context ctx) throws IOException, jsqlite.Exception, XmlPullParserException {
		// Any exception is caught and stored. The statics set before the failing step stay set and
		// the later ones stay null.
		try {
			resoureAccessor = new MnResourceAccessor(ctx);
			MnGlobals globals = MnGlobals.createInstance(resoureAccessor);
			globals.Pars.InitGlobalData(ctx);
			geoManager = new GeoManager(ctx);
			current = new VelbetraApplication();
			current.applicationContext = ctx;
			// The instance is the timer's listener, so it must exist before the timer starts.
			timer = new HandlerTimer(CmnUtil.EmptyString, current);
			timer.startWithRepeat(2000);
			onlineOrderManager = new OnlineOrderManager(ctx);

			globalTimerTickListeners = new ArrayList<IGlobalTimerTickListener>();
			globalTimerTickListeners.add(geoManager);
			globalTimerTickListeners.add(onlineOrderManager);
			
		} catch (Exception ex) {
			initException = ex;
			LogHelper.ExceptionWrite(ex);			
		}
	}

	private static void initSqlDb() throws Exception {
		SqlHelper.Init();
	}
	
	public static void resetInnerException() {
		initException = null;
	}
	
	/**
	 * Depends on the statics that Initialize set. If one is null, the resulting exception is
	 * caught and stored like any other failure. Steps run in this order, and an exception at any
	 * step skips all later ones.
	 */
	public static void onCreate() {
		try {
			resoureAccessor.initializeLocalResources(MnGlobals.getInstance().Pars.Language);
			initSqlDb();
			current.maDataStorage.initialize();
			resoureAccessor.initializeExternalResources();
			geoManager.startService();
			onlineOrderManager.createParams();
			checkLocationTracking();
			current.applicationContext.startService(new Intent(current.applicationContext, LongTaskService.class));
			savePhoneParameters(current.applicationContext);
		} catch(jsqlite.Exception ex) {
			// A database failure is stored as a new exception carrying the localized
			// "common_databaseInitError" text. The original exception is only logged.
			initException = new jsqlite.Exception(MnGlobals.str("common_databaseInitError"));
			LogHelper.ExceptionWrite(ex);
		}  catch(Exception ex) {
			initException = ex;
			LogHelper.ExceptionWrite(ex);
		}
	}

	public static void onDestroy() {
		// The timer is absent when Initialize failed before creating it.
		if(timer != null)
			timer.stop();
	}

	/**
	 * The global SaveLocationTrack switch and CmnUtil.isNeedSaveTrack on the "Pars.Get" data can
	 * each cancel the tracking task. Otherwise the task is created or reused and its settings are
	 * updated from that data.
	 */
	public static void checkLocationTracking() {
		if(!MnGlobals.getInstance().Pars.SaveLocationTrack) {
			geoManager.cancelTaskById(STR_TRACK_LOCATION_TASK_NAME);
			return;
		}
		MADataContext formContext = new MADataContext();
		DataItem di = formContext.getDataItem("Pars.Get");
		try {
			// A failed refresh is only logged, and scalarToContext still runs on whatever the item
			// holds.
			di.refresh();
		} catch(Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
		di.scalarToContext();
		if(!CmnUtil.isNeedSaveTrack(formContext)) {
			geoManager.cancelTaskById(STR_TRACK_LOCATION_TASK_NAME);
			return;
		}
		// Reusing a task found by its name keeps one tracking task per name, so calling this again
		// only updates settings.
		GeoTaskNonStopTrackLocation trackTask = (GeoTaskNonStopTrackLocation) geoManager.getGeoTask(STR_TRACK_LOCATION_TASK_NAME, false);
		if(trackTask == null) {
			trackTask = new GeoTaskNonStopTrackLocation("TrackLocation", STR_TRACK_LOCATION_TASK_NAME, 500, "UploadTrackData", formContext, current.applicationContext);
			trackTask.sqlHelper = new SQLTrackHelper();
			setSavingModesTrack(formContext, trackTask);
			geoManager.addTask(trackTask);
		} else {
			trackTask.sqlHelper.checkDataBase();
			setSavingModesTrack(formContext, trackTask);
		}
		// Server periods are in seconds, so 30 becomes 30000 ms. An absent or non-Integer value
		// leaves the task's current interval as it is.
		if(formContext.IsProperty("GetLocationPeriod")) {
			Object oGetLocationPeriod = formContext.get("GetLocationPeriod");
			if(!CmnUtil.IsNullOrEmpty(oGetLocationPeriod) && oGetLocationPeriod instanceof Integer)
				trackTask.LocationGetInterval = ((Integer) oGetLocationPeriod).intValue() * 1000;
		}
		// Unlike the other settings, the timeout is always set. It falls back to 2 * 60 * 1000 =
		// 120000 ms when the property is missing or not an Integer.
		if(formContext.IsProperty("TrackLocationTimeout")) {
			Object oTrackLocationTimeout = formContext.get("TrackLocationTimeout");
			if(!CmnUtil.IsNullOrEmpty(oTrackLocationTimeout) && oTrackLocationTimeout instanceof Integer)
				trackTask.setTimeout(((Integer) oTrackLocationTimeout).intValue() * 1000);
			else
				trackTask.setTimeout(2 * 60 * 1000);
		} else 
			trackTask.setTimeout(2 * 60 * 1000);
		if(formContext.IsProperty("SendLocationPeriod")) {
			Object oSendLocationPeriod = formContext.get("SendLocationPeriod");
			if(!CmnUtil.IsNullOrEmpty(oSendLocationPeriod) && oSendLocationPeriod instanceof Integer)
				trackTask.LocationSendInterval = ((Integer) oSendLocationPeriod).intValue() * 1000;
		}
		// The batch size is copied as given, with no unit conversion.
		if(formContext.IsProperty("PacketsInSendBatch")) {
			Object oPacketsInSendBatch = formContext.get("PacketsInSendBatch");
			if(!CmnUtil.IsNullOrEmpty(oPacketsInSendBatch) && oPacketsInSendBatch instanceof Integer)
				trackTask.PacketsInSendBatch = (Integer) oPacketsInSendBatch;
		}

		if(formContext.IsProperty("TrackLocationAccuracy")) {
			Object oTrackLocationAccuracy = formContext.get("TrackLocationAccuracy");
			if(!CmnUtil.IsNullOrEmpty(oTrackLocationAccuracy) && oTrackLocationAccuracy instanceof Integer)
				trackTask.setAccuracy((Integer) oTrackLocationAccuracy);
		}
	}
	
	/**
	 * "SaveLocation" equal to "2" (ignoring case) turns periodic saving on, and any other
	 * non-empty value turns it off. An absent or empty value leaves the flag unchanged.
	 */
	private static void setSavingModesTrack(MADataContext formContext, GeoTaskNonStopTrackLocation trackTask) {
		if(formContext.IsProperty("SaveLocation")) {
			Object oSaveLocationPeriodically = formContext.get("SaveLocation");
			if(!CmnUtil.IsNullOrEmpty(oSaveLocationPeriodically)) {
				trackTask.onSaveLocationTrackPeriodically = oSaveLocationPeriodically.toString().equalsIgnoreCase("2");
			}
		}
		if(formContext.IsProperty("GetLocationDistance")) {
			Object oGetLocationDistance = formContext.get("GetLocationDistance");
			if(!CmnUtil.IsNullOrEmpty(oGetLocationDistance) && oGetLocationDistance instanceof Integer)
				trackTask.LocationGetDistance = (Integer) oGetLocationDistance;
		}
	}

	/**
	 * Calls made before Initialize creates the list are ignored, and so are null listeners.
	 */
	public static void addGlobalTimerTickListener(IGlobalTimerTickListener listener) {
		if(globalTimerTickListeners == null || listener == null)
			return;
		globalTimerTickListeners.add(listener);
	}

	public static void removeGlobalTimerTickListener(IGlobalTimerTickListener listener) {
		if(globalTimerTickListeners == null || listener == null)
			return;
		if(globalTimerTickListeners.contains(listener)) {
			globalTimerTickListeners.remove(listener);
		}
	}

	@Override
	public void onTimer(HandlerTimer timer) {
		if(globalTimerTickListeners == null || globalTimerTickListeners.size() == 0)
			return;
		for(IGlobalTimerTickListener listener : globalTimerTickListeners) {
			if(listener == null)
				continue;
			listener.onTimerTick(timer);
		}
	}

	/**
	 * Fills localContext with model, serial string, IMEI, operator name, OS version and Wi-Fi MAC.
	 * Any failure, including one in the reflection calls, is thrown to the caller.
	 */
	private static MADataContext setLocalContextFromPhoneParams(Context appContext, MADataContext localContext) throws Exception{
			TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE); //gets the current TelephonyManager
			String androidId = CmnUtil.EmptyString;
			WifiInfo wifiInfo = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			// Below API level 9 the id starts empty and is then replaced by "unknown/".
			if(Build.VERSION.SDK_INT >= 9) { // Gingerbread 2.3 API 9
				androidId = Build.SERIAL+"/";
			}
			if(CmnUtil.IsNullOrEmpty(androidId) || androidId.equals("unknown"))
				androidId = "unknown/";
			// SystemProperties is reached by reflection. get(key, default) returns "unknown" for
			// an unset key, so the id always has four slash-separated parts.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class );
			androidId +=(String) (get.invoke(c, "ril.serialnumber", "unknown") )+"/";
			androidId +=(String) (get.invoke(c, "ro.serialno", "unknown") )+"/";
			androidId +=(String) (get.invoke(c, "ro.boot.serialno", "unknown") );
			localContext.set("PPCModel" , CmnUtil.getDeviceName());
		    localContext.set("PPCAutoSNumber", androidId);
		    
		    localContext.set("PhoneIMEI",telephonyManager.getDeviceId());
		    localContext.set("NetWorkName", telephonyManager.getNetworkOperatorName());
		    localContext.set("PPCOSVersion", String.format("Android %s", Build.VERSION.RELEASE));
		    localContext.set("PPCMACAddress", String.format("MAC: "+wifiInfo.getMacAddress()));
		    return localContext;
	}
	
	/**
	 * Updates device attributes only when the "PersonEquip.Edit" lookup returns a row. With no row
	 * nothing is written, and any exception is logged rather than thrown.
	 */
	public static void savePhoneParameters(Context appContext){
		MADataContext maDataContext = new MADataContext();
		try {
			MADataContext localContext = new MADataContext();
			DataItem dataItem = maDataContext.getDataItem(STR_GET_PERSON_EQUIP_METHOD);
			dataItem.refresh();
			if(dataItem.getRowsCount() > 0) { // Если такая запись в базе данных найдена
				// The found row's key goes into the update context so that "PersonEquip.Update"
				// changes that record.
				localContext.setKey(dataItem.getRowAsKey());
				localContext = setLocalContextFromPhoneParams(appContext, localContext);
				dataItem = maDataContext.getDataItem(STR_UPDATE_PERSON_EQUIP_METHOD);
				dataItem.refreshNonQuery(localContext);
	
			} 
		} catch(Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}
}
