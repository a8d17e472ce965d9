package com.velbetra.mobile.printing.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers broadcast receivers with a context and remembers them, so a receiver can be
 * unregistered whether or not it is registered at the time.
 */
public class ReceiverManager {
	private final Context context;
	private final Set<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

	private ReceiverManager(Context context) {
		this.context = context;
	}

	public static ReceiverManager init(Context context) {
		return new ReceiverManager(context);
	}

	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		return context.registerReceiver(receiver, filter);
	}

	/**
	 * Does nothing for a receiver that is not registered through this manager.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		if (receivers.remove(receiver))
			context.unregisterReceiver(receiver);
	}
}
