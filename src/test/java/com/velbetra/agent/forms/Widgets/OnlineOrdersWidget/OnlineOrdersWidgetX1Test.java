/*
 * Builds a small main database by hand: SQLQuery maps a SelectId to the SQL the app runs, and
 * PPCOrder holds orders whose OnSyncStatus '1' marks them pending. Each test inserts its queries
 * and extra orders before initializing the storage. One test then checks the home-screen widget's
 * counts and their redraw on ACTION_UPDATE. The other calls
 * OnlineOrdersDataService.uploadAllOrders through a connector that keeps the command instead of
 * sending it.
 */
package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.Common.SqlHelper;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

import jsqlite.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnlineOrdersWidgetX1Test {

    /**
     * Binds each value as text at positions 1 to n, steps once and closes; it is meant for DDL and
     * single inserts, and reads no rows.
     */
    private static void exec(String sql, String... values) throws Exception {
        Stmt stmt = SqlHelper.CreateStatement(sql);
        for (int i = 0; i < values.length; i++) stmt.bind(i + 1, values[i]);
        stmt.step();
        stmt.close();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The app on a new database whose orders are A-1, waiting to go online, and A-2. */
    private static Application ordersDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Initialize comes before SqlHelper.Init, as in the app's start-up.
        VelbetraApplication.Initialize(app);
        SqlHelper.Init();
        exec("create table SQLQuery (SelectId text, SelectStmt text)");
        // Created empty; the tests only fill SQLQuery.
        exec("create table SQLQueryColumn (SelectId text)");
        exec("create table PPCOrder (OrderNumber text, OnSyncStatus text)");
        // A-1 pending and A-2 not: one pending order out of two.
        exec("insert into PPCOrder (OrderNumber, OnSyncStatus) values (?, ?)", "A-1", "1");
        exec("insert into PPCOrder (OrderNumber, OnSyncStatus) values (?, ?)", "A-2", "0");
        return app;
    }

    @Test
    public void widgetShowsTheOrderCountsItReadsAndRedrawsOnUpdate() throws Exception {
        Application app = ordersDatabase();
        // With A-1 and A-2 the sum counts only A-1, giving 1 pending, and count(*) gives 2 orders.
        exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "PPCOrder.GetOrderCountForWidget",
                "select sum(case when OnSyncStatus = '1' then 1 else 0 end) as SchedOrdCount,"
                        + " count(*) as DayOrdCount from PPCOrder");
        VelbetraApplication.Current().getStorage().initialize();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric creates the provider and runs its update here, so the counts are on screen
        // right away.
        int widgetId = widgets.createWidget(OnlineOrdersWidgetX1.class, R.layout.online_orders_widget);

        assertEquals("1", text(widgets.getViewFor(widgetId), R.id.count_no_sync_order_label));
        assertEquals("2", text(widgets.getViewFor(widgetId), R.id.count_created_order_label));

        // A-3 is pending, so the update must show 2 pending (A-1, A-3) and 3 orders.
        exec("insert into PPCOrder (OrderNumber, OnSyncStatus) values (?, ?)", "A-3", "1");
        new OnlineOrdersWidgetX1().onReceive(app,
                new Intent(app, OnlineOrdersWidgetX1.class).setAction(OnlineOrdersWidgetBase.ACTION_UPDATE));

        assertEquals("2", text(widgets.getViewFor(widgetId), R.id.count_no_sync_order_label));
        assertEquals("3", text(widgets.getViewFor(widgetId), R.id.count_created_order_label));
    }

    @Test
    public void uploadingAllOrdersNamesEachPendingOrder() throws Exception {
        Application app = ordersDatabase();
        // The order, line and option lists all use the same query for pending order numbers.
        for (String part : new String[]{"Order", "OrderLine", "OrderOption"}) {
            exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "PPCOrder.OnSyncList" + part,
                    "select OrderNumber from PPCOrder where OnSyncStatus = '1'");
        }
        // A second pending order, so the expected parameter joins two numbers.
        exec("insert into PPCOrder (OrderNumber, OnSyncStatus) values (?, ?)", "A-3", "1");
        VelbetraApplication.Current().getStorage().initialize();

        // A one-element array lets the anonymous connector hand the command back to the test.
        final OnSyncCommand[] sent = new OnSyncCommand[1];
        new OnlineOrdersDataService(new OnSyncDirectConnector(app) {
            @Override
            public OnSyncDirectTask ExecOnlineCommand(OnSyncCommand command, OnSyncClientDirect client, boolean showLoader) {
                sent[0] = command;
                return null;
            }
        }, null).uploadAllOrders();
        // Pending A-1 and A-3, each followed by ';', in the order the query returns them; A-2
        // (status 0) is left out.
        assertEquals("A-1;A-3;", sent[0].getParamsDictionary().get("OrdNum").getObjectValue());
    }
}
