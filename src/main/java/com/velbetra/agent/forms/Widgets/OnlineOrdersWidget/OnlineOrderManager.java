/*
 * Uploads orders to a server through OnlineOrdersDataService, both periodically on timer ticks and
 * on demand for a single order. It also keeps the home-screen widget and an ongoing status-bar
 * notification in step with the count of orders waiting to be sent. createParams reads the upload
 * period from Pars.Get and obtains the NotificationManager that the static notification methods
 * share. Uploads start only when online order sync is on (or the caller ignores that setting) and
 * no sync session is running. The data service reports back through the IOnOrderUploadListener
 * callbacks, which dismiss the progress dialog, refresh the widget and forward once to a one-shot
 * listener.
 */
package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.HandlerTimer;
import com.velbetra.agent.Helpers.IGlobalTimerTickListener;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

import java.util.UUID;

public class OnlineOrderManager implements IGlobalTimerTickListener, OnlineOrdersDataService.IOnOrderUploadListener {
    private Context _context;
    private OnSyncDirectConnector connector;
    private OnlineOrdersDataService _onlineOrdersDataService;
    /**
     * One-shot listener for a single requested upload; each callback forwards to it and then
     * clears it.
     */
    private OnlineOrdersDataService.IOnOrderUploadListener _localOrderUploadListener;
    private ProgressDialog _uploadOrderProgressDialog;
    /**
     * Realtime when the periodic upload count last restarted; it starts at construction time.
     */
    private Long lastTimeout;
    /**
     * Set from elapsedRealtime on each timer tick.
     */
    private Long elapsedTime;
    /**
     * Milliseconds between periodic uploads; createParams converts the configured seconds, and a
     * value of zero or less stops tick-driven uploads.
     */
    private int uploadPeriodMls = 1800000; // default - 30 min
    /**
     * Static so the static widget and notification methods can use it; it stays null until
     * createParams runs.
     */
    private static NotificationManager notificationManager;
    /**
     * Fixed id, so each notify replaces the single notification and cancel removes it.
     */
    private static int NOTIFICATION = 345323477;
    private static boolean isNotificationVisible = false;

    public OnlineOrderManager(Context context) {
        _context = context;
        this.connector = new OnSyncDirectConnector(context);
        this._onlineOrdersDataService = new OnlineOrdersDataService(this.connector, this);
        // Because the count starts here, the first periodic upload waits a full period after
        // construction.
        this.lastTimeout = SystemClock.elapsedRealtime();
    }

    public void createParams() {

        notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs after the manager is assigned, because the notification update posts or
        // cancels through it.
        updateOnlineOrderNotification(_context);

        DataItem di = new MADataContext().getDataItem("Pars.Get");
        if (di != null) {
            try {
                di.refresh();
                if (di.isColumnExist("OnlineOrderUploadPeriod")) {
                    // Every row is scanned, so the last row with a valid number sets the period.
                    for (int i = 0; i < di.getRowsCount(); i++) {
                        Object value = di.getField("OnlineOrderUploadPeriod", i);
                        if (!CmnUtil.IsNullOrEmpty(value) && CmnUtil.isDecimalString(value)) {
                            Double dValue = Double.parseDouble(value.toString());
                            // Seconds become milliseconds and fractions are dropped, so "90.7"
                            // gives 90000. The int product wraps for values above 2147483.
                            uploadPeriodMls = dValue.intValue() * 1000;
                        }
                    }
                }
            } catch (Exception ex) {
                // On failure the period keeps its earlier value, 30 minutes unless a previous row
                // already set it.
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    public static void updateOnlineOrdersWidget(Context context) {
        // Sends the widget an update-all broadcast through an RTC alarm set for the current time,
        // so it fires at once. RTC does not wake the device, so on a sleeping device it fires on
        // wake.
        Intent updateWidgetIntent = new Intent(context,
                OnlineOrdersWidgetX1.class);
        updateWidgetIntent
                .setAction("com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetBase.Update_All");
        PendingIntent pIntent = PendingIntent.getBroadcast(
                context, 1, updateWidgetIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis(), pIntent);

        // Keeps the notification count in step with the widget on every refresh.
        updateOnlineOrderNotification(context);
    }

    private void updateElapsedTime() {
        this.elapsedTime = SystemClock.elapsedRealtime();
    }

    private boolean isTimeOut() {
        // Example: period 1800000, lastTimeout 1000 and elapsedTime 1801000 give a difference of
        // 1800000, so this is true.
        return (this.elapsedTime - this.lastTimeout >= uploadPeriodMls);
    }

    public void setOnOrderUploadListener(OnlineOrdersDataService.IOnOrderUploadListener listener) {
        _localOrderUploadListener = listener;
    }


    private boolean checkOrderSyncParamAndSyncSessionStatus(boolean isIgnoreOnlineSendSettings) {
        // True when sending is allowed (ignored or IsOrderOnlineSync) and no sync session exists
        // or the current one has not started.
        return ((isIgnoreOnlineSendSettings || MnGlobals.parameters().IsOrderOnlineSync) &&
                (SyncSession.CurrentSyncSession == null || !SyncSession.CurrentSyncSession.IsStarted));
    }

    public boolean uploadOrder(String orderNumber, boolean isIgnoreOnlineSendSettings) {
        // Returns false without calling the service when sending is not allowed or the order
        // number is empty.
        if (!checkOrderSyncParamAndSyncSessionStatus(isIgnoreOnlineSendSettings) ||
                CmnUtil.IsNullOrEmpty(orderNumber))
            return false;
        boolean result = false;
        try {
            this._onlineOrdersDataService.uploadOrder(orderNumber);
            Log.d("OnlineOrderManager", "Start upload order " + orderNumber);
            // True only means the service call returned without throwing; the outcome arrives
            // through the callbacks below.
            result = true;
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
        return result;
    }

    public void uploadOrders() {
        // A manual upload skips the period check and does not reset lastTimeout, so it does not
        // delay the next periodic upload.
        startUpload(true);
    }

    private void startUpload(boolean isIgnoreTimeout) {
        if (!checkOrderSyncParamAndSyncSessionStatus(false))
            return;

        try {
            // the timeout is only checked when not ignored, elapsed time may not be set yet
            if (isIgnoreTimeout || isTimeOut()) {
                // The upload needs the application and its storage to exist.
                if (VelbetraApplication.Current() != null && VelbetraApplication.Current().getStorage() != null) {
                    // The widget is refreshed before the upload starts and again in each callback.
                    updateOnlineOrdersWidget(_context);
                    this._onlineOrdersDataService.uploadAllOrders();
                    // Only periodic uploads restart the period count.
                    if (!isIgnoreTimeout)
                        this.lastTimeout = SystemClock.elapsedRealtime();
                    Log.d("OnlineOrderManager", "Start upload all orders");
                } else {
                    // When storage is not ready the count still restarts, so the next periodic
                    // attempt waits another full period; this happens even for manual uploads.
                    this.lastTimeout = SystemClock.elapsedRealtime();
                }
            }
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public void onTimerTick(HandlerTimer timer) {
        // elapsedTime must be set before startUpload(false) calls isTimeOut.
        updateElapsedTime();
        if (checkOrderSyncParamAndSyncSessionStatus(false) && uploadPeriodMls > 0)
            startUpload(false);
    }

    @Override
    public void onOrderUploadSuccess() {
        if (_uploadOrderProgressDialog != null)
            _uploadOrderProgressDialog.dismiss();
        updateOnlineOrdersWidget(_context);
        Log.d("OnlineOrderManager", "Upload orders success");

        if (_localOrderUploadListener != null) {
            // The listener is cleared after one call, so callbacks from later periodic uploads do
            // not reach the form that asked for this order.
            _localOrderUploadListener.onOrderUploadSuccess();
            _localOrderUploadListener = null;
        }
    }

    @Override
    public void onOrderUploadError(String error) {
        if (_uploadOrderProgressDialog != null)
            _uploadOrderProgressDialog.dismiss();
        // The try keeps a failure in logging, widget refresh or the listener from escaping the
        // callback.
        try {
            LogHelper.ErrorWrite(error);
            updateOnlineOrdersWidget(_context);
            Log.e("OnlineOrderManager", "Upload orders error " + error);

            if (_localOrderUploadListener != null) {
                _localOrderUploadListener.onOrderUploadError(error);
                _localOrderUploadListener = null;
            }
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public void onCancelUploadOrder() {
        if (_uploadOrderProgressDialog != null)
            _uploadOrderProgressDialog.dismiss();

        if (_localOrderUploadListener != null) {
            _localOrderUploadListener.onCancelUploadOrder();
            _localOrderUploadListener = null;
        }
    }

    public void startUploadOrderAfterCheck(final Context context, final String orderNumber,
                                                 final OnlineOrdersDataService.IOnOrderUploadListener listener,
                                                 boolean isIgnoreOnlineSendSettings) {
        // Listener registration and the upload go through the application-wide manager, while the
        // progress dialog is stored on this instance. Nothing happens when there is no
        // application-wide manager.
        if (VelbetraApplication.getOnlineOrderManager() != null) {

            this._uploadOrderProgressDialog = new ProgressDialog(context);
            this._uploadOrderProgressDialog.setMessage(MnGlobals.str("dbr_OnlineOrders_sendOrderMessage"));
            this._uploadOrderProgressDialog.show();
            try {
                VelbetraApplication.getOnlineOrderManager().setOnOrderUploadListener(listener);
                // When the upload does not start, the listener is unregistered, the dialog is
                // closed and the caller gets onCancelUploadOrder.
                if (!VelbetraApplication.getOnlineOrderManager().uploadOrder(orderNumber, isIgnoreOnlineSendSettings)) {
                    VelbetraApplication.getOnlineOrderManager().setOnOrderUploadListener(null);
                    if (this._uploadOrderProgressDialog != null)
                        this._uploadOrderProgressDialog.dismiss();
                    if (listener != null)
                        listener.onCancelUploadOrder();
                }
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(context, ex.getMessage());
                LogHelper.ExceptionWrite(ex);
                if (this._uploadOrderProgressDialog != null) {
                    this._uploadOrderProgressDialog.dismiss();
                }
            }
        }
    }

    private void showDispatchOrderQuestionDialog(final Context context, final String orderNumber,
                                                 final MADataContext localContext,
                                                 final OnlineOrdersDataService.IOnOrderUploadListener listener,
                                                 final boolean isIgnoreOnlineSendSettings) {
        CmnUtil.showQuestionDialog(context, MnGlobals.str("dbr_OnlineOrders_dispatchOrderQuestion"),
                MnGlobals.str("send"), MnGlobals.str("cancel"), new CmnUtil.DialogCallback() {
            @Override
            public void onDialogSelect(boolean isSuccess) {
                // Send marks the order with status 1 before uploading. Cancel resets the status to
                // 0 only when checkOnSyncOrderStatus allows it, then notifies the listener.
                if (isSuccess) {
                    OnlineOrderManager.this.updateOnSyncOrderStatus(context, orderNumber, 1);
                    OnlineOrderManager.this.startUploadOrderAfterCheck(context, orderNumber,
                            listener, isIgnoreOnlineSendSettings);
                } else {
                    try {
                        if (OnlineOrderManager.this.checkOnSyncOrderStatus(localContext))
                            OnlineOrderManager.this.updateOnSyncOrderStatus(context, orderNumber, 0);
                        if (listener != null)
                            listener.onCancelUploadOrder();
                    } catch (Exception ex) {
                        CmnUtil.showAlertMessage(context, ex.getMessage());
                        LogHelper.ExceptionWrite(ex);
                    }
                }
            }
        });
    }

    private boolean checkOnSyncOrderStatus(MADataContext localContext) {
        // True when a context exists and OnSyncStatus is empty or is neither "1" nor "2". For
        // example, "0" gives true, "2" gives false and a null context gives false.
        boolean result = false;
        if (localContext != null) {
            Object value = localContext.get("OnSyncStatus");
            if (CmnUtil.IsNullOrEmpty(value)) {
                result = true;
            } else if (!value.toString().equals("2") && !value.toString().equals("1")) {
                result = true;
            }
        }
        return result;
    }

    private boolean updateOnSyncOrderStatus(Context context, String orderNumber, int status) {
        boolean result = false;
        final MADataContext ctx = new MADataContext();
        // An empty order number shows an alert and returns false without writing anything.
        if (CmnUtil.IsNullOrEmpty(orderNumber)) {
            CmnUtil.showAlertMessage(context, MnGlobals.str("dbr_OnlineOrders_errorEmptyOrderNumber"));
        } else {
            ctx.set("OrderNumber", orderNumber);
            ctx.set("OnSyncStatus", status);
            DataItem di = ctx.getDataItem("PPCOrder.SetOnSyncStatus");
            try {
                // Writes the status through PPCOrder.SetOnSyncStatus; true is returned only if
                // this does not throw.
                di.refreshNonQuery();
                result = true;
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(context, ex.getMessage());
                LogHelper.ExceptionWrite(ex);
            }
        }
        return result;
    }

    /**
     *
     * @param context - context of the calling form
     * @param localContext - local MADataContext
     * @param listener - listener of upload order process
     * @param isFormReadOnly - active form is read only
     * @param isIgnoreOnlineSendSettings - ignore online send settings
     * @param isShowError - show error if the order is not sent because online sending is off
     * @return - true if started checks of upload order
     */
    public boolean uploadOrdersAfterCheck(final Context context, final MADataContext localContext,
                                          final OnlineOrdersDataService.IOnOrderUploadListener listener,
                                          boolean isFormReadOnly, final boolean isIgnoreOnlineSendSettings,
                                          boolean isShowError) {
        final Object value;
        boolean result = false;
        // localContext is dereferenced here, so it must not be null. Read-only forms and missing
        // order numbers return false without notifying the listener.
        if (!isFormReadOnly && !CmnUtil.IsNullOrEmpty(value = localContext.get("OrderNumber"))) {

            if (isIgnoreOnlineSendSettings || MnGlobals.parameters().IsOrderOnlineSync) {

                // Returns true as soon as the question is shown; the answer is handled later in
                // the dialog callback.
                showDispatchOrderQuestionDialog(context, value.toString(), localContext,
                        listener, isIgnoreOnlineSendSettings);
                result = true;
            } else {
                // With online sending off, the listener is cancelled either after the alert is
                // dismissed or right away.
                if (isShowError) {
                    CmnUtil.showAlertMessage(context,
                            MnGlobals.str("dbr_OnlineOrders_sendErrorSettingOff"),
                            new CmnUtil.DialogCallback() {
                                @Override
                                public void onDialogSelect(boolean isSuccess) {
                                    if (listener != null)
                                        listener.onCancelUploadOrder();
                                }
                            });
                } else {
                    if (listener != null)
                        listener.onCancelUploadOrder();
                }

                // The status reset and widget refresh happen here and do not wait for the alert.
                if (checkOnSyncOrderStatus(localContext))
                    updateOnSyncOrderStatus(context, value.toString(), 0);
                updateOnlineOrdersWidget(context);
                result = true;
            }
        }
        return result;
    }

    /**
     * Метод отображения оповещений об остатке записей в очереди.
     * Отображается иконка в системном трее.
     * В зависимости от количества элементов в очереди выводится текстовое сообщение
     * с текущий количеством оставшихся заказов для отправки на сервер.
     *
     * @param context Контекст для инициализации View и класса Notification
     *
     */
    public static void updateOnlineOrderNotification(final Context context) {
        // If the data method is not defined, the notification is hidden and nothing is queried.
        if (!CmnUtil.isMethodExists("PPCOrder.GetOrderCountForWidget")) {
            hideNotification();
            return;
        }
        MADataContext localContext = new MADataContext();
        DataItem di;
        di = localContext.getDataItem("PPCOrder.GetOrderCountForWidget");
        try {
            // A failed refresh shows a toast and is logged, and the method goes on with whatever
            // the data item holds.
            di.refresh();
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            LogHelper.ExceptionWrite(ex);
        }

        int itemsInQueue = 0;
        if (di != null && di.getRowsCount() != 0) {
            if (di.isColumnExist("SchedOrdCount") && CmnUtil.isDecimalString(di.getField("SchedOrdCount"))) {
                // The count is truncated to an int, so "3.0" gives 3. A missing or non-numeric
                // count stays 0 and hides the notification.
                Double dValue = Double.parseDouble(di.getField("SchedOrdCount").toString());
                itemsInQueue = dValue.intValue();
            }
            if (itemsInQueue == 0)
                hideNotification();
            else
                showNotification(context, itemsInQueue);

        } else {
            hideNotification();
        }
    }

    private static void showNotification(Context context, int itemsInQueue) {
        // Any visible notification is cancelled before a new one is posted.
        if (isNotificationVisible)
            hideNotification();

        String title = MnGlobals.str("dbr_OnlineOrders_notificationTitleMessage");
        String text = String.format(MnGlobals.str("dbr_OnlineOrders_notificationCountOrdersMessage"), itemsInQueue);

        int imageId = R.drawable.widget_order_red;
        Notification notification = new Notification(imageId, CmnUtil.EmptyString, System.currentTimeMillis());
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        Intent intent = new Intent(context, SendOrdersQueueMessageActivity.class);
        intent.putExtra("IsError", false);
        // The random data URI makes each intent distinct for PendingIntent matching, so a new
        // PendingIntent is created instead of reusing one with old extras.
        intent.setData(Uri.parse(UUID.randomUUID().toString()));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 10, intent, 0);
        notification.setLatestEventInfo(context, title, text, contentIntent);
        notificationManager.notify(NOTIFICATION, notification);
        isNotificationVisible = true;
    }

    private static void hideNotification() {
        // The null check lets hiding work before createParams has run, and the visibility flag is
        // cleared in either case.
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION);
        isNotificationVisible = false;
    }

}
