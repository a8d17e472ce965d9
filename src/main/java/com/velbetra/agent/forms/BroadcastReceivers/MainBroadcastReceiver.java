/*
 * A broadcast receiver whose constructor and onReceive are both empty, so a received intent
 * triggers no action.
 */
package com.velbetra.agent.forms.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainBroadcastReceiver extends BroadcastReceiver {
    public MainBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
