/*
 * Start-up password gate: it checks the run password, then picks the next form, StartForm unless
 * this is an audit workplace, where an empty database leads to Synchronization and otherwise
 * RouteListAudit.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.OnPasswordCheckedListener;
import com.velbetra.agent.Controls.PasswordChecker;

public class OnStartPasswordCheckActivity extends PasswordCheckActivity {
	public OnStartPasswordCheckActivity() {
		bNextActivityIsRoot = true;
	}

	@Override
	public Class getNextFormClass() {
		Class c;
		if (!CmnUtil.isAuditWorkPlace()) {
			c = StartForm.class;
		} else if (SqlHelper.IsEmptyDB()) {
			// The alert is shown while the class is chosen, so calling getNextFormClass has a
			// visible side effect in this branch.
			CmnUtil.showAlertMessage(this, MnGlobals.str("start_sync_is_required"));
			c = Synchronization.class;
		} else {
			c = RouteListAudit.class;
		}
		return c;
	}

	@Override
	public boolean checkPassword(PasswordChecker passwordChecker,
	                             OnPasswordCheckedListener onPasswordCheckedListener) {
		return passwordChecker.checkRunPassword(onPasswordCheckedListener);
	}
}
