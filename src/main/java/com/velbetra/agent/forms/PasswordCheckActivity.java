/*
 * Base activity that runs a password check before it opens the next form. If checkPassword returns
 * true at once, the next form opens without extras. Otherwise the listener later opens it with the
 * returned extras or, on denial, finishes. The next activity always starts in a new task, and with
 * bNextActivityIsRoot the existing task is cleared so it becomes the root. This activity then
 * finishes.
 */
package com.velbetra.agent.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbetra.agent.Controls.OnPasswordCheckedListener;
import com.velbetra.agent.Controls.PasswordChecker;

public abstract class PasswordCheckActivity extends Activity {

	protected boolean bNextActivityIsRoot = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PasswordChecker checker = new PasswordChecker(this);
		if (checkPassword(checker, onPasswordChecked))
			gotoNextForm(null);
	}

	@SuppressWarnings("rawtypes")
	public abstract Class getNextFormClass();
		
	public abstract boolean checkPassword(PasswordChecker checker, OnPasswordCheckedListener onPasswordChecked);
	
	OnPasswordCheckedListener onPasswordChecked = new OnPasswordCheckedListener() {
		@Override
		public void onPasswordChecked(boolean isAccessGranted, Bundle extras) {
			if (isAccessGranted)
				gotoNextForm(extras);
			else
				finish();
		}
	};

	private void gotoNextForm(Bundle extras) {
		Intent intent = new Intent(this, getNextFormClass());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		if (bNextActivityIsRoot)
			flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
		intent.setFlags(flags);
		if (extras != null)
			intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
}
