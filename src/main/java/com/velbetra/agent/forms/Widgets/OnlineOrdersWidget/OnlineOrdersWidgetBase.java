/*
 * Shows two order counts on a home-screen widget and reacts to custom broadcasts that refresh the
 * widgets or upload queued orders. On each update pass, onUpdate builds one RemoteViews layout and
 * hands it to updateWidget for every widget id. updateViewsOnWidget then sets the title and fills
 * the counts from a database method. onReceive matches the custom action strings
 * case-insensitively. Refresh actions schedule ACTION_UPDATE broadcasts to the two widget
 * subclasses through AlarmManager, and the upload action starts the application's order upload
 * when online order sync is enabled. The fields sp and widgetView are shared between these calls.
 */
package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.R;

public class OnlineOrdersWidgetBase extends AppWidgetProvider {

    protected final String TAG_LOG = "MnOnlineOrdersWidget";

    /**
     * The action strings below are compared in onReceive with equalsIgnoreCase; ACTION_UPDATE is
     * the action placed on the intents built in onUpdateAllWidgets.
     */
    public static final String ACTION_UPDATE_ALL_FROM_WIDGET_BTN_CLICK = "com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Update_All_AFTER_CLICK";
    public static final String ACTION_UPDATE_ALL = "com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Update_All";
    public static final String ACTION_UPDATE = "com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Update";
    public static final String ACTION_UPLOAD_ALL_ORDERS = "com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Upload_All_Orders";
    /**
     * Name of the private SharedPreferences file that updateWidget opens for every widget id.
     */
    public static final String STR_WIDGET_SETTINGS = "com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Settings";
    /**
     * Data method queried for the counts; its existence is checked first, and its first row is
     * read for the SchedOrdCount and DayOrdCount columns.
     */
    public static final String STR_GET_ORDERS_INFO_FROM_DB_METHOD = "PPCOrder.GetOrderCountForWidget";
    public SharedPreferences sp;
    /**
     * One instance is reused for every id in a single onUpdate pass, so all those widgets receive
     * identical views.
     */
    public RemoteViews widgetView;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Recreated on each onUpdate, so each pass starts from a fresh layout rather than one
        // carrying earlier changes.
        widgetView = new RemoteViews(context.getPackageName(),
                R.layout.online_orders_widget); // view виджета

        for (int i : appWidgetIds) {
            Log.d(TAG_LOG, "onUpdate " + i);
            updateWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(TAG_LOG, "onDeleted " + appWidgetIds[0]);
    }

    /**
     * Also creates the views lazily when widgetView is still null, so it does not depend on
     * onUpdate having assigned the field first.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        // Читаем параметры Preferences
        sp = context.getSharedPreferences(
                OnlineOrdersWidgetBase.STR_WIDGET_SETTINGS, Context.MODE_PRIVATE);

        if (widgetView == null)
            widgetView = new RemoteViews(context.getPackageName(),
                    R.layout.online_orders_widget);

        updateViewsOnWidget(sp, widgetID, widgetView, context);
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    /**
     * Both labels are blanked first, so a missing column or a non-numeric value leaves that label
     * empty instead of keeping an older count.
     */
    private void setCountOrdersValue(RemoteViews widgetView, Context context) throws Exception {

        widgetView.setTextViewText(R.id.count_no_sync_order_label, "");
        widgetView.setTextViewText(R.id.count_created_order_label, "");

        // When the method is unknown, both counts show 0 and a toast names the method through the
        // localized format string.
        if(!CmnUtil.isMethodExists(STR_GET_ORDERS_INFO_FROM_DB_METHOD))
        {
            widgetView.setTextViewText(R.id.count_no_sync_order_label, "0");
            widgetView.setTextViewText(R.id.count_created_order_label, "0");
            Toast.makeText(context, String.format(MnGlobals.str("dbr_method_not_found"), STR_GET_ORDERS_INFO_FROM_DB_METHOD), Toast.LENGTH_LONG).show();
            return;
        }

        MADataContext madc = new MADataContext();
        DataItem di = madc.getDataItem(STR_GET_ORDERS_INFO_FROM_DB_METHOD);
        // A refresh failure is shown and logged but does not return; the row-count check below
        // still decides what is displayed.
        try {
            di.refresh();
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            LogHelper.ExceptionWrite(ex);
        }

        final String NO_SYNC_ORDERS = "SchedOrdCount";
        final String CREATED_ORDERS = "DayOrdCount";

        if (di != null && di.getRowsCount() != 0) {

            if (di.isColumnExist(NO_SYNC_ORDERS)) {
                if (CmnUtil.isDecimalString(di.getField(NO_SYNC_ORDERS))) {
                    // Values are parsed as double and then truncated, e.g. "12.0" gives 12 and
                    // "3.7" gives 3.
                    Double dValue = Double.parseDouble(di.getField(NO_SYNC_ORDERS).toString());
                    widgetView.setTextViewText(R.id.count_no_sync_order_label, "" + dValue.intValue());
                }
            }

            if (di.isColumnExist(CREATED_ORDERS)) {
                if (CmnUtil.isDecimalString(di.getField(CREATED_ORDERS))) {
                    Double dValue = Double.parseDouble(di.getField(CREATED_ORDERS).toString());
                    widgetView.setTextViewText(R.id.count_created_order_label, "" + dValue.intValue());
                }
            }
        }
        else {
            // A null or empty result shows zeros together with an error toast.
            widgetView.setTextViewText(R.id.count_no_sync_order_label, "0");
            widgetView.setTextViewText(R.id.count_created_order_label, "0");
            Toast.makeText(context, MnGlobals.str("dbr_error_get_information_about_count_orders"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exceptions from loading the counts are turned into a toast and a log entry, so they do not
     * escape the widget callback.
     */
    protected void updateViewsOnWidget(SharedPreferences sp, int widgetID,
                                       RemoteViews widgetView, Context context) {
        widgetView.setViewVisibility(R.id.rl_main_data_layout, View.VISIBLE);
        widgetView.setViewVisibility(R.id.title_widget, View.VISIBLE);
        widgetView.setTextViewText(R.id.title_widget, MnGlobals.str("dbr_online_orders_widget_title"));

        try {
            setCountOrdersValue(widgetView, context);
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            LogHelper.ExceptionWrite(ex);
        }
    }

    private void onUpdateAllWidgets(Context context) {

        Log.d(TAG_LOG, "Update all widget");

        // Sends one update to each concrete provider: i = 1 targets X1 and i = 2 targets X2.
        for (int i = 1; i <= 2; i++) {
            Intent updateIntent = null;

            switch (i) {
                case 1:
                    updateIntent = new Intent(context,
                            OnlineOrdersWidgetX1.class);
                    break;
                case 2:
                    updateIntent = new Intent(context,
                            OnlineOrdersWidgetX2.class);
                    break;
                default:
                    updateIntent = new Intent(context,
                            OnlineOrdersWidgetBase.class);
                    break;
            }

            updateIntent.setAction(OnlineOrdersWidgetBase.ACTION_UPDATE);
            // Both intents use request code 0, but they name different components, so each gets
            // its own PendingIntent.
            PendingIntent pIntent = PendingIntent.getBroadcast(
                    context, 0, updateIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A non-wakeup RTC alarm at the current time delivers the broadcast as soon as
            // possible while the device is awake.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget lifecycle actions are still dispatched before the
        // custom actions are checked.
        super.onReceive(context, intent);

        Log.d(TAG_LOG, "onReceive");
        Log.d(TAG_LOG, intent.getAction());

        if (intent.getAction().equalsIgnoreCase(OnlineOrdersWidgetBase.ACTION_UPDATE_ALL))
            onUpdateAllWidgets(context);
        else if(intent.getAction().equalsIgnoreCase(OnlineOrdersWidgetBase.ACTION_UPDATE_ALL_FROM_WIDGET_BTN_CLICK)) {
            // The button-click variant differs from ACTION_UPDATE_ALL only by this toast.
            Toast.makeText(context, MnGlobals.str("dbr_online_orders_update_info"),
                    Toast.LENGTH_LONG).show();
            onUpdateAllWidgets(context);
        } else if (intent.getAction().equalsIgnoreCase(OnlineOrdersWidgetBase.ACTION_UPLOAD_ALL_ORDERS)) {
            // Upload is refused with a toast while the online order sync setting is off.
            if (!MnGlobals.parameters().IsOrderOnlineSync) {
                Toast.makeText(context, MnGlobals.str("dbr_OnlineOrders_errorOnlineOrderSettingOff"),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, MnGlobals.str("dbr_online_orders_send_orders_in_server"), Toast.LENGTH_LONG).show();
                // Загружаем все заказы на сервер
                if (VelbetraApplication.getOnlineOrderManager() != null) {
                    // The listener is cleared so no earlier listener receives callbacks from an
                    // upload started by the widget.
                    VelbetraApplication.getOnlineOrderManager().setOnOrderUploadListener(null);
                    VelbetraApplication.getOnlineOrderManager().uploadOrders();
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG_LOG, "onEnabled");

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG_LOG, "onDisabled");
    }
}
