/*
 * Declares a tick callback that receives the firing HandlerTimer instance.
 */
package com.velbetra.agent.Helpers;

public interface IGlobalTimerTickListener {

	void onTimerTick(HandlerTimer timer);
	
}
