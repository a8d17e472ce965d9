/*
 * Activity that shows one alert with the "Message" extra and no way to dismiss it except OK. The
 * "Action" extra picks what OK does: CLOSE_APPLICATION_ACTION closes the application through
 * MnBaseForm.CloseApplicationNow, and any other value, including a missing one, just finishes this
 * activity.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class NonCancelableMessageActivity extends Activity {
	
	public static final int NO_ACTION = 0;
	public static final int CLOSE_APPLICATION_ACTION = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle paramBundle = getIntent().getExtras();

		// finish() only schedules the close, so execution continues; the null checks below then
		// give a null message and NO_ACTION.
		if (paramBundle == null) {
			finish();
		}
		
		String messageText = paramBundle == null ? null : paramBundle.getString("Message"); 
		int action = paramBundle == null ? 0 : paramBundle.getInt("Action", NO_ACTION);
		
		showMessageDialog(messageText, action);
	}
	
	private void showMessageDialog(final String messageText, int action) {
		final CmnUtil.DialogCallback dialogCallback = getAction(action);
		
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}
		})
		.setCancelable(false)
		.show();
	}
	
	private CmnUtil.DialogCallback getAction(int action) {
		CmnUtil.DialogCallback callback;
		
		switch (action) {
		case CLOSE_APPLICATION_ACTION: {
			callback = new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean isSuccess) {
					MnBaseForm.CloseApplicationNow(NonCancelableMessageActivity.this);
				}
			};
			break;
		}
		// Any unknown action value lands here and only closes this activity.
		default: {
			callback = new CmnUtil.DialogCallback() {
				
				@Override
				public void onDialogSelect(boolean isSuccess) {
					finish();
				}
			};
		}
		}
		
		return callback;
	}
}
