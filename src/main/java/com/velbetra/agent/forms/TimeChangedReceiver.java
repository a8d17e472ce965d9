/*
 * Reacts to clock, time zone and date change broadcasts. Every broadcast that reaches it is
 * written to the error log with its action, the local wall-clock time and the uptime. For the
 * three clock-related actions, the shared date formats are rebuilt. If the application is
 * initialized and the PPCLog insert method exists, the change is also recorded in the action log.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.velbetra.agent.Helpers.VelbetraApplication;

import java.util.Calendar;

public class TimeChangedReceiver extends BroadcastReceiver {
	private final String STR_PPCLog_INSERT = "PPCLog.Insert";
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String actionType = intent.getAction();
			String time = DateFormat.format("dd.MM.yyyy kk:mm:ss", Calendar.getInstance().getTimeInMillis()).toString();
			LogHelper.ErrorWrite(String.format("Error: time_changed\n ActionType: %s\n Time: %s\n ElapsedRealtime: %s", actionType, time, SystemClock.elapsedRealtime()));
			// Only these three actions rebuild the date formats and write to the action log; any
			// other action is only logged above.
			if (actionType != null && (actionType.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED) || actionType.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED) || 
					actionType.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED))) {
				CmnUtil.recreateDateFormats();
				// The action log entry is skipped before the application is initialized or when
				// the insert method is absent. It stores uptime in whole seconds, so 125430 ms
				// elapsed is written as "125".
				if (VelbetraApplication.IsInitialized() && CmnUtil.isMethodExists(STR_PPCLog_INSERT))
					CmnUtil.writeActionInPPCLog("TimeChanged", actionType, Long.toString(SystemClock.elapsedRealtime() / 1000));
			}
		} catch (Exception e) {
			// Failures are written to the exception log and swallowed, not propagated to the
			// broadcast caller.
			LogHelper.ExceptionWrite(e);
		}
	}
}
