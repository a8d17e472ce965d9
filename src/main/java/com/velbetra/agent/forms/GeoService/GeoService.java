/*
 * Bound Android service that owns the platform location listener. Clients bind to get an
 * IGeoService stub, and through it register a result callback, query GPS, network and Wi-Fi state,
 * and start or stop tracking. A Messenger path also accepts begin and stop codes and replies to
 * the sender. While tracking is on, it requests updates from both GPS and network providers with
 * zero minimum time and distance and holds a partial wake lock. Each fix is turned into a GeoInfo
 * and pushed to the callback, and on destroy tracking stops and the callback is told.
 */
package com.velbetra.agent.forms.GeoService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class GeoService extends Service {
	
	final Messenger serviceMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set through the binder; while it is null, incoming fixes are discarded.
	 */
	private IGeoServiceResult resultInterface;
	private Messenger clientMessenger;

	private LocationManager locationManager;
	private WifiManager wifiManager;
	private PowerManager powerManager;

	private PowerManager.WakeLock wakeLock;	
	
	/**
	 * Guards against registering the listener twice and decides whether the wake lock is held.
	 */
	private boolean isLocationTracking = false;
	
	/**
	 * Used by GeoManager as the elapsed-time step per timer tick, in milliseconds.
	 */
	public static final int TIME_TIMER_INTERVAL = 2000;
	/**
	 * 10 × 60 × 1000 = 600000 ms.
	 */
	public static final int TIME_TASK_TIMEOUT = 10*60*1000; 
	
	/*
	 * 1) loc tracking started
	 * 2) loc tracking stoped
	 * 3) loc info data
	 */
	
	/**
	 * Message codes receiving by service
	 */
	public static final int MSG_GEO_IN_BEGIN_TRACKING_LOCATION = 0;
	public static final int MSG_GEO_IN_STOP_TRACKING_LOCATION = 1;
		
	/**
	 * Message codes sending by service
	 */
	public static final int MSG_GEO_OUT_LOCATION_TRACKING_STARTED = 100;	
	public static final int MSG_GEO_OUT_LOCATION_DATA_CHANGED = 101;
	public static final int MSG_GEO_OUT_LOCATION_TRACKING_STOPED = 102;
	
	/**
	 * A begin message is acted on only when tracking is off, so while tracking it neither replaces
	 * clientMessenger nor replies. A stop message always stops tracking and replies, so its sender
	 * must set replyTo.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GEO_IN_BEGIN_TRACKING_LOCATION:
				if (!isLocationTracking) {					
					clientMessenger = msg.replyTo;
					startLocationTracking();
					try {
						msg.replyTo.send(Message.obtain(null, MSG_GEO_OUT_LOCATION_TRACKING_STARTED));
					} catch (RemoteException e) {						
						Log.e("Error", e.toString());
					}
				}
				break;
			case MSG_GEO_IN_STOP_TRACKING_LOCATION:
				stopLocationTracking();
				try {
					msg.replyTo.send(Message.obtain(null,MSG_GEO_OUT_LOCATION_TRACKING_STOPED));
				} catch (RemoteException e) {					
					Log.e("Error", e.toString());
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}	
	// Service bind interface
	private final IGeoService.Stub binder = new IGeoService.Stub() {
		// Replaces any earlier callback; only the last registered client receives fixes.
		@Override
		public void setGeoResultCallback(IGeoServiceResult resultInteface)
				throws RemoteException {
			GeoService.this.resultInterface = resultInteface;
		}

		@Override
		public IBinder getMessageBinder() throws RemoteException {
			return serviceMessenger.getBinder();
		}

		@Override
		public boolean isGpsProviderEnabled() throws RemoteException {
			boolean result = false;
			if (locationManager != null) {
				result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			return result;
		}
		
		@Override
		public boolean isNetworkProviderEnabled() throws RemoteException {
			boolean result = false;
			if (locationManager != null) {
				result = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			return result;
		}
		
		// The enabling state also counts as enabled; disabled, disabling and unknown states return
		// false.
		@Override
		public boolean isWifiEnabled() throws RemoteException {
			boolean result = false;
			if (wifiManager != null) {
				
				switch(wifiManager.getWifiState()){
					case WifiManager.WIFI_STATE_ENABLED:
					case WifiManager.WIFI_STATE_ENABLING:
						result = true;
					break;
				
				}	
			}			
			return result;
		}
		
		@Override
		public void startLocationTracking() throws RemoteException {					
			GeoService.this.startLocationTracking();
		}
		
		@Override
		public void stopLocationTracking() throws RemoteException {					
			GeoService.this.stopLocationTracking();
		}
		
		@Override
		public boolean isLocationTracking() throws RemoteException {					
			return GeoService.this.isLocationTracking;
		}

		// Always returns null.
		@Override
		public GeoInfo getLastKnownLocation() throws RemoteException {
			return null;
		}
	};
	/**
	 * Every bind gets the same stub instance.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * These managers are fetched here, before any binding, and the binder methods check them for
	 * null.
	 */
	@Override
	public void onCreate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Tracking stops first so the wake lock is released; then the client is told, and both client
	 * references are cleared.
	 */
	@Override
	public void onDestroy() {
		if (isLocationTracking) {
			stopLocationTracking();
		}	
		try {
			if (resultInterface!=null) resultInterface.serviceDestroyed();			
		} catch (RemoteException e) {			 
			Log.e("Error", e.toString());
		}
		resultInterface = null;
		clientMessenger = null;
		super.onDestroy();
	}

	// Location listener
	protected LocationListener locationListener = new LocationListener() {
		// infoType is always 1, and any provider other than GPS is recorded as source 3.
		// elapsedRealTime is taken when the fix arrives, not when the fix was made.
		@Override
		public void onLocationChanged(Location location) {			
			if (GeoService.this.resultInterface!=null){				
				GeoInfo info = new GeoInfo();
 				info.Latitude = location.getLatitude();
 				info.Longitude = location.getLongitude();
 				info.Accuracy = location.getAccuracy();
 				info.Time = location.getTime();
 				info.infoType = 1;
 				// 0 - GPS data source, 3 - network data source
 				info.dataSource = location.getProvider().equals(LocationManager.GPS_PROVIDER) ? 0 : 3;
				
				info.elapsedRealTime = SystemClock.elapsedRealtime();
				info.localUTCTime = Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTimeInMillis(); //provide information to not depend on "User Time" settings
				
				try {
					GeoService.this.resultInterface.locationChanged(info);
				} catch (RemoteException e) {	 
					Log.e("Error", e.toString());
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	// Location tracking methods
	private void startLocationTracking() {
		// A single listener serves both providers, and the flag prevents a second registration.
		if (!isLocationTracking) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,0, 0,
						locationListener);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,0, 0,
						locationListener); 
				isLocationTracking = true;
				updateWakeLock();
		}
	}

	/**
	 * Runs even when tracking is off, since removeUpdates covers both providers at once and the
	 * wake lock is then released.
	 */
	private void stopLocationTracking() {
		locationManager.removeUpdates(locationListener);
		isLocationTracking = false;
		updateWakeLock();
	}
	
	/**
	 * When tracking, any held lock is released before a new one is acquired, so at most one lock
	 * is held by this field.
	 */
	private void updateWakeLock() {
		if (isLocationTracking) {
			if (wakeLock!=null) {
				wakeLock.release();
				wakeLock = null;
			}
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MA.GeoService.GeoService");
			wakeLock.acquire();
		} else {
			if (wakeLock!=null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
		
	}

	/**
	 * clientMessenger is set only by a begin message, so this reaches only the client that started
	 * tracking that way.
	 */
	private void sendMessage(Message msg ){
		// set reply message interface to service messenger
		msg.replyTo = serviceMessenger;
		try {
			clientMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("Error", e.toString());
		}
	}
}
