/*
 * Robolectric tests of the screens reached from the outlet list, the ware list and the route map,
 * run after a full sync against a stub server. They cover the outlet card, attributes, RLP,
 * contacts, suppliers, POSm kits, the work checklist, the training report, ware pictures from the
 * database and from a stub online server, outlet location by GPS and by hand, and adding an outlet
 * to or removing it from the route. Static helpers stand in for user gestures: a row's menu link,
 * an action link, a cell tap, typing into an editor, and handing a finished form's result to its
 * opener. Each helper idles the main looper, and most checks then read the local database through
 * scalar.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.outletsmap.ActionWindowForOutlet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The outlet list's row menu and the outlet screens it opens, after a Full sync as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OutletFormsTest {
    private SyncServer server;
    /**
     * The copied sync data directory; after a sync the contact test reads what the server received
     * from its received folder.
     */
    private File data;
    private StartForm start;

    @Before
    public void setUp() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);
        start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** The start screen's outlet list. */
    static TradePointList outlets(StartForm start) {
        start.findViewById(R.id.btn_tradepointlist).performClick();
        // The click only starts the activity; started retrieves the instance that the start form
        // launched.
        return started(start, TradePointList.class);
    }

    /** Picks an item of a grid row's long-press menu. */
    static void rowLink(MnBaseForm form, String id, int row) {
        // The grid is taken through IMnGrid, so the helper works with any grid under R.id.grid
        // that implements it.
        DataItem rows = ((IMnGrid) form.findViewById(R.id.grid)).getDataItem();
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        // The cursor and the row key must both be set before onClick, or the link acts on whatever
        // row was current.
        rows.gotoRow(row);
        link.setRowKey(rows.getRowAsKey(row));
        link.onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For action-bar links that do not depend on a row; it clicks and then idles.
     */
    static void link(MnBaseForm form, String id) {
        form.getFormManager().getElementByName(id).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a grid cell, as for a check box cell, whose editor acts without a dialog. */
    static void tap(Grid grid, int row, String column) {
        View cell = (View) grid.getCell(row, column);
        // Both events share the down time t, and the up comes 10 ms later, so the gesture is a
        // short tap and not a long press; point (1, 1) lies inside the cell.
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a grid cell and types a value into the editor dialog that opens. */
    static void editCell(Grid grid, int row, String column, String text) {
        tap(grid, row, column);
        // The editor is the dialog that the tap just opened, so the latest dialog is taken.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.editText_newValue)).setText(text);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form that closed with success hands its result back to the form that opened it. */
    static void returned(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // The opener receives the closed form's own launching intent and the result code it set,
        // with no data, as if Android delivered the result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String scalar(String sql) throws Exception {
        // Reads the first column of the first row; a null value stays null instead of becoming the
        // text "null".
        Object v = SqlHelper.ExecuteMnQuery(sql, false).Rows().get(0).get(0);
        return v == null ? null : v.toString();
    }

    static DataKey output() throws Exception {
        // A form that hands back a choice leaves it in the application context under
        // OutputFormParams, and the catalogue test reads the chosen ware there.
        return (DataKey) VelbetraApplication.Current().getContext().get("OutputFormParams");
    }

    @Test
    public void outletListOpensCardAttributesAndRlp() throws Exception {
        // The card saves the edited name into the outlet, and the list shows it.
        TradePointList list = outlets(start);
        // Row 0 of the outlet list is outlet 2002, the outlet that the queries below check.
        rowLink(list, "dataGrid.lnkCard", 0);
        TradePoint card = started(list, TradePoint.class);
        editCell((Grid) card.findViewById(R.id.grid), 0, "ClientAddressName", "Кафе «Причал»");
        link(card, "actionBar.lnkSave");
        assertTrue(card.isFinishing());
        // The query reads the database directly, so it checks that the save reached the table and
        // not only the grid.
        assertEquals("Кафе «Причал»", scalar("SELECT ClientAddressName FROM ClientAddress WHERE ClientAddressId = 2002"));

        // An emptied name is refused and nothing is saved.
        rowLink(list, "dataGrid.lnkCard", 0);
        card = started(list, TradePoint.class);
        editCell((Grid) card.findViewById(R.id.grid), 0, "ClientAddressName", "");
        link(card, "actionBar.lnkSave");
        // A form that is still open after save means the save was refused.
        assertFalse(card.isFinishing());
        assertEquals("Укажите название точки", SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        // The name saved by the first edit is unchanged.
        assertEquals("Кафе «Причал»", scalar("SELECT ClientAddressName FROM ClientAddress WHERE ClientAddressId = 2002"));

        // Attributes: an edit of an attribute that had no value adds it, one that had a value updates it.
        rowLink(list, "dataGrid.lnkAttributes", 0);
        TradePointAttributes attributes = started(list, TradePointAttributes.class);
        Grid attributeGrid = (Grid) attributes.findViewById(R.id.grid);
        // Rows 0 and 1 are the attributes 15001 and 15002 checked below; each edit is stored as
        // soon as the editor closes, with no save link.
        editCell(attributeGrid, 0, "Name", "85");
        editCell(attributeGrid, 1, "Name", "8:00-22:00");
        assertEquals("85", scalar("SELECT Value FROM ClientAddressAttrib WHERE ClientAddressId = 2002 AND AttribId = 15001"));
        assertEquals("8:00-22:00", scalar("SELECT Value FROM ClientAddressAttrib WHERE ClientAddressId = 2002 AND AttribId = 15002"));

        // RLP: the wares of the latest period.
        rowLink(list, "dataGrid.lnkRLP", 0);
        TradePointRLP rlp = started(list, TradePointRLP.class);
        IMnGrid rlpGrid = (IMnGrid) rlp.findViewById(R.id.grid);
        assertEquals(1, rlpGrid.getRowsCount());
        // FactQty can come back as a decimal; the regex strips a trailing ".0…" so that 30.0 reads
        // as "30".
        assertEquals("30", rlpGrid.getDataItem().getField("FactQty", 0).toString().replaceAll("\\.0+$", ""));
        String row = SyncedStart.shown(rlp.findViewById(R.id.grid));
        // The shown text is passed as the failure message, so a failing run shows what the grid
        // displayed.
        assertTrue(row, row.contains("30"));
    }

    @Test
    public void contactCreatedIsListedNamelessRefusedDeleted() throws Exception {
        TradePointList list = outlets(start);
        rowLink(list, "dataGrid.lnkContacts", 0);
        ContactList contacts = started(list, ContactList.class);
        IMnGrid rows = (IMnGrid) contacts.findViewById(R.id.grid);
        assertEquals(1, rows.getRowsCount());

        // A contact without a name is refused and nothing is added.
        link(contacts, "actionBar.lnkAdd");
        Contact contact = started(contacts, Contact.class);
        Grid card = (Grid) contact.findViewById(R.id.grid);
        // Only the phone is filled, so the name check fails.
        editCell(card, 0, "Phone", "+7 900 222-33-44");
        link(contact, "actionBar.lnkSave");
        assertFalse(contact.isFinishing());
        assertEquals("Укажите имя контакта", SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        // COUNT over the whole table stays 1, so the refused contact was not stored.
        assertEquals("1", scalar("SELECT COUNT(*) FROM ClientAddressContact"));

        // Named, it is saved and listed; the first one is deleted after the question.
        editCell(card, 0, "ClientAddressContactName", "Орлова Анна");
        link(contact, "actionBar.lnkSave");
        // Handing the result back makes the list reload; the grid is looked up again before each
        // check.
        returned(contacts, contact);
        rows = (IMnGrid) contacts.findViewById(R.id.grid);
        assertEquals(2, rows.getRowsCount());
        // The new contact is row 1, after the contact that came with the sync.
        assertEquals("Орлова Анна", rows.getDataItem().getField("ClientAddressContactName", 1));
        assertEquals("+7 900 222-33-44", rows.getDataItem().getField("Phone", 1));
        rowLink(contacts, "dataGrid.lnkDelete", 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить контакт?", SyncedStart.message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = (IMnGrid) contacts.findViewById(R.id.grid);
        assertEquals(1, rows.getRowsCount());
        assertEquals("Орлова Анна", rows.getDataItem().getField("ClientAddressContactName", 0));

        // A later Standard sync sends the outlet's contacts to the server.
        Synchronization sync = SyncedStart.openSync(start);
        sync.findViewById(R.id.btnSelectMode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mode dialog is clicked at the ordinal of Standard, which relies on the dialog
        // listing the modes in the order of SessionModeEnum.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Standard.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // startAndWait returns the dialog shown when the session ends, whose message must report
        // completion.
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(sync)));
        String sent = new String(Files.readAllBytes(new File(data, "received/ClientAddressContact.sql").toPath()), "UTF-8");
        // The sent SQL must hold the new contact and must not hold the name «Соколов»; the whole
        // text is the failure message.
        assertTrue(sent, sent.contains("Орлова Анна") && !sent.contains("Соколов"));
    }

    @Test
    public void suppliersPosmWorkRequestAndTrainingOfOutlets() throws Exception {
        TradePointList list = outlets(start);
        // Opened from the start screen the list hands nothing back, so its choice links are not offered.
        assertTrue(list.getFormManager().getElementByName("actionBar.lnkNewAddress").isNotVisible());
        assertTrue(list.getFormManager().getElementByName("dataGrid.lnkSelect").isNotVisible());
        rowLink(list, "dataGrid.lnkSupply", 0);
        SupplyList suppliers = started(list, SupplyList.class);
        // Outlet 2002 starts with one supplier from the sync.
        assertEquals(1, ((IMnGrid) suppliers.findViewById(R.id.grid)).getRowsCount());

        // A new supplier needs a supplier chosen; chosen from the list, it is added.
        link(suppliers, "actionBar.lnkAdd");
        Supply supply = started(suppliers, Supply.class);
        link(supply, "actionBar.lnkSave");
        // Saving with no supplier chosen only shows this message.
        assertEquals("Выберите поставщика", SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        tap((Grid) supply.findViewById(R.id.grid), 0, "SupplyCompanyName");
        // Item 1 of the supplier choice dialog is the supplier that the list then shows as ООО
        // «Напитки Опт».
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        link(supply, "actionBar.lnkSave");
        returned(suppliers, supply);
        IMnGrid rows = (IMnGrid) suppliers.findViewById(R.id.grid);
        assertEquals(2, rows.getRowsCount());
        assertEquals("ООО «Напитки Опт»", rows.getDataItem().getField("SupplyCompanyName", 1));
        rowLink(suppliers, "dataGrid.lnkDelete", 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After row 0 is deleted, only the added supplier is left, so its id is S15002.
        assertEquals("S15002", scalar("SELECT GROUP_CONCAT(SupplyCompanyId) FROM ClientAddressSupply WHERE ClientAddressId = 2002"));

        // POSm kits of the outlet's trade type, with its segment and channels above them.
        rowLink(list, "dataGrid.lnkPOSm", 0);
        POSmKitList kits = started(list, POSmKitList.class);
        assertEquals("Меню-холдер и подставки", ((IMnGrid) kits.findViewById(R.id.grid)).getDataItem().getField("POSMKitName", 0));
        assertEquals("Сегмент: A, канал: HoReCa, подканал: Кафе", ((TextView) kits.findViewById(R.id.comment)).getText().toString());

        // The work checklist (the second work comes ticked): ticking a work adds its line, unticking removes it.
        rowLink(list, "dataGrid.lnkWorkRequest", 0);
        WorkRequestList works = started(list, WorkRequestList.class);
        Grid workGrid = (Grid) works.findViewById(R.id.grid);
        tap(workGrid, 0, "IsPerformed");
        // Ticking row 0 adds 15501 next to the 15502 that came ticked; unticking row 1 removes
        // 15502, and ticking it again restores it.
        assertEquals("15501,15502", scalar("SELECT GROUP_CONCAT(WorkRequestId) FROM WorkReportLine WHERE ClientAddressId = 2002"));
        tap(workGrid, 1, "IsPerformed");
        assertEquals("15501", scalar("SELECT GROUP_CONCAT(WorkRequestId) FROM WorkReportLine WHERE ClientAddressId = 2002"));
        tap(workGrid, 1, "IsPerformed");
        assertEquals("15501,15502", scalar("SELECT GROUP_CONCAT(WorkRequestId) FROM WorkReportLine WHERE ClientAddressId = 2002"));

        // The coaching report: one column per outlet, each check's share of passed outlets, and the mean.
        SyncedStart.operation(list, "actionBar.lnkTraining");
        Training training = started(list, Training.class);
        DataItem report = ((IMnGrid) training.findViewById(R.id.grid)).getDataItem();
        // Row 0 is the visit row. Rows 1 and 2 give outlet 1 as 100 and 50, and row 3 is their
        // mean, (100 + 50) / 2 = 75. The expected values are boxed as Integer, so the fields must
        // hold Integer.
        assertEquals(4, report.getRowsCount());
        assertEquals("Визит", report.getField("Activity", 0));
        assertEquals(100, report.getField("Summary1", 1));
        assertEquals(50, report.getField("Summary1", 2));
        assertEquals(75, report.getField("Summary1", 3));
    }

    @Test
    public void wareCatalogueHandsBackAWareAndShowsItsPictureFromTheDatabaseAndOnline() throws Exception {
        // The online server's stub data is copied into a temporary directory, so the received.log
        // written during the test lands in the copy.
        File onsync = Files.createTempDirectory("onsync").toFile();
        Path from = new File("stubs/server/onsync-data").toPath();
        // Files.walk visits a directory before its contents, so each directory is created before
        // its files are copied into it. The root is skipped because the temporary directory
        // already exists.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (!p.equals(from)) Files.copy(p, onsync.toPath().resolve(from.relativize(p).toString()));
        }
        // The server's URL is read back with getUrl and set in the app's parameters, so the port
        // does not have to be known in advance.
        OnSyncServer online = new OnSyncServer(0, onsync);
        online.start();
        try {
            MnGlobals.getInstance().Pars.OnlineServerUrl = online.getUrl();
            // Turning off Wi-Fi-only lets the online request run in the test environment.
            MnGlobals.getInstance().Pars.OnlineSyncWifiOnly = false;
            start.findViewById(R.id.btn_ware).performClick();
            WareList wares = started(start, WareList.class);

            // The picture stored with the ware, and the one the online server keeps for it.
            rowLink(wares, "dataGrid.lnkImage", 1);
            WareImageView stored = started(wares, WareImageView.class);
            // The stored picture is 8 px wide and the online one is 12 px, so the width tells
            // which source was shown.
            assertEquals(8, ((ImageView) stored.findViewById(R.id.touch_viewer)).getDrawable().getIntrinsicWidth());
            rowLink(wares, "dataGrid.lnkImageOnline", 1);
            PhotoView fetched = started(wares, PhotoView.class);
            ImageView view = (ImageView) fetched.findViewById(R.id.touch_viewer);
            // The online picture arrives asynchronously, so the test polls up to 400 times with 25
            // ms pauses, about 10 s, and idles the looper each time to run the callback.
            for (int i = 0; i < 400 && view.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(12, view.getDrawable().getIntrinsicWidth());
            // The stub server logs each request it serves, so GetWareImage in the log shows that
            // the picture came from it.
            assertTrue(new String(Files.readAllBytes(new File(onsync, "received.log").toPath()), "UTF-8").contains("GetWareImage"));

            // As a catalogue, choosing a ware hands it back.
            rowLink(wares, "dataGrid.lnkSelect", 0);
            assertTrue(wares.isFinishing());
            // Row 0 is ware 3001, and the catalogue leaves its id in the output parameters before
            // it closes.
            assertEquals("3001", output().getValue("WareId").toString());
        } finally {
            // The online server is stopped even when an assertion fails.
            online.stop();
        }
    }

    @Test
    public void outletLocationFromGpsOrByHandIsSavedAsTheOutletsLocation() throws Exception {
        TradePointList list = outlets(start);
        rowLink(list, "dataGrid.lnkLocation", 0);
        InfoForm info = started(list, InfoForm.class);
        tap((Grid) info.findViewById(R.id.grid), 0, "SetLocation");
        LocationForm location = started(info, LocationForm.class);
        TextView latitude = (TextView) location.findViewById(R.id.tv_latitude);
        assertTrue(latitude.getText().toString(), latitude.getText().toString().matches("Широта: 55.7441"));

        // With a location source off the form offers its settings, which ask the configuration password first.
        AlertDialog providers = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog that reports a location source is off offers its settings on the negative
        // button.
        assertEquals(MnGlobals.str("dbr_Preferences"), providers.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        providers.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings are reached only through the configuration password check.
        assertEquals(OnConfigPasswordCheckActivity.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());

        // The GPS button asks the device for a fix; the fix from its location manager is shown and saved.
        location.findViewById(R.id.btn_get_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7612);
        fix.setLongitude(37.6205);
        fix.setAccuracy(8);
        // The fix is dated with the current time.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) location.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager passes the fix to the listeners that the GPS button
        // registered.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Широта: 55.7612", latitude.getText().toString());
        location.getFormManager().getElementByName("bottomBar.lnkSave").onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        returned(info, location);
        assertEquals("55.7612", scalar("SELECT Latitude FROM ClientAddressGeoLocation WHERE ClientAddressId = 2002"));
        // Both coordinates of the GPS fix are stored for outlet 2002.
        assertEquals("37.6205", scalar("SELECT Longitude FROM ClientAddressGeoLocation WHERE ClientAddressId = 2002"));

        // By hand: in manual mode a long press on the map offers to put the outlet there.
        tap((Grid) info.findViewById(R.id.grid), 0, "SetLocation");
        location = started(info, LocationForm.class);
        location.findViewById(R.id.btn_manual_location).performClick();
        View map = location.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        // The press lands 60 px right of the map's centre at the centre's height.
        float x = map.getWidth() / 2f + 60, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down event is held for 2 s with no up, long enough for it to count as a long press
        // and open the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The popup is found through the application's shadow, which tracks the latest popup
        // window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tracks = (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
        View item = tracks.getChildAt(0);
        assertEquals("Точка здесь", ((TextView) item.findViewById(R.id.title)).getText().toString());
        item.performClick();
        // The up event comes after the item is chosen, which ends the held gesture.
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Источник: Вручную", ((TextView) location.findViewById(R.id.tv_data_source)).getText().toString());
        location.getFormManager().getElementByName("bottomBar.lnkSave").onClick(null);
        returned(info, location);
        // The press was at the centre's height, so the latitude rounds to the GPS fix's 55.7612,
        // while the 60 px to the right puts the longitude east of 37.6205.
        assertEquals("55.7612", scalar("SELECT ROUND(Latitude, 4) FROM ClientAddressGeoLocation WHERE ClientAddressId = 2002"));
        assertTrue(Double.parseDouble(scalar("SELECT Longitude FROM ClientAddressGeoLocation WHERE ClientAddressId = 2002")) > 37.6206);

        // The route map puts the outlet where it now is.
        SqlHelper.ExecuteNonQuery("UPDATE Pars SET UseOldRouteForms = 0", false);
        start.findViewById(R.id.btn_route_list).performClick();
        RouteListMap routeMap = started(start, RouteListMap.class);
        DataItem lines = routeMap.linesGrid.getDataItem();
        // The order of the route lines is not fixed, so the row of outlet 2002 is looked up.
        int row = "2002".equals(lines.getField("ClientAddressId", 0).toString()) ? 0 : 1;
        assertEquals(55.7612, Double.parseDouble(lines.getField("Latitude", row).toString()), 1e-4);

        // The map's outlet search finds it by a part of its name, and choosing it centres the map there.
        routeMap.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        routeMap.doSearch("Прист");
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = (ListView) routeMap.findViewById(R.id.search_result_list);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera's target is compared within 0.005 degrees of the saved location.
        assertEquals(55.7612, routeMap.getMap().getCameraPosition().target.latitude, 0.005);
        assertEquals(37.62, routeMap.getMap().getCameraPosition().target.longitude, 0.005);
    }

    @Test
    public void routeMapFilterShowsOtherOutletsAndItsActionWindowAddsOneToTheRoute() throws Exception {
        // Agent 1005 works on the route map.
        server.stop();
        // The server is replaced by one serving agent 1005, and the start form and full sync are
        // run again. tearDown stops this new server through the same field.
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), "1005");
        start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
        start.findViewById(R.id.btn_route_list).performClick();
        RouteListMap routeMap = started(start, RouteListMap.class);
        // The route of the 16th has the cafe and the kiosk; the map looks around the shop found by the search.
        routeMap.onNavigationItemSelected(1, 1);
        routeMap.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, routeMap.linesGrid.getDataItem().getRowsCount());
        routeMap.doSearch("Берёз");
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = (ListView) routeMap.findViewById(R.id.search_result_list);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        routeMap.onBackPressed();

        // «Все точки» puts the outlets around on the map; the shop's marker opens its window.
        routeMap.findViewById(R.id.rightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = RouteMapScreen.findMapView(routeMap.viewPager);
        GoogleMap map = mapView.getMap();
        // The shop's coordinates are projected to screen pixels, so the tap hits its marker.
        Point shop = map.getProjection().toScreenLocation(new LatLng(55.7512, 37.6184));
        RouteMapScreen.tap(mapView, shop);
        // getInfoWindowView is not public, so it is reached by reflection to read the open info
        // window.
        Method windowOf = GoogleMap.class.getDeclaredMethod("getInfoWindowView");
        windowOf.setAccessible(true);
        View window = (View) windowOf.invoke(map);
        assertEquals("Магазин «Берёзка»", ((TextView) window.findViewById(R.id.outlet_title)).getText().toString());

        // Its add button opens the action window; confirmed, the shop joins the route of the day.
        pressWindowButton(routeMap, mapView, window, shop);
        Intent ask = shadowOf(routeMap).getNextStartedActivity();
        assertEquals(ActionWindowForOutlet.class.getName(), ask.getComponent().getClassName());
        ActionWindowForOutlet action = Robolectric.buildActivity(ActionWindowForOutlet.class, ask).setup().get();
        assertEquals("Добавление в маршрут", ((TextView) action.findViewById(R.id.title)).getText().toString());
        action.findViewById(R.id.PositiveButton).performClick();
        assertTrue(action.isFinishing());
        // The action window's result intent is handed back with RESULT_OK, which makes the map add
        // the shop to the route.
        shadowOf(routeMap).receiveResult(ask, Activity.RESULT_OK, shadowOf(action).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, routeMap.linesGrid.getDataItem().getRowsCount());
        // The schedule rows for the route's day go from 2 to 3.
        assertEquals("3", scalar("SELECT COUNT(*) FROM CRMJobSchedule WHERE PlanDate LIKE '2026-12-16%'"));

        // The same button now removes the shop from the route; the map keeps it as an outlet around.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The shop's screen point is projected again, since the map may have moved since the first
        // tap.
        shop = map.getProjection().toScreenLocation(new LatLng(55.7512, 37.6184));
        RouteMapScreen.tap(mapView, shop);
        pressWindowButton(routeMap, mapView, (View) windowOf.invoke(map), shop);
        ask = shadowOf(routeMap).getNextStartedActivity();
        action = Robolectric.buildActivity(ActionWindowForOutlet.class, ask).setup().get();
        assertEquals("Удаление из маршрута", ((TextView) action.findViewById(R.id.title)).getText().toString());
        action.findViewById(R.id.PositiveButton).performClick();
        shadowOf(routeMap).receiveResult(ask, Activity.RESULT_OK, shadowOf(action).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, routeMap.linesGrid.getDataItem().getRowsCount());
        assertEquals("2", scalar("SELECT COUNT(*) FROM CRMJobSchedule WHERE PlanDate LIKE '2026-12-16%'"));
    }

    /** Taps the action button of the outlet's info window, which the map draws over the marker. */
    private static void pressWindowButton(RouteListMap routeMap, MapView mapView, View window, Point shop) {
        // The map is drawn into an offscreen bitmap before the window's views are measured below,
        // and is drawn again between down and up.
        Canvas screen = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(screen);
        View buttons = window.findViewById(R.id.info_layout);
        Point offset = routeMap._outletController.getMapScreenOffset();
        // (bw + ww) / 2 − ww / 2 is about half the buttons' width. For example, with bw 200 and ww
        // 300 it is 250 − 150 = 100, so x falls that far right of the marker, shifted by the map's
        // screen offset.
        int x = (buttons.getWidth() + window.getWidth()) / 2 - window.getWidth() / 2 + shop.x + offset.x;
        // The window sits above the marker, so the window's height is subtracted from the marker's
        // y before the buttons' vertical middle is added back. For example, with top 100, bottom
        // 140 and height 200 this gives 120 − 200 = −80, and 20 px more moves it up.
        int y = (buttons.getTop() + buttons.getBottom()) / 2 - window.getHeight() + shop.y + offset.y - 20;
        // The touches go to the map's wrapper and not to the MapView itself.
        View wrapper = routeMap.findViewById(R.id.map_wrapper);
        long t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.draw(screen);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
