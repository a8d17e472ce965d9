package SyncClient.Exceptions;

import SyncClient.MnGlobals;

/**
 * User has aborted the session
 * 
 */
public class UserAbortException extends Exception {
	@Override
	public String getMessage() {
		// Looked up on every call rather than stored, so it follows the current locale.
		return MnGlobals.str("sync_session_aborted_by_user");
	}

}
