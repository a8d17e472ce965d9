/*
 * HandlerTimer invokes this, passing itself, each time its delay elapses.
 */
package com.velbetra.agent.Helpers;

public interface IHandlerTimerListener {

	void onTimer(HandlerTimer timer);
	
}
