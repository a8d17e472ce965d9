/*
 * Runs the technician's equipment order screens end to end on Robolectric after a synced start,
 * and supplies the static helpers that the other equipment tests import. started checks the next
 * intent an activity fired, builds that form from it and records the intent in INTENTS. back later
 * replays that same intent to deliver a result, so a form must go through started before back.
 * rowLink, click and tap drive form elements as a user would, then idle the main looper so queued
 * handlers run before the next assertion. scalar reads one value straight from the app database to
 * confirm what the screens wrote.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The technician's equipment orders, from the executor start screen after a Full sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EquipOrdersTest {
    private StartForm start;

    @Before
    public void setUp() throws Exception {
        // TECHNICIAN selects the executor role; StartForm is then built from the intent that
        // OnStartPasswordCheckActivity fires on setup.
        SyncedStart.syncedStart(SyncedStart.copyOfSyncData(), SyncedStart.TECHNICIAN);
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        start = Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    /**
     * Maps each form built by started to the intent that created it; the map is static, so every
     * class using these helpers shares it.
     */
    private static final java.util.Map<Activity, Intent> INTENTS = new java.util.HashMap<>();

    static void idle() {
        // Runs everything queued on the main looper, such as click handlers and posted UI updates,
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T started(Activity from, Class<T> form) {
        // If the form launched nothing, next is null and the next line throws; a different class
        // fails the assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(form, next).setup().get();
        idle();
        INTENTS.put(activity, next);
        return activity;
    }

    /** Hands the finished form's result back to the form that started it. */
    static void back(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // receiveResult needs the very intent that was started for a result to find its request
        // code, hence the lookup; the result code 1 and null data are the same on every call.
        shadowOf(from).receiveResult(INTENTS.get(finished), 1, null);
        idle();
    }

    /** A row's long-press menu item. */
    static void rowLink(MnBaseForm form, String id, int row) {
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        // Row data lives on the Grid's dataItem; if the link's view is not a Grid, rows stays null
        // and the next line throws, failing the test.
        DataItem rows = link.getView() instanceof Grid ? ((Grid) link.getView()).dataItem : null;
        // The link gets the row both as the current row and as its key before onClick runs with no
        // view.
        rows.gotoRow(row);
        link.setRowKey(rows.getRowAsKey(row));
        link.onClick(null);
        idle();
    }

    static void click(MnBaseForm form, String id) {
        form.getFormManager().getElementByName(id).onClick(null);
        idle();
    }

    static DataItem rows(Activity form) {
        return ((Grid) form.findViewById(R.id.grid)).dataItem;
    }

    /** A finger's tap on a grid cell. */
    static void tap(Activity form, int row, String column) {
        View cell = (View) ((Grid) form.findViewById(R.id.grid)).getCell(row, column);
        long t = SystemClock.uptimeMillis();
        // A down and then an up at (1, 1) inside the cell, 10 ms apart, makes a tap rather than a
        // long press, and it goes through the cell's own touch handling.
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String scalar(String sql) throws Exception {
        // Returns the first column of the first row as text, so a count comes back as digits such
        // as "3" and a SQL NULL as the string "null".
        return String.valueOf(SqlHelper.ExecuteMnQuery(sql, false).Rows().get(0).get(0));
    }

    @Test
    public void ordersOfAnOutletAreCreatedEditedAndDeletedOnlyWhileEntered() throws Exception {
        start.findViewById(R.id.btn_spare_parts).performClick();
        assertEquals("Термостат", rows(started(start, SparePartList.class)).getField("SparePartName", 2));

        start.findViewById(R.id.btn_trade_point_list_rep).performClick();
        TradePointListREP outlets = started(start, TradePointListREP.class);
        assertEquals("Магазин «Берёзка»", rows(outlets).getField("ClientAddressName", 1));
        rowLink(outlets, "dataGrid.lnkEquipOrders", 1);
        EquipOrderList orders = started(outlets, EquipOrderList.class);
        // Outlet row 1 shows two orders, while the table-wide count checked next is 3, so the
        // table also holds orders outside this outlet.
        assertEquals(2, rows(orders).getRowsCount());

        // An accepted order is not deleted.
        rowLink(orders, "dataGrid.lnkDelete", 1);
        assertEquals(MnGlobals.str("dbr_EqOrder_StatusErrorForDelete"), lastMessage());
        assertEquals("3", scalar("SELECT COUNT(*) FROM CRMEquipOrder"));

        // A new installation order, saved, is listed.
        click(orders, "actionBar.lnkNewEquip");
        EquipOrderDescribe created = started(orders, EquipOrderDescribe.class);
        DataItem order = rows(created);
        assertEquals("Магазин «Берёзка»", order.getField("ClientAddressName"));
        order.setField("FACode", "FA-0300");
        // Its equipment type is picked in the equipment list.
        tap(created, 0, "WareName");
        EquipmentSelect select = started(created, EquipmentSelect.class);
        assertEquals("Холодильная витрина", rows(select).getField("WareName", 0));
        rowLink(select, "dataGrid.lnkSelect", 0);
        back(created, select);
        // back delivered the selection, which wrote the picked ware into the open order's row.
        assertEquals("Холодильная витрина", order.getField("WareName"));
        click(created, "actionBar.lnkSave");
        back(orders, created);
        assertEquals(3, rows(orders).getRowsCount());
        // The new order is listed third, after the two existing ones.
        assertEquals("FA-0300", rows(orders).getField("FACode", 2));
        assertEquals("Установка", rows(orders).getField("CRMEquipOrderTypeName", 2));
        start.findViewById(R.id.btn_equip_orders_list).performClick();
        // In the executor's overall order list the same order sits at index 3.
        assertEquals("FA-0300", rows(started(start, EquipOrderListREP.class)).getField("FACode", 3));

        // The repair order's problems: one more ticked, the first unticked, the last one kept.
        rowLink(orders, "dataGrid.lnkDescribe", 0);
        EquipOrderDescribe repair = started(orders, EquipOrderDescribe.class);
        click(repair, "actionBar.lnkProblems");
        EquipOrderProblem problems = started(repair, EquipOrderProblem.class);
        assertEquals(1, rows(problems).getField("IsExists", 0));
        tap(problems, 1, "IsExists");
        tap(problems, 0, "IsExists");
        // Ticking row 1 and unticking row 0 leaves only problem 18002 on order FA-0153.
        assertEquals("18002", scalar("SELECT GROUP_CONCAT(EquipProblemId) FROM CRMEquipOrderProblem WHERE FACode = 'FA-0153'"));
        tap(problems, 1, "IsExists");
        // Unticking the last remaining problem is refused, so the count stays at one.
        assertEquals(MnGlobals.str("dbr_EqOrder_NeedsProblems"), lastMessage());
        assertEquals("1", scalar("SELECT COUNT(*) FROM CRMEquipOrderProblem WHERE FACode = 'FA-0153'"));
        // A comment goes only to a ticked problem.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(problems, 0, "Comment");
        // Reference equality shows that tapping an unticked problem's comment opened no new
        // dialog.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        tap(problems, 1, "Comment");
        android.app.AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) editor.findViewById(R.id.editText_newValue)).setText("Гудит подсветка");
        editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Гудит подсветка", scalar("SELECT Comment FROM CRMEquipOrderProblem WHERE FACode = 'FA-0153'"));
        // The list is finished without back, so the describe form gets no result from it.
        problems.finish();

        rows(repair).setField("Comment", "Вызов на завтра");
        click(repair, "actionBar.lnkSave");
        back(orders, repair);
        assertEquals("Вызов на завтра", scalar("SELECT Comment FROM CRMEquipOrder WHERE CRMEquipOrderId = 18001"));

        // An entered order is deleted.
        rowLink(orders, "dataGrid.lnkDelete", 2);
        // The entered order at index 2, FA-0300, is deleted without a refusal and leaves the
        // database too.
        assertEquals(2, rows(orders).getRowsCount());
        assertEquals("0", scalar("SELECT COUNT(*) FROM CRMEquipOrder WHERE FACode = 'FA-0300'"));
    }
}
