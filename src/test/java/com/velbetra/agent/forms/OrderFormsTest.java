/*
 * Runs order scenarios through the real activities after a Full sync, which SyncedStart sets up
 * before each test and stops after it. No activity is launched by itself: each step takes the
 * intent the previous form started, builds the target through startedFrom, and hands results back
 * with receiveResult. The next field holds the intent used for that hand-back. Checks go through
 * the forms' views and FormManager elements and through SQL on the app database. Sent data is read
 * back from the files the test servers write.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionBarCombo;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.OnSyncServer;

/** Orders after a Full sync: their lines, lists, printing and sending, from the start screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OrderFormsTest {
    /**
     * Each test's copy of the sync server data. The received/ files written under it show what a
     * sync sent.
     */
    private File syncData;
    private StartForm start;

    @Before
    public void setUp() throws Exception {
        syncData = SyncedStart.copyOfSyncData();
        start = SyncedStart.syncedStart(syncData);
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    private static String message(AlertDialog dialog) {
        // A null dialog gives null, so a dialog that never appeared fails the equality checks
        // instead of throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String report(ReportViewer viewer) {
        // The report text is read from the viewer's form context under ReportData, not from its
        // views.
        return (String) viewer.getFormContext().get("ReportData");
    }

    /**
     * receiveResult is handed this intent, so it has to be the intent of the form whose result
     * goes back. Any startedFrom call in between replaces it.
     */
    private Intent next;

    private <T extends Activity> ActivityController<T> startedFrom(Activity from, Class<T> form) {
        // If no activity was started, next is null and getComponent throws before the class check.
        next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume. The idle that follows lets posted work finish
        // before the caller checks anything.
        ActivityController<T> c = Robolectric.buildActivity(form, next).setup();
        idle();
        return c;
    }

    private static FormElementActionLinkGrid link(MnBaseForm form, String id, DataItem rows, int row) {
        // Moves the data item to the row and sets the link's row key. The caller invokes onClick
        // afterwards.
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        rows.gotoRow(row);
        link.setRowKey(rows.getRowAsKey(row));
        return link;
    }

    private static String sql(String query) throws Exception {
        // The query is wrapped as a scalar subquery, so it must return a single column. Its first
        // value comes back as text, or as null for SQL NULL. For example, sql("SELECT COUNT(*)
        // FROM PPCOrder") runs SELECT (SELECT COUNT(*) FROM PPCOrder) AS V.
        Object v = SqlHelper.ExecuteMnQuery("SELECT (" + query + ") AS V", false).Rows().get(0).getByName("V");
        return v == null ? null : v.toString();
    }

    /** A key of the form's own keyboard, as KeyboardView reports it to its listener. */
    private static void key(KeyboardView keyboard, int code) throws Exception {
        // The listener getter is not public, so it is reached by reflection. onKey receives the
        // code together with a one-element array of codes.
        java.lang.reflect.Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard)).onKey(code, new int[]{code});
        idle();
    }

    private static boolean hasKey(KeyboardView keyboard, int code) {
        // Only the first code of each key is compared. The result is true if any key of the
        // current keyboard sends that code.
        for (android.inputmethodservice.Keyboard.Key k : keyboard.getKeyboard().getKeys())
            if (k.codes[0] == code) return true;
        return false;
    }

    /** A tap in the middle of a grid row laid out at phone width. */
    private static void tap(View row) {
        // The row is measured at exactly 480 px wide with its natural height, then laid out, so
        // the touch at x 240, y 5 lands inside it.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        touch(row, 240, 5);
    }

    private static void touch(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 20 ms apart in event time, make a tap. The idle then runs
        // whatever the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The shown view of an id in a list row, which holds its plain and its selected layout. */
    private static View shown(View view, int id) {
        // Depth-first search that skips invisible subtrees, so only the layout currently shown can
        // match. It returns the first view with the id, or null.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown cell of a grid for a column and row. */
    private static LabelCell cell(View view, String column, int row) {
        // A LabelCell matches only when both its mapping name and its row index agree; its
        // children are never searched.
        if (view instanceof LabelCell) {
            LabelCell cell = (LabelCell) view;
            return column.equals(cell.getMappingName()) && cell.getRowIndex() == row ? cell : null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LabelCell found = cell(((ViewGroup) view).getChildAt(i), column, row);
                if (found != null) return found;
            }
        return null;
    }

    /** The outlet list's «Заказ» on its first outlet, with one ware (juice) added from the ware list. */
    private ActivityController<PPCOrderNew> newOrderWithJuice() {
        // Opens the outlet list, follows the order link on outlet row 0, then uses the add-ware
        // action. The ware list is built from the order's intent and row 1 is selected there. The
        // ware list's result code is handed back to the order with null data.
        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = startedFrom(start, TradePointList.class).get();
        DataItem outletRows = ((Grid) outlets.findViewById(R.id.grid)).dataItem;
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 0).onClick(null);
        idle();
        ActivityController<PPCOrderNew> c = startedFrom(outlets, PPCOrderNew.class);
        PPCOrderNew order = c.get();
        SyncedStart.operation(order, "actionBar.lnkAddWare");
        Intent pick = shadowOf(order).getNextStartedActivity();
        WareList wares = Robolectric.buildActivity(WareList.class, pick).setup().get();
        idle();
        link(wares, "dataGrid.lnkSelect", ((Grid) wares.findViewById(R.id.grid)).dataItem, 1).onClick(null);
        shadowOf(order).receiveResult(pick, shadowOf(wares).getResultCode(), null);
        idle();
        return c;
    }

    @Test
    public void lineEditedInTheLineFormChangesTheOrderTotal() throws Exception {
        ActivityController<PPCOrderNew> c = newOrderWithJuice();
        PPCOrderNew order = c.get();
        // The new order's number is kept for the SQL checks and for the checks on the sent files
        // below.
        String number = order.getFormManager().getElementByName("documentGrid").getDataItem().getField("OrderNumber").toString();
        CustomGrid lines = (CustomGrid) order.getFormManager().getElementByName("linesGrid").getView();
        // The action bar names the order's page, and the totals are labelled.
        String shown = SyncedStart.shown(order.getWindow().getDecorView());
        // The shown text is matched as pieces separated by '|', so each label and its value must
        // appear next to each other in that order.
        assertTrue(shown, shown.contains("|Документ|") && shown.contains("Итого|баллы:|0.00|сумма:|110.00|"));

        // The group filter opens on the first group (juices); water hides the juice line, all wares show it.
        FormElementActionBarCombo filter = (FormElementActionBarCombo) order.getFormManager().getElementByName("actionBar.orderFilter");
        DataItem groups = filter.getDataItem();
        assertEquals("Соки", groups.getField("WareGroupName", groups.getCurrentIndex()));
        assertEquals(1, lines.getRowsCount());
        groups.gotoRow(2);
        filter.onItemSelected(groups, 2);
        assertEquals(0, lines.getRowsCount());
        groups.gotoRow(0);
        filter.onItemSelected(groups, 0);
        assertEquals(1, lines.getRowsCount());

        // A tap on the line opens its form: the units the ware is sold in, the integer keyboard.
        tap(lines.getAdapter().getView(0, null, lines));
        ActivityController<PPCOrderEdit> ec = startedFrom(order, PPCOrderEdit.class);
        PPCOrderEdit edit = ec.get();
        assertEquals("Сок яблочный 1 л", edit.getSupportActionBar().getTitle().toString());
        shown = SyncedStart.shown(edit.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Единица|шт|Цена: 110.00|Баллы за единицу:|0.00|Количество|1|Баллы:|0.00|Сумма: 110.00|"));
        ComboBox units = (ComboBox) edit.findViewById(R.id.order_item_package_selector);
        // The ware has two units. Selecting index 1 below switches the line to the second unit,
        // which is saved later as "уп".
        assertEquals(2, units.getRowsCount());
        assertEquals("шт", units.getSelectedRow().getValue("UnitName"));
        EditText quantity = (EditText) edit.findViewById(R.id.order_item_quantity);
        assertEquals("1", quantity.getText().toString());
        quantity.requestFocus();
        KeyboardView keyboard = (KeyboardView) edit.findViewById(R.id.order_keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // The quantity field gets a keyboard without a decimal point; the stock field below gets
        // one that has it.
        assertTrue(!hasKey(keyboard, '.'));
        // -5 is Keyboard.KEYCODE_DELETE, which removes the 1 so that '3' leaves a quantity of 3.
        key(keyboard, -5);
        key(keyboard, '3');
        units.setSelection(1);
        idle();
        // String.format builds the expected text with the JVM default locale. With 3 of the second
        // unit at 660.00 each, the line sum is 3 × 660.00 = 1980.00.
        assertEquals(String.format("Сумма: %.2f", 3 * 660.0), ((TextView) edit.findViewById(R.id.order_line_cost)).getText().toString());
        // The outlet's stock, counted on its last visit, takes a decimal from the decimal keyboard.
        EditText stock = (EditText) edit.findViewById(R.id.outletStockEditText);
        assertEquals(View.VISIBLE, stock.getVisibility());
        stock.requestFocus();
        assertTrue(hasKey(keyboard, '.'));
        key(keyboard, '4');
        key(keyboard, '.');
        key(keyboard, '5');
        assertEquals("4.5", stock.getText().toString());
        // -4 is Keyboard.KEYCODE_DONE, after which the line form is finishing.
        key(keyboard, -4);
        assertTrue(edit.isFinishing());

        // Back on the order, the line and the total follow.
        c.pause();
        shadowOf(order).receiveResult(next, shadowOf(edit).getResultCode(), null);
        c.resume();
        idle();
        assertEquals(String.format("%.2f", 1980.0), ((TextView) order.findViewById(R.id.total_sum)).getText().toString());

        // On the attributes page the comment is typed into its value cell.
        order.onNavigationItemSelected(2, 2);
        c.visible();
        idle();
        Grid options = (Grid) order.getFormManager().getElementByName("optionsGrid").getView();
        assertEquals("Комментарий", options.dataItem.getField("OptionName", 1));
        // The touch at 2,2 lands inside the Name cell of row 1, the comment row.
        touch(cell(options, "Name", 1), 2, 2);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.editText_newValue)).setText("Позвонить за час");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Typing a value leaves the option with IsChecked set to 1.
        assertEquals("Позвонить за час|1", sql("SELECT Value || '|' || IsChecked FROM PPCOrderOption WHERE OrderNumber = '" + number + "' AND OptionId = 2"));

        // The accept icon saves the order with its total.
        SyncedStart.tapHome(order);
        // The test answers the dialog that follows with its negative button, after which the order
        // is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(order.isFinishing());
        // The CAST to INTEGER drops the fraction, so 1980.00 compares as "1980".
        assertEquals("1980", sql("SELECT CAST(OrderSum AS INTEGER) FROM PPCOrder WHERE OrderNumber = '" + number + "'"));
        assertEquals("уп|3", sql("SELECT UnitId || '|' || CAST(Quantity AS INTEGER) FROM PPCOrderLine WHERE OrderNumber = '" + number + "'"));
        // StockQuantity keeps the decimal exactly as it was typed.
        assertEquals("4.5", sql("SELECT StockQuantity FROM WorkReportStock WHERE WareId = 3002"));

        // A write-only sync takes the new order, its line and its comment to the server.
        Synchronization sync = SyncedStart.openSync(start);
        sync.findViewById(R.id.btnSelectMode).performClick();
        idle();
        // The list item index is taken from the WOnly ordinal, so the dialog's mode list has to
        // follow the enum's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.WOnly.ordinal());
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // startAndWait returns the final dialog, whose message must be the completed-session text.
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), message(SyncedStart.startAndWait(sync)));
        assertTrue(received("PPCOrder").contains(number));
        assertTrue(received("PPCOrderLine").contains(number));
        assertTrue(received("PPCOrderOption").contains("Позвонить за час"));

        // The order list opens the saved order again with its line and total; a server order opens read-only.
        start.findViewById(R.id.btn_orderlist).performClick();
        FullOrderListNew list = startedFrom(start, FullOrderListNew.class).get();
        CustomGrid grid = (CustomGrid) list.findViewById(R.id.grid);
        DataItem rows = grid.getDataItem();
        assertEquals(number, rows.getField("OrderNumber", 0));
        SyncedStart.pick(grid, 0, "Открыть");
        PPCOrderNew again = startedFrom(list, PPCOrderNew.class).get();
        assertEquals(String.format("%.2f", 1980.0), ((TextView) again.findViewById(R.id.total_sum)).getText().toString());
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Row 2 is marked read-only in the list's data before it is opened.
        assertEquals("1", rows.getField("IsReadOnly", 2).toString());
        SyncedStart.pick(grid, 2, "Открыть");
        PPCOrderNew readOnly = startedFrom(list, PPCOrderNew.class).get();
        assertTrue(readOnly.getFormManager().getElementByName("documentGrid").getDataItem().getField("StatusName").toString()
                .contains(MnGlobals.str("dbr_Order_ReadOnly")));
    }

    private String received(String table) throws Exception {
        // Reads received/<table>.sql under syncData as UTF-8. If the sync wrote no such file,
        // readAllBytes throws.
        return new String(java.nio.file.Files.readAllBytes(new File(syncData, "received/" + table + ".sql").toPath()), "UTF-8");
    }

    @Test
    public void orderSentOnlineFromTheListIsReceivedAndMarkedSent() throws Exception {
        // A new temp folder that holds only the PlacePPCOrder method data. The source path is
        // relative, so the test must run from a directory that contains stubs/server.
        File onsyncData = java.nio.file.Files.createTempDirectory("onsync").toFile();
        for (File f : new File("stubs/server/onsync-data/methods/PlacePPCOrder").listFiles()) {
            File to = new File(onsyncData, "methods/PlacePPCOrder/" + f.getName());
            to.getParentFile().mkdirs();
            java.nio.file.Files.copy(f.toPath(), to.toPath());
        }
        OnSyncServer onsync = new OnSyncServer(0, onsyncData);
        onsync.start();
        try {
            // The URL is set before the list opens, so the dispatch goes to this server.
            MnGlobals.getInstance().Pars.OnlineServerUrl = onsync.getUrl();
            start.findViewById(R.id.btn_orderlist).performClick();
            FullOrderListNew list = startedFrom(start, FullOrderListNew.class).get();
            CustomGrid grid = (CustomGrid) list.findViewById(R.id.grid);
            DataItem rows = grid.getDataItem();
            assertEquals("1001-00018", rows.getField("OrderNumber", 0));
            // The status checkbox is looked up in the visible layout of the first grid child; it
            // starts unchecked.
            assertFalse(((CheckBox) shown(grid.getChildAt(0), R.id.fldOnSyncStatus)).isChecked());

            // A long press on a row offers the order's actions.
            assertEquals("[удалить, отправить, печать счёта, печать накладной, просмотр, открыть]",
                    SyncedStart.rowMenu(grid, 0).keySet().toString().toLowerCase());

            // The invoice and the waybill of the row's order open in the report viewer.
            SyncedStart.pick(grid, 0, "Печать счёта");
            assertTrue(report(startedFrom(list, ReportViewer.class).get()).contains("Счёт по заказу № 1001-00018"));
            SyncedStart.pick(grid, 0, "Печать накладной");
            assertTrue(report(startedFrom(list, ReportViewer.class).get()).contains("Накладная № 1001-00018"));

            // The order's view: its document, lines and outlet.
            SyncedStart.pick(grid, 0, "Просмотр");
            Order view = startedFrom(list, Order.class).get();
            assertEquals("1001-00018", ((Grid) view.findViewById(R.id.gridDocument)).dataItem.getField("OrderNumber"));
            DataItem viewLines = ((Grid) view.findViewById(R.id.gridLines)).dataItem;
            assertEquals(1, viewLines.getRowsCount());
            assertEquals("Сок яблочный 1 л", viewLines.getField("WareName", 0));
            assertTrue(((TextView) view.findViewById(R.id.comment)).getText().toString().contains("Кафе «Пристань»"));

            // A read-only order from the server is refused.
            SyncedStart.pick(grid, 1, "Отправить");
            assertEquals(MnGlobals.str("dbr_OnlineOrders_errorSendOrderIsReadOnly"), message(ShadowAlertDialog.getLatestAlertDialog()));

            SyncedStart.pick(grid, 0, "Отправить");
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(MnGlobals.str("dbr_OnlineOrders_dispatchOrderQuestion"), message(question));
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String success = MnGlobals.str("dbr_OnlineOrders_dispatchSuccessMessage");
            // Polls up to 400 times, 50 ms apart, for the success dialog. The equality check after
            // the loop fails if it never came.
            for (int i = 0; i < 400 && !success.equals(message(ShadowAlertDialog.getLatestAlertDialog())); i++) {
                idle();
                Thread.sleep(50);
            }
            assertEquals(success, message(ShadowAlertDialog.getLatestAlertDialog()));

            // The stand-in keeps the order; the list shows it sent.
            String received = new String(java.nio.file.Files.readAllBytes(new File(onsyncData, "orders/PPCOrder.tsv").toPath()), "UTF-8");
            assertTrue(received, received.contains("1001-00018"));
            // The grid's data item is read again after the send. An OnSyncStatus of 2 goes with
            // the checked status box checked below.
            rows = grid.getDataItem();
            assertEquals("2", rows.getField("OnSyncStatus", 0).toString());
            idle();
            assertTrue(((CheckBox) shown(grid.getChildAt(0), R.id.fldOnSyncStatus)).isChecked());
        } finally {
            // The server is stopped in finally, so it is stopped even when an assertion fails.
            onsync.stop();
        }
    }

    @Test
    public void outletListsItsOwnOrdersAndInvoices() throws Exception {
        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = startedFrom(start, TradePointList.class).get();
        DataItem outletRows = ((Grid) outlets.findViewById(R.id.grid)).dataItem;
        assertEquals("Кафе «Пристань»", outletRows.getField("ClientAddressName", 0));

        // An outlet that a supplier bans: the order is refused unless the agent confirms it.
        assertEquals("Ярмарка «Полдень»", outletRows.getField("ClientAddressName", 2));
        // The order count before the banned-outlet attempts. It must be unchanged after both the
        // refusal and the order that was left unsaved.
        String orders0 = sql("SELECT COUNT(*) FROM PPCOrder");
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 2).onClick(null);
        idle();
        AlertDialog ban = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(ban), message(ban).contains("ООО «Поставщик-Юг»"));
        // Refusing starts no activity and adds no order row.
        ban.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, shadowOf(outlets).getNextStartedActivity());
        assertEquals(orders0, sql("SELECT COUNT(*) FROM PPCOrder"));
        // A second attempt, answered with the positive button, opens the order form for the banned
        // outlet.
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 2).onClick(null);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<PPCOrderNew> banned = startedFrom(outlets, PPCOrderNew.class);
        assertEquals("Ярмарка «Полдень»", banned.get().getFormManager().getElementByName("documentGrid").getDataItem().getField("ClientAddressName"));
        // Back, then the negative button, leaves the form; the count check shows no order was
        // saved.
        banned.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // next still holds the intent of the banned order, the last one startedFrom took.
        shadowOf(outlets).receiveResult(next, shadowOf(banned.get()).getResultCode(), null);
        idle();
        assertEquals(orders0, sql("SELECT COUNT(*) FROM PPCOrder"));

        // The outlet's orders: only its own, and a new one made there joins them.
        link(outlets, "dataGrid.lnkOrders", outletRows, 0).onClick(null);
        ActivityController<TradePointOrderListNew> c = startedFrom(outlets, TradePointOrderListNew.class);
        TradePointOrderListNew orders = c.get();
        DataItem rows = ((CustomGrid) orders.findViewById(R.id.grid)).getDataItem();
        // The synced data gives outlet row 0 exactly one order.
        assertEquals(1, rows.getRowsCount());
        assertEquals("1001-00018", rows.getField("OrderNumber", 0));
        assertTrue(((TextView) orders.findViewById(R.id.comment)).getText().toString().contains("Кафе «Пристань»"));
        orders.getFormManager().getElementByName("actionBar.lnkOrderCreate").onClick(null);
        idle();
        ActivityController<PPCOrderNew> oc = startedFrom(orders, PPCOrderNew.class);
        DataItem document = oc.get().getFormManager().getElementByName("documentGrid").getDataItem();
        assertEquals("Кафе «Пристань»", document.getField("ClientAddressName"));
        // tapHome and the negative answer save the new order, as the row count going from 1 to 2
        // shows.
        SyncedStart.tapHome(oc.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(orders).receiveResult(next, shadowOf(oc.get()).getResultCode(), null);
        idle();
        rows = ((CustomGrid) orders.findViewById(R.id.grid)).getDataItem();
        assertEquals(2, rows.getRowsCount());
        // A row's long press offers the order's view.
        SyncedStart.pick((CustomGrid) orders.findViewById(R.id.grid), 1, "Просмотр");
        assertEquals("1001-00018", ((Grid) startedFrom(orders, Order.class).get().findViewById(R.id.gridDocument)).dataItem.getField("OrderNumber"));

        // The outlet's invoices.
        link(outlets, "dataGrid.lnkInvoices", outletRows, 1).onClick(null);
        InvoiceList invoices = startedFrom(outlets, InvoiceList.class).get();
        DataItem invoiceRows = ((Grid) invoices.findViewById(R.id.grid)).dataItem;
        assertEquals(1, invoiceRows.getRowsCount());
        assertEquals("INV-16001", invoiceRows.getField("InvoiceNumber", 0));
        assertEquals(2830.5, Double.parseDouble(invoiceRows.getField("DebtSum", 0).toString()), 0.001);

        // A visit's card lists its outlet's orders too.
        start.findViewById(R.id.btn_route_list).performClick();
        RouteList routes = startedFrom(start, RouteList.class).get();
        // Route row 0 is a different outlet, so its card's order list holds 1001-00017 rather than
        // the orders above.
        link(routes, "dataGrid.lnkDescribe", ((Grid) routes.findViewById(R.id.grid)).dataItem, 0).onClick(null);
        RouteDescribe card = startedFrom(routes, RouteDescribe.class).get();
        assertEquals("Магазин «Берёзка»", card.getFormManager().getContext().get("ClientAddressName"));
        SyncedStart.operation(card, "actionBar.lnkOrders");
        OrderList visitOrders = startedFrom(card, OrderList.class).get();
        DataItem visitRows = ((Grid) visitOrders.findViewById(R.id.grid)).dataItem;
        assertEquals(1, visitRows.getRowsCount());
        assertEquals("1001-00017", visitRows.getField("OrderNumber", 0));
        assertTrue(((TextView) visitOrders.findViewById(R.id.comment)).getText().toString().contains("Магазин «Берёзка»"));
    }

    @Test
    @Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
    public void tabOrderFormOpensWhenTheSettingsChooseIt() throws Exception {
        // The server turns the tab order form on for the agent; a Full sync brings the setting.
        File pars = new File(syncData, "tables/Pars.sql");
        String p = new String(java.nio.file.Files.readAllBytes(pars.toPath()), "UTF-8");
        // Adds a UseOldOrderForms column to the Pars insert. The column list gains the name, and
        // the last two characters ");" are cut and replaced by ", 1);". For example, "VALUES (a,
        // b);" becomes "VALUES (a, b, 1);". This needs the exact text "ConfigurationPassword)
        // VALUES (" and a statement ending in ");".
        p = p.trim().replace("ConfigurationPassword) VALUES (", "ConfigurationPassword, UseOldOrderForms) VALUES (");
        java.nio.file.Files.write(pars.toPath(), (p.substring(0, p.length() - 2) + ", 1);\n").getBytes("UTF-8"));
        // A second Full sync loads the changed Pars row.
        SyncedStart.fullSync(SyncedStart.openSync(start));

        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = startedFrom(start, TradePointList.class).get();
        DataItem outletRows = ((Grid) outlets.findViewById(R.id.grid)).dataItem;
        link(outlets, "dataGrid.lnkOrderCreate", outletRows, 0).onClick(null);
        idle();
        ActivityController<PPCOrder> c = startedFrom(outlets, PPCOrder.class);
        PPCOrder order = c.get();
        String number = order.getFormManager().getElementByName("documentGrid").getDataItem().getField("OrderNumber").toString();

        // The label of the fourth tab carries the running order total.
        TextView total = (TextView) ((TabHost) order.findViewById(R.id.ppcorder_tabhost)).getTabWidget().getChildAt(3).findViewById(R.id.tabsText);
        // Water, then juice from the ware list; the outlet's last order had 12 of the juice, which the recommended quantity fills in.
        for (int ware = 0; ware < 2; ware++) {
            order.getFormManager().getElementByName("actionBar.lnkAddWare").onClick(null);
            Intent pick = shadowOf(order).getNextStartedActivity();
            WareList wares = Robolectric.buildActivity(WareList.class, pick).setup().get();
            idle();
            link(wares, "dataGrid.lnkSelect", ((Grid) wares.findViewById(R.id.grid)).dataItem, ware).onClick(null);
            shadowOf(order).receiveResult(pick, shadowOf(wares).getResultCode(), null);
            idle();
            // The lines tab shows the juice group only; the total is that of all the lines, the water alone too.
            if (ware == 0) assertEquals(String.format("%1$.2f", 35.0), total.getText().toString());
        }
        Grid lines = (Grid) order.getFormManager().getElementByName("linesGrid").getView();
        // QuantityQ already holds 12 before lnkRekQuantity runs; after it, Quantity holds 12 too.
        assertEquals(1, lines.getRowsCount());
        assertEquals("12", lines.dataItem.getField("QuantityQ", 0).toString());
        SyncedStart.operation(order, "actionBar.lnkRekQuantity");
        idle();
        assertEquals("12", lines.dataItem.getField("Quantity", 0).toString());
        // 35.00 for the water plus 12 × 110.00 for the juice gives 1355.00.
        assertEquals(String.format("%1$.2f", 1355.0), total.getText().toString());

        // On the lines tab the quantity is typed into its cell; the line and the total follow.
        TabHost tabs = (TabHost) order.findViewById(R.id.ppcorder_tabhost);
        tabs.setCurrentTab(1);
        c.visible();
        idle();
        // The touch at 2,2 lands inside the Quantity cell of row 0. visible() above attached the
        // window so the cell can receive it.
        touch(cell(lines, "Quantity", 0), 2, 2);
        AlertDialog quantity = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) quantity.findViewById(R.id.editText_newValue)).setText("15");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15", lines.dataItem.getField("Quantity", 0).toString());
        // 15 × 110.00 + 35.00 = 1685.00.
        assertEquals(String.format("%1$.2f", 1685.0), total.getText().toString());
        tabs.setCurrentTab(0);
        idle();
        // The document grid's OrderSumm shows the same total as text without decimals.
        assertEquals("1685", cell(order.findViewById(R.id.ppcorder_document_grid), "OrderSumm", 0).getValueAsText());

        // This tabbed form saves through actionBar.lnkSave; the test answers the dialog that
        // follows with its negative button.
        order.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(order.isFinishing());
        assertEquals("1685", sql("SELECT CAST(OrderSum AS INTEGER) FROM PPCOrder WHERE OrderNumber = '" + number + "'"));

        // With the same setting the outlet's orders open on the older list, which deletes the new order.
        shadowOf(outlets).receiveResult(next, shadowOf(order).getResultCode(), null);
        idle();
        link(outlets, "dataGrid.lnkOrders", outletRows, 0).onClick(null);
        TradePointOrderList orders = startedFrom(outlets, TradePointOrderList.class).get();
        DataItem rows = ((Grid) orders.findViewById(R.id.grid)).dataItem;
        // Two rows: the new order at row 0, then the synced one.
        assertEquals(2, rows.getRowsCount());
        assertEquals(number, rows.getField("OrderNumber", 0));
        link(orders, "dataGrid.lnkDelete", rows, 0).onClick(null);
        // The positive button confirms the deletion; one row remains and PPCOrder no longer holds
        // the number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((Grid) orders.findViewById(R.id.grid)).dataItem.getRowsCount());
        assertEquals("0", sql("SELECT COUNT(*) FROM PPCOrder WHERE OrderNumber = '" + number + "'"));

        // Its «Все заказы» opens the older full list, which refuses to delete the server's read-only order.
        orders.getFormManager().getElementByName("actionBar.lnkAllOrders").onClick(null);
        FullOrderList all = startedFrom(orders, FullOrderList.class).get();
        DataItem allRows = ((Grid) all.findViewById(R.id.grid)).dataItem;
        // After the deletion the full list shows both synced orders; 1001-00017 at row 1 comes
        // from the server.
        assertEquals(2, allRows.getRowsCount());
        assertEquals("1001-00017", allRows.getField("OrderNumber", 1));
        link(all, "dataGrid.lnkDelete", allRows, 1).onClick(null);
        assertEquals(MnGlobals.str("dbr_Order_ReadOnlyDeleteError"), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The refused order is still in PPCOrder.
        assertEquals("1", sql("SELECT COUNT(*) FROM PPCOrder WHERE OrderNumber = '1001-00017'"));
    }
}
