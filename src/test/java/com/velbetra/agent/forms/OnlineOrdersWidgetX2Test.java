/*
 * Drives the app end to end. A Full sync runs against a local SyncServer, then an order dispatch
 * fails because the online server has been stopped. A server is later started again on the same
 * port, and the order is resent from the queue notification. The widget's waiting-order label is
 * read after alarms fire, and its count goes 0, 1, 0 as the order is queued and then sent. The
 * queue database handle is dropped at the start of the test and again in tearDown.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.OnlineOrdersWidgetX2;
import com.velbetra.agent.forms.Widgets.OnlineOrdersWidget.SendOrdersQueueMessageActivity;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The wide online-orders widget counts the orders waiting to go online; sending them from its notification empties it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OnlineOrdersWidgetX2Test {
    private SyncServer server;
    private OnSyncServer online;

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (online != null) online.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /**
     * Reads the count label from the views Robolectric holds for this widget id, as text.
     */
    private static String waiting(ShadowAppWidgetManager widgets, int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.count_no_sync_order_label)).getText().toString();
    }

    /**
     * Polls up to 400 times, 50 ms apart, about 20 seconds in all, while the newest dialog is
     * still the given one or a progress dialog. It then returns the newest dialog's message, even
     * if the wait ran out.
     */
    private static String waitForDialogOtherThan(AlertDialog before) throws InterruptedException {
        for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog); i++) {
            SyncedStart.idle();
            Thread.sleep(50);
        }
        return SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOrderThatFailedToGoIsCountedAndSentFromTheNotification() throws Exception {
        // Dropped here as well, so a handle from an earlier test in the same JVM is not used.
        LongTaskServiceTest.forgetQueueDatabase();
        File onlineData = SyncedStart.copyOfOnlineData();
        online = new OnSyncServer(0, onlineData);
        online.start();
        String onlineUrl = online.getUrl();
        server = new SyncServer(0, SyncedStart.copyOfSyncData());
        server.start();
        // The extra key gives the app the online server's address. The address stays the same
        // while the server is stopped and restarted below.
        SyncedStart.configure(server.getUrl(), SyncedStart.MANAGER, "<key name=\"OnlineServerUrl\" value=\"" + onlineUrl + "\"/>");
        StartForm start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
        // Then the online server is down: its address is known, nothing listens there.
        online.stop();
        online = null;
        Application app = RuntimeEnvironment.getApplication();
        // Alarms are fired before the widget is first read, and again after each change to the
        // queue below.
        SyncedStart.fireAlarms(app);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(OnlineOrdersWidgetX2.class, R.layout.online_orders_widget);
        assertEquals("0", waiting(widgets, widgetId));

        // The order list sends the editable order; the server does not answer, so it stays queued.
        start.findViewById(R.id.btn_orderlist).performClick();
        FullOrderListNew list = Robolectric.buildActivity(FullOrderListNew.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        DataItem rows = ((CustomGrid) list.findViewById(R.id.grid)).getDataItem();
        FormElementActionLinkGrid dispatch = (FormElementActionLinkGrid) list.getFormManager().getElementByName("dataGrid.lnkDispatch");
        // Before onClick acts on row 0, the link needs both the current row and that row's key.
        rows.gotoRow(0);
        dispatch.setRowKey(rows.getRowAsKey(0));
        dispatch.onClick(null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = waitForDialogOtherThan(question);
        // Only the first ten characters of the localised error are compared, so text added to it
        // does not break the check. The full message is passed as the failure text.
        assertTrue(error, error.startsWith(MnGlobals.str("dbr_OnlineOrders_dispatchErrorMessage").substring(0, 10)));
        // The negative button closes the error without retrying; the count of 1 below shows the
        // order stayed queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SyncedStart.idle();
        SyncedStart.fireAlarms(app);
        assertEquals("1", waiting(widgets, widgetId));

        // The server is back; the ongoing notification opens the question to send the queue.
        online = new OnSyncServer(URI.create(onlineUrl).getPort(), onlineData);
        online.start();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent send = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SendOrdersQueueMessageActivity.class.getName(), send.getComponent().getClassName());
        SendOrdersQueueMessageActivity confirm = Robolectric.buildActivity(SendOrdersQueueMessageActivity.class, send).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MnGlobals.str("dbr_OnlineOrders_dispatchOrdersQuestion"), SyncedStart.message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        // The confirm activity is finishing right after the positive answer, while the send itself
        // goes on and is waited for below.
        assertTrue(confirm.isFinishing());
        File received = new File(onlineData, "orders/PPCOrder.tsv");
        // Waits up to about 20 seconds for the server to write the received orders file. A further
        // 200 ms sleep and an idle follow before the alarms refresh the widget.
        for (int i = 0; i < 400 && !received.exists(); i++) {
            SyncedStart.idle();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        SyncedStart.idle();
        SyncedStart.fireAlarms(app);

        // The stand-in has the order and the widget counts none waiting.
        assertTrue(new String(Files.readAllBytes(received.toPath()), "UTF-8").contains("1001-00018"));
        assertEquals("0", waiting(widgets, widgetId));
    }
}
