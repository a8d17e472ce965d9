/*
 * Robolectric tests that drive the agent app through its forms against a stub sync server. Before
 * each test a server is started on a copy of the sync data, the start form is launched and a full
 * sync is run, so the synced outlets, wares and orders are in place. Each test moves between
 * activities by clicking form links. It builds each started intent into an activity by hand, hands
 * results back with receiveResult, and idles the main looper after every step so that posted work
 * runs before the assertions. One test follows an order from creation to deletion; the other
 * checks that a refresh keeps the order list's selection.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.SyncServer;

/** An order made for an outlet from the outlet list is saved, listed with the orders and deleted there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OrdersTest {
    /**
     * Started in setUp on a copy of the sync data and stopped in tearDown.
     */
    private SyncServer server;
    private StartForm start;
    private Synchronization sync;

    @Before
    public void setUp() throws Exception {
        // Called here and again in tearDown, so the queue database is forgotten at both ends of
        // every test.
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData());

        // Launching, opening the sync form and the full sync must run in this order, because every
        // assertion relies on the data that the sync loads.
        start = SyncedStart.launch();
        sync = SyncedStart.openSync(start);
        SyncedStart.fullSync(sync);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /**
     * The dialog message is a CharSequence, and toString lets it be compared with string
     * resources.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Moves the rows' cursor to the row and gives the link that row's key, so that a later onClick
     * acts on that row. Unlike the helper of the same kind in the outlet tests, it does not click
     * or idle; the caller does both.
     */
    private static FormElementActionLinkGrid link(MnBaseForm form, String id, DataItem rows, int row) {
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        rows.gotoRow(row);
        link.setRowKey(rows.getRowAsKey(row));
        return link;
    }

    @Test
    public void orderCreatedForOutletIsSavedListedAndDeleted() throws Exception {
        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = started(start, TradePointList.class);
        DataItem outletRows = ((Grid) outlets.findViewById(R.id.grid)).dataItem;
        assertEquals("Кафе «Пристань»", outletRows.getField("ClientAddressName", 0));
        // The click only starts the order activity; idling lets its posted work finish before the
        // started intent is read.
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 0).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();

        // The new order opens on the order form with the outlet and the default warehouse.
        Intent orderIntent = shadowOf(outlets).getNextStartedActivity();
        // Robolectric records the started intent but does not create the activity, so the test
        // builds it from that intent.
        PPCOrderNew order = Robolectric.buildActivity(PPCOrderNew.class, orderIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DataItem document = order.getFormManager().getElementByName("documentGrid").getDataItem();
        assertEquals("1001-00019", document.getField("OrderNumber"));
        assertEquals("Кафе «Пристань»", document.getField("ClientAddressName"));
        assertEquals("Основной склад", document.getField("WareHouseName"));

        // A ware picked from the ware list becomes a line of the order: water, which the juice group shown
        // leaves out, still makes the total.
        SyncedStart.operation(order, "actionBar.lnkAddWare");
        Intent pick = shadowOf(order).getNextStartedActivity();
        WareList wares = Robolectric.buildActivity(WareList.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        link(wares, "dataGrid.lnkSelect", ((Grid) wares.findViewById(R.id.grid)).dataItem, 0).onClick(null);
        assertTrue(wares.isFinishing());
        // The pick intent is handed back with result code 1 and no data, which runs the order
        // form's result handling.
        shadowOf(order).receiveResult(pick, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        CustomGrid lines = (CustomGrid) order.getFormManager().getElementByName("linesGrid").getView();
        assertEquals(0, lines.getRowsCount());
        // The total shows only water's 35.00, although the lines grid shows no row.
        assertEquals("35.00", ((TextView) order.findViewById(R.id.total_sum)).getText().toString());

        // Juice joins the order; the lines show the juice group only, the total is that of both lines.
        order.getFormManager().getElementByName("actionBar.lnkAddWare").onClick(null);
        pick = shadowOf(order).getNextStartedActivity();
        wares = Robolectric.buildActivity(WareList.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DataItem wareRows = ((Grid) wares.findViewById(R.id.grid)).dataItem;
        assertEquals("Сок яблочный 1 л", wareRows.getField("WareName", 1));
        link(wares, "dataGrid.lnkSelect", wareRows, 1).onClick(null);
        shadowOf(order).receiveResult(pick, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lines.getRowsCount());
        View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("Сок яблочный 1 л", ((TextView) line.findViewById(R.id.fldWareName)).getText().toString());
        // 145.00 is water's 35.00 plus 110.00 for the juice.
        assertEquals("145.00", ((TextView) order.findViewById(R.id.total_sum)).getText().toString());
        // OrderSumm is held as a number, so it is compared as a double within 0.001.
        assertEquals(145.0, ((Number) document.getField("OrderSumm")).doubleValue(), 0.001);

        // The action bar's accept icon saves the order; the agent sends it later, and the form closes.
        SyncedStart.tapHome(order);
        AlertDialog dispatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MnGlobals.str("dbr_OnlineOrders_dispatchOrderQuestion"), message(dispatch));
        dispatch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the order form close after dispatch is declined.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(order.isFinishing());

        // Back on the outlet list, the next order is a new one; left unsaved, it is removed.
        shadowOf(outlets).receiveResult(orderIntent, 1, null);
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 1).onClick(null);
        PPCOrderNew second = started(outlets, PPCOrderNew.class);
        // The second order takes the next number, 1001-00020 after 1001-00019.
        assertEquals("1001-00020", second.getFormManager().getElementByName("documentGrid").getDataItem().getField("OrderNumber"));
        second.onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MnGlobals.str("dbr_Order_SaveQuestion"), message(save));
        // The negative button declines saving, so the second order is discarded.
        save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());

        start.findViewById(R.id.btn_orderlist).performClick();
        FullOrderListNew list = started(start, FullOrderListNew.class);
        DataItem orderRows = ((CustomGrid) list.findViewById(R.id.grid)).getDataItem();
        // The list keeps the saved order 1001-00019 but not the discarded 1001-00020.
        assertEquals(3, orderRows.getRowsCount());
        assertEquals("1001-00019", orderRows.getField("OrderNumber", 0));
        assertEquals(145.0, Double.parseDouble(orderRows.getField("OrderSum", 0).toString()), 0.001);

        // An order from the server is read-only and is not deleted.
        CustomGrid grid = (CustomGrid) list.findViewById(R.id.grid);
        // Row 2 is the order that came from the server; its menu's delete only shows an error.
        SyncedStart.pick(grid, 2, "Удалить");
        assertEquals(MnGlobals.str("dbr_Order_ReadOnlyDeleteError"), message(ShadowAlertDialog.getLatestAlertDialog()));

        SyncedStart.pick(grid, 0, "Удалить");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MnGlobals.str("dbr_Order_DeleteQuestion"), message(question));
        // The positive button confirms the delete, and idling lets the grid reload.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        orderRows = ((CustomGrid) list.findViewById(R.id.grid)).getDataItem();
        assertEquals(2, orderRows.getRowsCount());
        // Once 1001-00019 is gone, 1001-00018 becomes the first row.
        assertEquals("1001-00018", orderRows.getField("OrderNumber", 0));
        // Its lines went with it.
        assertEquals("0", SqlHelper.ExecuteMnQuery("SELECT COUNT(*) AS N FROM PPCOrderLine WHERE OrderNumber = '1001-00019'", false).Rows().get(0).getByName("N").toString());
    }

    @Test
    public void theOrderListKeepsTheSelectedOrderCurrentWhenItIsRefreshed() throws Exception {
        start.findViewById(R.id.btn_orderlist).performClick();
        FullOrderListNew list = started(start, FullOrderListNew.class);
        CustomGrid grid = (CustomGrid) list.findViewById(R.id.grid);
        // getField without a row index reads the current row, so picked is the number of the order
        // just selected.
        grid.setSelectedRow(1);
        Object picked = grid.getDataItem().getField("OrderNumber");

        grid.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the index and the order number must still match after the refresh, so the selection
        // stays on the same order.
        assertEquals(1, grid.getSelectedRowIndex());
        assertEquals(picked, grid.getDataItem().getField("OrderNumber"));
    }
}
