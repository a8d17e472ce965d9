/*
 * Application entry point that sets up app-wide services once per process. It initializes
 * VelbetraApplication, then fills the shared MnGlobals parameters with a device id and the package
 * version, then installs crash reporting with a local report sender. If VelbetraApplication
 * initialization throws, the error is logged and every later step is skipped, crash reporting
 * included. A device id is generated only when none is stored yet, and it is then persisted
 * through saveConfig.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.ErrorReporter;
import Common.LocalReportSender;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.velbetra.agent.Helpers.VelbetraApplication;

import java.io.IOException;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MnApplication extends Application{
	ErrorReporter reporter;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// We load save the reporter instance
        reporter = ErrorReporter.getInstance();

		try{
			VelbetraApplication.Initialize(this);
		}
		catch(Exception ex)
		{
			LogHelper.ExceptionWrite(ex);
			return;
		}
		
		applyDeviceUniqueId();
		applyAppVersion();
		
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new LocalReportSender(this));

    	VelbetraApplication.onCreate();
    	reporter.Init(getBaseContext());

	}
	
	/**
	 * Runs only while no id is stored, so a saved id stays the same across launches.
	 */
	private void applyDeviceUniqueId() {
		if (CmnUtil.IsNullOrEmpty(MnGlobals.getInstance().Pars.UniqueDeviceId)) {
			String deviceId = calcDeviceId();
			MnGlobals.getInstance().Pars.setDeviceId(deviceId);
			
			saveConfig();
		}
	}
	
	private String calcDeviceId() {
		String deviceId;
		// With a non-empty database the id is derived from device identifiers; with an empty one a
		// random UUID is used.
		if (!SqlHelper.IsEmptyDB()) {
			deviceId = getDeviceIdFromFirmware();
		}
		else {
			deviceId = UUID.randomUUID().toString();
		}
		return deviceId;
	}
	
	private void saveConfig()
	{
		try {
			MnGlobals.getInstance().Pars.saveConfig();
		} catch (IOException exc) {
			LogHelper.ExceptionWrite(exc);
		}
		
	}
	
	private String getDeviceIdFromFirmware() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null result into the text "null", so the
        // hashCode calls below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the ANDROID_ID hash. The least significant bits
        // OR the device id hash, shifted into the upper half, with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
	}
	
	private void applyAppVersion() {
		try {
			// On lookup failure the error is only logged and the version is left unset.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			MnGlobals.getInstance().Pars.setAppVersion(appVersion);
		} catch (PackageManager.NameNotFoundException exc) {
			LogHelper.ExceptionWrite(exc);
		}		
	}
	
	
	
}
