/*
 * Syncs a manager in full against a served copy of the sync data, then works through forms and
 * sync modes. The first test opens the sync-session report, checks the drawer menu and its exit
 * request, and edits the device row. It then syncs in Write-only, Short and Standard modes, each
 * of which must upload the edit, and finally in Copy mode, which must leave a session folder
 * holding the database and config. The second test creates an order and a visit photo, checks that
 * Short and Standard upload the photo row, and finds the order again after the server's download.
 * The shared tearDown stops the server.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.SyncServer;

/** The reports' link to past sync sessions; a form's drawer menu; the agent's device data edited from the start menu; each sync mode's upload reaching the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SyncModesTest {
    /**
     * Each test assigns this before syncing, and tearDown stops it.
     */
    private SyncServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Each test also calls this before serving, so the queue database is reset both before and
        // after a test.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /**
     * Searches the view tree depth first for the LabelCell whose mapping name equals column and
     * whose row index equals row, and returns the first match or null. A LabelCell is treated as a
     * leaf: a non-matching one returns null without its children being searched.
     */
    private static LabelCell cell(View view, String column, int row) {
        if (view instanceof LabelCell) {
            LabelCell cell = (LabelCell) view;
            return column.equals(cell.getMappingName()) && cell.getRowIndex() == row ? cell : null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LabelCell found = cell(((ViewGroup) view).getChildAt(i), column, row);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Sends a synthetic down and then an up 20 ms later at (2, 2) in the view's own coordinates,
     * so the view's click handling fires. Idling afterwards runs whatever the click posted.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2, 2, 0));
        SyncedStart.idle();
    }

    /** Lets the drawer's slide run as the frames that draw it would. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms advance one second of main-looper time. Each computeScroll moves the
        // drawer's scroller one step further.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** Types a value into a cell's edit dialog and applies it. */
    private static void edit(ManagerEquipment form, String column, String value) {
        // Row 0 is the device row that the form edits.
        tap(cell(form.findViewById(R.id.grid), column, 0));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.editText_newValue)).setText(value);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
    }

    /** Picks a mode in the sync screen's mode dialog and runs the session to its end. */
    private static void sync(Synchronization screen, SyncSession.SessionModeEnum mode) throws Exception {
        screen.findViewById(R.id.btnSelectMode).performClick();
        SyncedStart.idle();
        // Items are matched by ordinal. Checking that the item at mode.ordinal() reads sync_ plus
        // the mode's name makes sure the click below picks that mode.
        assertEquals(MnGlobals.str("sync_" + mode.name()), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(mode.ordinal()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode.ordinal());
        SyncedStart.idle();
        AlertDialog end = SyncedStart.startAndWait(screen);
        // The mode's name is the assertion message, so a failure inside the mode loops names the
        // mode that failed.
        assertEquals(mode.name(), MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(end));
        // The end dialog is confirmed before returning, so the next call can open the mode dialog
        // on the same screen.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceDataSavedFromTheMenuAreUploadedByEachModeThatSendsThem() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        File data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);
        // The setting that the README start's app.advancedSyncModes writes offers Copy and Write-only.
        SyncedStart.configure(server.getUrl(), SyncedStart.MANAGER, "<key name=\"AdvancedSyncModesOn\" value=\"true\"/>");
        StartForm start = SyncedStart.launch();
        Synchronization screen = SyncedStart.openSync(start);
        SyncedStart.fullSync(screen);

        // A form's drawer, opened by the action bar's home button, holds the default menu.
        start.findViewById(R.id.btn_reports).performClick();
        // The reports form is built from the intent the button queued, then the looper is idled so
        // the grid fills.
        ReportList reports = Robolectric.buildActivity(ReportList.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        // Its row of past sync sessions opens their list.
        DataItem reportRows = ((Grid) reports.findViewById(R.id.grid)).dataItem;
        FormElementActionLinkGrid open = (FormElementActionLinkGrid) reports.getFormManager().getElementByName("dataGrid.lnkOpen");
        // Checking ReportId before using index 8 makes the test fail clearly if the report order
        // changes.
        assertEquals("SyncSessions", reportRows.getField("ReportId", 8));
        // The link acts on the row key set here, so the key is set before visibility is checked
        // and before the click.
        open.setRowKey(reportRows.getRowAsKey(8));
        assertFalse(open.isNotVisible());
        open.onClick(null);
        SyncSessionList sessionList = Robolectric.buildActivity(SyncSessionList.class, shadowOf(reports).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        assertEquals(2, ((Grid) sessionList.findViewById(R.id.grid)).dataItem.getRowsCount());

        DrawerLayout drawer = (DrawerLayout) reports.findViewById(R.id.drawer_layout);
        // The drawer is checked closed first, so the open state seen after the tap comes from the
        // home tap.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        SyncedStart.tapHome(reports);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ViewGroup items = (ViewGroup) reports.findViewById(R.id.menu_container);
        assertEquals("Меню", ((TextView) reports.findViewById(R.id.menu_header)).getText().toString());
        StringBuilder titles = new StringBuilder();
        // Each caption is followed by ';', so the expected string ends with one and fixes both the
        // items and their order.
        for (int i = 0; i < items.getChildCount(); i++)
            titles.append(((TextView) items.getChildAt(i).findViewById(R.id.tb_menu_item_caption)).getText()).append(';');
        assertEquals("Маршрут;Заказы;Торговые точки;Синхронизация;Настройки;Очередь отправки;Оборудование;Выход;", titles.toString());
        // Child 3 is Синхронизация. Its intent carries ReturnToMainForm set to true.
        items.getChildAt(3).findViewById(R.id.tb_menu_item_caption).performClick();
        Intent opened = shadowOf(reports).getNextStartedActivity();
        assertEquals(Synchronization.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("ReturnToMainForm", false));
        // Выход asks, then sends the start screen the close request.
        items.getChildAt(7).findViewById(R.id.tb_menu_item_caption).performClick();
        SyncedStart.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        // The sync intent was already taken off the queue above, so this one comes from the Выход
        // confirmation.
        opened = shadowOf(reports).getNextStartedActivity();
        assertEquals(StartForm.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("MN_CLOSE_APP", false));
        assertTrue(reports.isFinishing());

        // Menu → Оборудование: the agent's device row, edited and saved.
        shadowOf(start).clickMenuItem(R.id.menu_managerEquipment);
        ManagerEquipment equipment = Robolectric.buildActivity(ManagerEquipment.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        edit(equipment, "PPCModel", "Pocket-7");
        edit(equipment, "PhoneIMEI", "356938035643809");
        // Save is clicked through the element's own view here, not through onClick(null).
        equipment.getFormManager().getElementByName("actionBar.lnkSave").getView().performClick();
        SyncedStart.idle();
        assertTrue(equipment.isFinishing());

        // Each mode that sends PersonEquip leaves it in the stand-in's folder (Standard last: its
        // download brings the server's rows back).
        File uploaded = new File(data, "received/PersonEquip.sql");
        // Before each mode the file is deleted, so reading it proves this mode wrote it; if the
        // mode wrote nothing, readAllBytes throws.
        for (SyncSession.SessionModeEnum mode : new SyncSession.SessionModeEnum[] {
                SyncSession.SessionModeEnum.WOnly, SyncSession.SessionModeEnum.Short, SyncSession.SessionModeEnum.Standard}) {
            uploaded.delete();
            sync(screen, mode);
            String rows = read(uploaded);
            // The message carries the mode and the file's content, so a failure shows what was
            // actually sent.
            assertTrue(mode + ": " + rows, rows.contains("'Pocket-7'") && rows.contains("'356938035643809'"));
        }

        // Copy sends the device's database and settings files.
        sync(screen, SyncSession.SessionModeEnum.Copy);
        // Only directories are listed: the Copy session is expected to create exactly one folder
        // under received.
        File[] sessions = new File(data, "received").listFiles(File::isDirectory);
        assertEquals(1, sessions.length);
        // Every SQLite database file starts with the header "SQLite format 3".
        assertTrue(read(new File(sessions[0], "velbetra.db")).startsWith("SQLite format 3"));
        assertTrue(read(new File(sessions[0], "velbetra.config")).contains("ServerUrl"));
    }

    /**
     * PictureCamera is shadowed only for this test, so the photo form takes the picture set below.
     */
    @Test
    @Config(shadows = PictureCamera.class)
    public void anOrderMadeOnTheDeviceStaysAfterAStandardSyncAndAVisitPhotoGoesWithShortAndStandard() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        File data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);
        StartForm start = SyncedStart.launch();
        Synchronization screen = SyncedStart.openSync(start);
        SyncedStart.fullSync(screen);

        // A new order of the first outlet with one ware, saved to be sent later.
        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = EquipOrdersTest.started(start, TradePointList.class);
        // Row 0 is the first outlet in the list, and its create link starts the new order form.
        EquipOrdersTest.rowLink(outlets, "dataGrid.lnkOrderCreate", 0);
        PPCOrderNew order = EquipOrdersTest.started(outlets, PPCOrderNew.class);
        SyncedStart.operation(order, "actionBar.lnkAddWare");
        WareList wares = EquipOrdersTest.started(order, WareList.class);
        // Row 1 of the ware list is selected, which adds that ware to the order before going back.
        EquipOrdersTest.rowLink(wares, "dataGrid.lnkSelect", 1);
        EquipOrdersTest.back(order, wares);
        SyncedStart.tapHome(order);
        // Home on the order form raises a question. The negative button is pressed, and the final
        // check shows the order was kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SyncedStart.idle();

        // A photo of a visit of the route (Фото визита).
        PictureCamera.picture = PictureCamera.makePicture(Files.createTempFile("shot", ".jpg").toFile(), 320, 240, 0x2E7D32);
        start.findViewById(R.id.btn_route_list).performClick();
        RouteList routes = EquipOrdersTest.started(start, RouteList.class);
        // Row 1 of the route list opens the card of the visit that the photo is taken for.
        EquipOrdersTest.rowLink(routes, "dataGrid.lnkDescribe", 1);
        RouteDescribe card = EquipOrdersTest.started(routes, RouteDescribe.class);
        SyncedStart.operation(card, "actionBar.lnkPhotoList");
        SchedulePhotoList photos = EquipOrdersTest.started(card, SchedulePhotoList.class);
        EquipOrdersTest.click(photos, "actionBar.lnkTake");
        VisitPhotosTest.shoot(EquipOrdersTest.started(photos, TakeSchedulePhoto.class));

        File uploaded = new File(data, "received/CRMJobScheduleImage.sql");
        for (SyncSession.SessionModeEnum mode : new SyncSession.SessionModeEnum[] {SyncSession.SessionModeEnum.Short, SyncSession.SessionModeEnum.Standard}) {
            uploaded.delete();
            sync(screen, mode);
            // exists() is checked first, so a mode that uploaded nothing fails with its name
            // instead of throwing while reading.
            assertTrue(mode.name(), uploaded.exists() && read(uploaded).contains("VALUES (1, 5003, '"));
        }

        // The server gives the order back with the agent's tables: it stays in the order list.
        start.findViewById(R.id.btn_orderlist).performClick();
        // The order list uses a CustomGrid, so its data item is read through that type.
        DataItem orders = ((com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid) EquipOrdersTest.started(start, FullOrderListNew.class)
                .findViewById(R.id.grid)).getDataItem();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < orders.getRowsCount(); i++) numbers.append(orders.getField("OrderNumber", i)).append(';');
        // Each number is followed by ';', so "1001-00019;" cannot match a longer number such as
        // 1001-000190.
        assertTrue(numbers.toString(), numbers.toString().contains("1001-00019;"));
    }
}
