package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.velbetra.agent.forms.R;

/**
 * Small online-orders widget. It shows the counts drawn by the base class and wires the two
 * buttons: refresh sends ACTION_UPDATE_ALL_FROM_WIDGET_BTN_CLICK, upload sends
 * ACTION_UPLOAD_ALL_ORDERS, both to this provider. ACTION_UPDATE redraws every widget of this
 * class.
 */
public class OnlineOrdersWidgetX1 extends OnlineOrdersWidgetBase {

    @Override
    protected void updateViewsOnWidget(SharedPreferences sp, int widgetID,
                                       RemoteViews widgetView, Context context) {
        super.updateViewsOnWidget(sp, widgetID, widgetView, context);
        setWidgetClicks(context, widgetView, getClass());
    }

    /**
     * Both buttons broadcast to the given provider class; the request code keeps the two
     * PendingIntents of one class apart.
     */
    static void setWidgetClicks(Context context, RemoteViews widgetView, Class<?> providerClass) {
        Intent updateIntent = new Intent(context, providerClass);
        updateIntent.setAction(ACTION_UPDATE_ALL_FROM_WIDGET_BTN_CLICK);
        widgetView.setOnClickPendingIntent(R.id.btn_update_online_orders_widget,
                PendingIntent.getBroadcast(context, 2, updateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent uploadIntent = new Intent(context, providerClass);
        uploadIntent.setAction(ACTION_UPLOAD_ALL_ORDERS);
        widgetView.setOnClickPendingIntent(R.id.btn_upload_online_orders_widget,
                PendingIntent.getBroadcast(context, 3, uploadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Runs onUpdate for every widget of the receiving class.
     */
    static void updateOwnWidgets(OnlineOrdersWidgetBase provider, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
        if (ids != null && ids.length > 0) {
            provider.onUpdate(context, appWidgetManager, ids);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (ACTION_UPDATE.equalsIgnoreCase(intent.getAction())) {
            updateOwnWidgets(this, context);
        }
    }
}
