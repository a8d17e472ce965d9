/*
 * Password gate for configuration: it asks PasswordChecker for the configuration password and
 * names AgentPreferencesForm as the form to open next.
 */
package com.velbetra.agent.forms;

import com.velbetra.agent.Controls.OnPasswordCheckedListener;
import com.velbetra.agent.Controls.PasswordChecker;

public class OnConfigPasswordCheckActivity extends PasswordCheckActivity {
	@Override
	public Class getNextFormClass() {
		return AgentPreferencesForm.class;
	}

	@Override
	public boolean checkPassword(PasswordChecker passwordChecker,
			OnPasswordCheckedListener onPasswordCheckedListener) {
		return passwordChecker.checkConfigurationPassword(onPasswordCheckedListener);
	}
}
