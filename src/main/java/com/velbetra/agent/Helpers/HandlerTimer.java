/*
 * Runs a listener callback on an Android Handler after a delay, once or repeatedly. Both start
 * methods first cancel any pending run, and the repeating task reposts itself before each
 * callback.
 */
package com.velbetra.agent.Helpers;

import android.os.Handler;

public class HandlerTimer {

	private String _name;
	private int _timeout;
	private Handler _handler;
	private IHandlerTimerListener onTimerListener;
	private boolean bRepeat;
	
	public HandlerTimer(String name, IHandlerTimerListener callback) {
		_name = name;
		onTimerListener = callback;
		_handler = new Handler();
	}
	
	public void startOnce(int timeout) {
		stop();
		start(timeout);
	}
	
	public void startWithRepeat(int timeout) {
		stop();
		bRepeat = true;
		start(timeout);
	}
	
	private void start(int timeout) {
		// A zero timeout or missing listener posts nothing, leaving the timer idle.
		if(timeout != 0 && onTimerListener != null) {
			_timeout = timeout;
			_handler.postDelayed(onTimerTask, _timeout);
		}
	}
	
	public void stop() {
		bRepeat = false;
		_timeout = 0;
		_handler.removeCallbacks(onTimerTask);
	}
	
	
	private Runnable onTimerTask = new Runnable() {
		@Override
		public void run() {
			// Reposting before the callback lets the listener call stop() to cancel the next tick.
			if(bRepeat) start(_timeout);
			if(onTimerListener != null) 
				onTimerListener.onTimer(HandlerTimer.this);
			
		}
	};


	public String getName() {
		return _name;
	}

	public int getTimeout() {
		return _timeout;
	}
	
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}
}
