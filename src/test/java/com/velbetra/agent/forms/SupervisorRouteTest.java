package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.SyncServer;

/** The supervisor's workplace after a Full sync as agent 1002 (1006 on the route map): route lists, adding points, questionnaires. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SupervisorRouteTest {
    private SyncServer server;
    private File data;
    private StartForm start;

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    private void syncAsSupervisor() throws Exception {
        syncAs(SyncedStart.SUPERVISOR);
    }

    private void syncAs(String agent) throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data, agent);
        start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
    }

    /** The form that the activity started last, built and shown. */
    /** Picks a row of a form's combo as the user does. */
    private static void choose(ComboBox combo, int row) {
        combo.onSelectedItem(null, null, row, row);
        SyncedStart.idle();
    }

    /** A grid row's quick-action link, for the row the user long-pressed. */
    private static FormElementActionLinkGrid link(MnBaseForm form, String id, DataItem rows, int row) {
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        rows.gotoRow(row);
        link.setRowKey(rows.getRowAsKey(row));
        return link;
    }

    /** Taps a link of the form's action bar. */
    private static void press(MnBaseForm form, String link) {
        form.getFormManager().getElementByName(link).onClick(null);
        SyncedStart.idle();
    }

    /** The shown cell of a grid's column and row. */
    private static LabelCell cell(View view, String column, int row) {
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

    /** Taps a grid cell with a list editor and picks a row of the list. */
    private static void pick(Grid grid, String column, int row) {
        tap(cell(grid, column, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        SyncedStart.idle();
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2, 2, 0));
        SyncedStart.idle();
    }

    @Test
    public void routeListShowsTheChosenPersonsVisitsAndTakesPickedPoints() throws Exception {
        syncAsSupervisor();
        start.findViewById(R.id.btn_route_list).performClick();
        RouteListSV routes = started(start, RouteListSV.class);

        // The person filter holds the supervisor first, then his agents; his own last route is shown.
        ComboBox persons = (ComboBox) routes.findViewById(R.id.person_filter);
        assertEquals(3, persons.getDataItem().getRowsCount());
        assertEquals("Супервайзер 1002", persons.getDataItem().getField("PersonName", persons.getSelectedIndex()));
        DataItem visits = ((Grid) routes.findViewById(R.id.grid)).dataItem;
        assertEquals(1, visits.getRowsCount());
        assertEquals("Выполнен", visits.getField("StatusName", 0));

        // Choosing an agent shows that agent's route of the day.
        choose(persons, 1);
        visits = ((Grid) routes.findViewById(R.id.grid)).dataItem;
        assertEquals(2, visits.getRowsCount());
        assertEquals("Магазин «Берёзка»", visits.getField("ClientAddressName", 0));
        assertEquals("Запланирован", visits.getField("StatusName", 1));

        // The supervisor's questionnaire of the agent's visit: a ticked answer is kept and read back.
        link(routes, "dataGrid.lnkInfoForm", visits, 0).onClick(null);
        InfoFormSV questions = started(routes, InfoFormSV.class);
        ComboBox evaluated = (ComboBox) questions.findViewById(R.id.person_filter);
        assertEquals("Агент 1001", evaluated.getDataItem().getField("PersonName", evaluated.getSelectedIndex()));
        Grid answers = (Grid) questions.findViewById(R.id.grid);
        assertEquals(3, answers.dataItem.getRowsCount());
        assertEquals("Приветствие и представление", answers.dataItem.getField("RowName", 0));
        tap(cell(answers, "InfoValue", 0));
        assertEquals(1, count("SELECT COUNT(*) FROM SVInfoValue WHERE CRMJobScheduleId = 12003 AND PersonId = 1001 AND InfoValue = '1'"));
        // A mark above the scale is refused and not kept; one within it is.
        tap(cell(answers, "InfoValue", 2));
        AlertDialog mark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) mark.findViewById(R.id.editText_newValue)).setText("7");
        mark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        assertEquals(String.format(MnGlobals.str("dbr_InfoForm_MaxValue"), "5.0"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, count("SELECT COUNT(*) FROM SVInfoValue WHERE InfoTypeId = 12003"));
        ((EditText) mark.findViewById(R.id.editText_newValue)).setText("4");
        mark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        link(routes, "dataGrid.lnkInfoForm", visits, 0).onClick(null);
        answers = (Grid) started(routes, InfoFormSV.class).findViewById(R.id.grid);
        assertEquals("1", answers.dataItem.getField("InfoValue", 0));
        assertEquals("4", answers.dataItem.getField("InfoValue", 2));

        // The day's summary: his agents' sync sessions with the day's orders and visits; a session opens its card.
        press(routes, "actionBar.lnkDaySummary");
        SyncSessionList sessions = started(routes, SyncSessionList.class);
        DataItem sessionRows = ((Grid) sessions.findViewById(R.id.grid)).dataItem;
        assertEquals(3, sessionRows.getRowsCount());
        assertEquals("Агент 1001", sessionRows.getField("PersonName", 0));
        assertTrue(((TextView) sessions.findViewById(R.id.comment)).getText().toString().matches("Заказов за день: \\d+, визитов: \\d+"));
        link(sessions, "dataGrid.lnkDescribe", sessionRows, 0).onClick(null);
        DataItem session = ((Grid) started(sessions, SyncSessionDescribe.class).findViewById(R.id.grid)).dataItem;
        assertEquals("Нет связи с сервером", session.getField("Value", 4));

        // Back to his own route, the supervisor adds points from his agent's route of the day.
        choose(persons, 0);
        press(routes, "actionBar.lnkRouteAdd");
        RouteAddSV add = started(routes, RouteAddSV.class);
        Grid card = (Grid) add.findViewById(R.id.grid);
        assertEquals("Агент 1001", card.dataItem.getField("PersonName", 0));
        assertEquals("2", card.dataItem.getField("Points", 0).toString());

        // Another agent's route day, picked in the card's lists, brings that route's points.
        pick(card, "PersonName", 2);
        assertEquals("Агент 1005", card.dataItem.getField("PersonName", 0));
        assertEquals("", card.dataItem.getField("Points", 0).toString());
        pick(card, "PlanDtTitle", 0);
        assertEquals("1", card.dataItem.getField("Points", 0).toString());
        pick(card, "PersonName", 1);
        pick(card, "PlanDtTitle", 0);
        assertEquals("2", card.dataItem.getField("Points", 0).toString());

        // The picker: none, then the cafe alone.
        tap(cell(card, "Points", 0));
        RouteClientSelectSV picker = started(add, RouteClientSelectSV.class);
        Grid points = (Grid) picker.findViewById(R.id.grid);
        assertEquals(2, points.dataItem.getRowsCount());
        assertEquals(1, points.dataItem.getField("Selected", 0));
        press(picker, "actionBar.lnkSelectNone");
        tap(cell(points, "Selected", 1));
        assertEquals(0, points.dataItem.getField("Selected", 0));
        assertEquals(1, points.dataItem.getField("Selected", 1));
        press(picker, "actionBar.lnkSave");
        shadowOf(add).receiveResult(picker.getIntent(), 1, null);
        SyncedStart.idle();
        assertEquals("1", card.dataItem.getField("Points", 0).toString());

        press(add, "actionBar.lnkSave");
        assertTrue(add.isFinishing());
        shadowOf(routes).receiveResult(add.getIntent(), 1, null);
        SyncedStart.idle();
        visits = ((Grid) routes.findViewById(R.id.grid)).dataItem;
        assertEquals(1, visits.getRowsCount());
        assertEquals("Кафе «Пристань»", visits.getField("ClientAddressName", 0));
        assertEquals("Совместный визит", visits.getField("CRMJobName", 0));

        // A Standard sync takes the questionnaire's answers to the server.
        Synchronization sync = SyncedStart.openSync(start);
        sync.findViewById(R.id.btnSelectMode).performClick();
        SyncedStart.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Standard.ordinal());
        SyncedStart.idle();
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(sync)));
        String sent = new String(Files.readAllBytes(new File(data, "received/SVInfoValue.sql").toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("12003") && sent.contains("'4'"));
    }

    @Test
    public void routeMapAddsPointsAndANewOutletToTheMainPersonsRoute() throws Exception {
        // Supervisor 1006's Pars turn the old route forms off.
        syncAs("1006");
        start.findViewById(R.id.btn_route_list).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(RouteListMapSV.class.getName(), next.getComponent().getClassName());
        RouteListMapSV map = Robolectric.buildActivity(RouteListMapSV.class, next).setup().visible().get();
        SyncedStart.idle();

        // The supervisor is the main person; the filter holds him and his agents; his last route is listed.
        assertEquals("1006", map.formContext.get("MainPersonId"));
        assertEquals(",1006,1001,1005,", map.getPersonRegions(false));
        assertEquals(1, map.linesGrid.getDataItem().getRowsCount());
        assertEquals("Магазин «Берёзка»", map.linesGrid.getDataItem().getField("ClientAddressName", 0));

        // Points of the agent's day not yet in that route: the cafe.
        press(map, "actionBar.lnkScheduleAdd");
        ScheduleAddSV add = started(map, ScheduleAddSV.class);
        Grid card = (Grid) add.findViewById(R.id.grid);
        assertEquals("Агент 1001", card.dataItem.getField("PersonName", 0));
        assertEquals("1", card.dataItem.getField("Points", 0).toString());

        // Unpicked in the address picker, no point is left: saving is refused and nothing is added.
        tap(cell(card, "Points", 0));
        RouteAddressSelectSV picker = started(add, RouteAddressSelectSV.class);
        Grid addresses = (Grid) picker.findViewById(R.id.grid);
        assertEquals(3, addresses.dataItem.getRowsCount());
        assertEquals("Кафе «Пристань»", addresses.dataItem.getField("ClientAddressName", 0));
        assertEquals(1, addresses.dataItem.getField("Selected", 0));
        tap(cell(addresses, "Selected", 0));
        press(picker, "actionBar.lnkSave");
        shadowOf(add).receiveResult(picker.getIntent(), 1, null);
        SyncedStart.idle();
        assertEquals("0", card.dataItem.getField("Points", 0).toString());
        press(add, "actionBar.lnkSave");
        assertEquals(MnGlobals.str("dbr_Schedule_NeedSelectClient"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(add.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM CRMJobSchedule WHERE PersonId = 1006"));

        // A new outlet instead: it is created and added to the route, which the map lists on return.
        tap(cell(card, "Points", 0));
        picker = started(add, RouteAddressSelectSV.class);
        press(picker, "actionBar.lnkNewAddress");
        shadowOf(add).receiveResult(picker.getIntent(), 1, null);
        SyncedStart.idle();
        press(add, "actionBar.lnkSave");
        assertTrue(add.isFinishing());
        shadowOf(map).receiveResult(add.getIntent(), 1, null);
        SyncedStart.idle();
        assertEquals(2, map.linesGrid.getDataItem().getRowsCount());
        assertEquals("Новая точка", map.linesGrid.getDataItem().getField("ClientAddressName", 1));

        // The person filter opens its list; a person picked there narrows the map to that person's outlets.
        press(map, "actionBar.lnkPersonFilter");
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(filter.isShowing());
        ListView personRows = firstListView(filter.getContentView());
        personRows.performItemClick(personRows.getAdapter().getView(1, null, personRows), 1, 1);
        SyncedStart.idle();
        assertEquals(",1001,", map.getPersonRegions(false));

        // On the map page that person's outlet of the day has its marker: its info window opens, and Back
        // closes it before it would leave the form.
        map.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        SyncedStart.idle();
        MapView mapView = RouteMapScreen.findMapView(map.viewPager);
        GoogleMap googleMap = mapView.getMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.748, 37.612), 14f));
        SyncedStart.idle();
        RouteMapScreen.tap(mapView, googleMap.getProjection().toScreenLocation(new LatLng(55.7441, 37.6053)));
        map.onBackPressed();
        assertFalse(map.isFinishing());
        // The outlet of the route's own line has its marker too.
        RouteMapScreen.tap(mapView, googleMap.getProjection().toScreenLocation(new LatLng(55.7512, 37.6184)));
        map.onBackPressed();
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    private static ListView firstListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static int count(String sql) throws Exception {
        return Integer.parseInt(SqlHelper.ExecuteMnQuery(sql, false).Rows().get(0).get(0).toString());
    }
}
