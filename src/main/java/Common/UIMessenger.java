/*
 * Shows messages as non-cancelable alerts on the thread of the given Handler. showMessage stores
 * the text and posts this runnable. run shows the stored text, passed through MnGlobals.str, only
 * when no alert from this instance is open, so messages arriving while one is shown are dropped.
 */
package Common;

import SyncClient.MnGlobals;

import android.content.Context;
import android.os.Handler;

public class UIMessenger implements Runnable {
	private final Handler _handler;
	private Context _context;
	private String _message;
	private boolean isShowing = false;
	
	public UIMessenger(Handler handler, Context ctx){
		_handler = handler;
		_context = ctx;
	}
	
	public void showMessage(String msg) {
		// Overwritten by each call, so if several posts run later, each shows only the latest
		// text.
		_message = msg;
		_handler.post(this);
	}

	public void run() {
		if (_message != null && !isShowing){
			CmnUtil.showAlertNonCancelableMessage(_context, MnGlobals.str(_message), 
					new CmnUtil.DialogCallback() {
				@Override
				public void onDialogSelect(boolean isSuccess){
					// Cleared when the dialog reports a selection, allowing the next message to
					// show.
					isShowing = false;
				}
			});
			isShowing = true;
		}
	}
}
