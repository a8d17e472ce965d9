package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Wide online-orders widget. It differs from OnlineOrdersWidgetX1 only in its size on the home
 * screen (see its appwidget-provider entry).
 */
public class OnlineOrdersWidgetX2 extends OnlineOrdersWidgetBase {

    @Override
    protected void updateViewsOnWidget(SharedPreferences sp, int widgetID,
                                       RemoteViews widgetView, Context context) {
        super.updateViewsOnWidget(sp, widgetID, widgetView, context);
        OnlineOrdersWidgetX1.setWidgetClicks(context, widgetView, getClass());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (ACTION_UPDATE.equalsIgnoreCase(intent.getAction())) {
            OnlineOrdersWidgetX1.updateOwnWidgets(this, context);
        }
    }
}
