/*
 * Drives the route screens under Robolectric over a synced data copy and checks both what the
 * forms say and what they write. Each test opens the route list from the start form and moves from
 * form to form by building the next activity from the intent the previous one tried to start.
 * Results are checked two ways: the message of the latest alert dialog, and SQL run against the
 * local database through value(). The data directory and start form are per-test state, made in
 * setUp and stopped in tearDown. Each action is followed by idle() before anything is asserted.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.SyncedStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.GeoService.SaveScheduleMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The manager's route after a Full sync: the route list's actions and the visit card, from the start screen's route button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RouteVisitTest {
    /**
     * Directory returned by copyOfSyncData; received() reads the tables sent by a sync from its
     * received folder.
     */
    private File data;
    /**
     * Start form built over data; openRoute() and the sync in the first test both start from it.
     */
    private StartForm start;

    /**
     * Runs before each test, so every test gets its own data copy and start form rather than
     * sharing them.
     */
    @Before
    public void setUp() throws Exception {
        data = SyncedStart.copyOfSyncData();
        start = SyncedStart.syncedStart(data);
    }

    /**
     * JUnit runs this after each test even when an assertion has failed, so stopSynced is always
     * reached.
     */
    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    /**
     * Reads received/<table>.sql under the data directory as UTF-8 text. For example,
     * "CRMJobSchedule" reads data/received/CRMJobSchedule.sql. The first test matches this text
     * with contains() and a regex after its write-only sync.
     */
    private String received(String table) throws Exception {
        return new String(Files.readAllBytes(new File(data, "received/" + table + ".sql").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads column V of the first row only, so each query must alias its one result as V. A NULL
     * column comes back as Java null, which is how an emptied plan comment is checked.
     */
    static String value(String sql) throws Exception {
        Object v = SqlHelper.ExecuteMnQuery(sql, false).Rows().get(0).getByName("V");
        return v == null ? null : v.toString();
    }

    /**
     * Reads whichever alert dialog was shown last. Asserting right after an action ties the
     * message to that action, since an earlier dialog would still be returned if the action showed
     * none.
     */
    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The click only records an intent, because Robolectric does not launch activities. The
     * RouteList is therefore built from that intent and taken through setup() by hand.
     */
    private RouteList openRoute() {
        start.findViewById(R.id.btn_route_list).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        RouteList routes = Robolectric.buildActivity(RouteList.class, next).setup().get();
        idle();
        return routes;
    }

    /**
     * The row is chosen by setting the describe link's row key from the grid's data and calling
     * onClick(null), instead of touching a view. row is the index into the grid's data; row 1 is
     * visit 5003 in the first test.
     */
    private RouteDescribe openVisit(RouteList routes, int row) {
        Grid visits = (Grid) routes.findViewById(R.id.grid);
        FormElementActionLinkGrid describe = (FormElementActionLinkGrid) routes.getFormManager().getElementByName("dataGrid.lnkDescribe");
        describe.setRowKey(visits.dataItem.getRowAsKey(row));
        describe.onClick(null);
        RouteDescribe card = Robolectric.buildActivity(RouteDescribe.class, shadowOf(routes).getNextStartedActivity()).setup().get();
        idle();
        return card;
    }

    /**
     * Depth-first search for a data cell whose mapping name and row index both match; header cells
     * never match. It returns null when nothing matches.
     */
    private static LabelCell cell(View view, String column, int row) {
        if (view instanceof LabelCell && !((LabelCell) view).isHeaderCell() && column.equals(((LabelCell) view).getMappingName())
                && ((LabelCell) view).getRowIndex() == row)
            return (LabelCell) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LabelCell found = cell(((ViewGroup) view).getChildAt(i), column, row);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps a grid cell: its editor dialog opens. */
    private static AlertDialog tap(Grid grid, String column, int row) {
        // tap() dereferences the result without a check, so a column name with no cell ends the
        // test with an exception.
        LabelCell cell = cell(grid, column, row);
        // A DOWN and an UP at the same point and time count as one tap on the cell.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // Returns the latest dialog. If the tap opened nothing, this is the dialog shown before
        // it, which the third test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a value in an editor dialog and saves it. */
    private static void type(AlertDialog editor, String text) {
        ((EditText) editor.findViewById(R.id.editText_newValue)).setText(text);
        // The positive button saves the value. A validation message then shows as a new dialog,
        // read by lastMessage().
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The h1000dp qualifier makes the screen 1000dp tall for this test.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aVisitSavedCompletedGetsItsStatusFieldsAndPlaceAndTheRouteShowsIt() throws Exception {
        RouteList routes = openRoute();
        RouteDescribe card = openVisit(routes, 1);
        Grid visit = (Grid) card.findViewById(R.id.grid);
        // Row 1 of the route is schedule 5003, the id every later SQL check in this test uses.
        assertEquals("5003", visit.dataItem.getField("CRMJobScheduleId").toString());
        // The agent's settings ask before leaving a visit that is neither done nor canceled.
        card.onBackPressed();
        // Back shows this question, because the visit's status is still New.
        assertEquals(MnGlobals.str("dbr_Schedule_CompleteStatusQuestion"), lastMessage());

        // The visit is marked done; a negative duration is refused and nothing is written.
        shadowOf(tap(visit, "DisplayName", 0)).clickOnItem(1);
        // Item 1 of the status list sets CompleteStatus to Completed and DisplayName to Выполнен.
        idle();
        assertEquals("Completed|Выполнен", visit.dataItem.getField("CompleteStatus") + "|" + visit.dataItem.getField("DisplayName"));
        type(tap(visit, "Duration", 0), "-5");
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        assertEquals(MnGlobals.str("dbr_Schedule_ErrorDuration"), lastMessage());
        // The refused save leaves the stored status at New.
        assertEquals("New", value("SELECT CompleteStatus AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));

        // A negative sum is refused too.
        type(tap(visit, "Duration", 0), "15");
        // Duration is set valid first, so the sum is the only value this save can refuse.
        type(tap(visit, "CashSumm", 0), "-1.5");
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        assertEquals(MnGlobals.str("dbr_Schedule_ErrorSumm"), lastMessage());

        // A visit done needs its required questionnaire: the save names the empty row.
        type(tap(visit, "CashSumm", 0), "1200.5");
        // Duration is cleared here, so this save passes the duration check. It stops at the
        // questionnaire, and the missing duration is caught later by the user checks. The order
        // seen is: questionnaire, equipment audit, duration, then the outlet-location question.
        type(tap(visit, "Duration", 0), "");
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        // The message is NeedInfoValues followed by NeedInfoList formatted with the empty row's
        // name and product.
        assertEquals(MnGlobals.str("dbr_Schedule_NeedInfoValues") + String.format(MnGlobals.str("dbr_Schedule_NeedInfoList"), "Выкладка", "Молоко 1 л"), lastMessage());

        // The questionnaire opens from the card; its values are checked as they are entered.
        SyncedStart.operation(card, "actionBar.lnkInfoForm");
        // The questionnaire is started from the card's operation, then built from the recorded
        // intent.
        Intent infoIntent = shadowOf(card).getNextStartedActivity();
        InfoForm info = Robolectric.buildActivity(InfoForm.class, infoIntent).setup().get();
        idle();
        Grid answers = (Grid) info.findViewById(R.id.grid);
        assertEquals(3, answers.dataItem.getRowsCount());
        AlertDialog editor = tap(answers, "InfoValue", 0);
        // The same editor dialog is reused for three tries: empty, then non-numeric, then a
        // number.
        type(editor, "");
        assertEquals(MnGlobals.str("dbr_InfoForm_ValueRequired"), lastMessage());
        type(editor, "много");
        assertEquals(MnGlobals.str("dbr_NumericValueRequired"), lastMessage());
        // No InfoFormRow exists after both refused entries, so a refused value is never written.
        assertEquals("0", value("SELECT COUNT(*) AS V FROM InfoFormRow"));
        // Row 0's value is stored as column 1 of info type 11011 for visit 5003.
        type(editor, "12");
        assertEquals("12", value("SELECT InfoValue AS V FROM InfoFormRow WHERE CRMJobScheduleId = 5003 AND InfoTypeId = 11011 AND ColumnNumber = 1"));

        // The row's other columns: the price goes in through InfoFormCols and is read back.
        answers.dataItem.gotoRow(0);
        // link() sets the row key to row 0 before the click, the same way openVisit does.
        FormElementActionLinkGrid cols = link(info, "dataGrid.lnkCols", answers, 0);
        cols.onClick(null);
        Intent colsIntent = shadowOf(info).getNextStartedActivity();
        InfoFormCols row = Robolectric.buildActivity(InfoFormCols.class, colsIntent).setup().get();
        idle();
        assertEquals("Выкладка, Молоко 1 л", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        Grid columns = (Grid) row.findViewById(R.id.grid);
        // The 12 entered on the questionnaire shows as the first column here.
        assertEquals("12", columns.dataItem.getField("InfoValue", 0).toString());
        // Grid row 1 of the columns form is ColumnNumber 2 in InfoFormRow.
        type(tap(columns, "InfoValue", 1), "89.9");
        assertEquals("89.9", value("SELECT InfoValue AS V FROM InfoFormRow WHERE InfoTypeId = 11011 AND ColumnNumber = 2"));
        // Rebuilding the form from the same intent reads the value back from the database, not
        // from the old grid.
        row = Robolectric.buildActivity(InfoFormCols.class, colsIntent).setup().get();
        idle();
        assertEquals("89.9", ((Grid) row.findViewById(R.id.grid)).dataItem.getField("InfoValue", 1).toString());

        // Planogram order groups the rows under their shelves with the shelf's facings; plain order undoes it.
        info.getFormManager().getElementByName("actionBar.lnkSortOn").onClick(null);
        idle();
        // Planogram order adds shelf rows among the products, so 3 rows become 5 visible ones. Row
        // 0 is the shelf with 3 facings, and row 2 is a product under it.
        assertEquals(5, answers.getVisibleRowsCount());
        assertEquals("Молочная полка|3", answers.dataItem.getField("RowName", 0) + "|" + answers.dataItem.getField("FacingQuantity", 0));
        assertEquals("Кефир 0,5 л", answers.dataItem.getField("RowName", 2));
        info.getFormManager().getElementByName("actionBar.lnkSortOff").onClick(null);
        idle();
        // Plain order drops the shelf rows again, back to 3.
        assertEquals(3, answers.getVisibleRowsCount());

        // The cafe's equipment is audited before its visit is saved done.
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        // With the questionnaire filled, the next refusal is the equipment audit.
        assertEquals(MnGlobals.str("dbr_Schedule_NeedEquipmentAudit"), lastMessage());
        card.getFormManager().getElementByName("actionBar.lnkEquipment").onClick(null);
        EquipmentListFA equipment = Robolectric.buildActivity(EquipmentListFA.class, shadowOf(card).getNextStartedActivity()).setup().get();
        idle();
        // Only the EquipAudit cell of row 0 is tapped; the next save's message shows that this
        // satisfies the audit.
        tap((Grid) equipment.findViewById(R.id.grid), "EquipAudit", 0);

        // The user checks that come with the data: a visit done needs its duration.
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        // Duration is the next refusal, coming from the checks shipped with the data.
        assertEquals(MnGlobals.str("dbr_Schedule_NeedDuration"), lastMessage());
        type(tap(visit, "Duration", 0), "15");

        // The outlet's GPS point shows on its own form and can be deleted there.
        ((ComboBox) info.findViewById(R.id.info_form_filter)).setSelection(1);
        // Filter item 1 shows the outlet's GPS point in the same answers grid.
        idle();
        assertEquals("55.7441", answers.dataItem.getField("InfoValue", 0).toString());
        info.getFormManager().getElementByName("dataGrid.lnkDeleteLocation").onClick(null);
        assertEquals(MnGlobals.str("dbr_calocation_deletequestion"), lastMessage());
        // Confirms the deletion question.
        yes();
        // The point of outlet 2002 is deleted from the database, and the grid value becomes null.
        assertEquals("0", value("SELECT COUNT(*) AS V FROM ClientAddressGeoLocation WHERE ClientAddressId = 2002"));
        assertEquals(null, answers.dataItem.getField("InfoValue", 0));

        // The outlet now has no point: the save asks, and going on saves the visit and closes the card.
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        // With no outlet point, the save asks first and does not save straight away.
        assertEquals(MnGlobals.str("dbr_Schedule_CALocationNotSetQuestion"), lastMessage());
        yes();
        assertEquals(true, card.isFinishing());
        // Status, duration and sum are concatenated with "|" so one query checks all three.
        assertEquals("Completed|15|1200.5", value("SELECT CompleteStatus || '|' || Duration || '|' || CashSumm AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));
        // A GPS location at 55.7442, 37.6051 with 12 m accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7442);
        fix.setLongitude(37.6051);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Fixes in the task's first seconds are skipped: the clock moves on before the GPS gives one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // A sticky battery-changed broadcast at level 80 of scale 100 is sent, so any receiver
        // registered for it gets this state at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        // The shadow hands the location to the location manager's listeners; idle() then runs what
        // they posted.
        shadowOf(gps).simulateLocation(fix);
        idle();
        // The visit's place is stored from the simulated location, not from the deleted outlet
        // point.
        assertEquals("55.7442|37.6051", value("SELECT Latitude || '|' || Longitude AS V FROM CRMJobScheduleCompleteLocation WHERE CRMJobScheduleId = 5003"));
        // The message activity is started from the application context, so its intent is taken
        // from the application's shadow.
        Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SaveScheduleMessageActivity.class.getName(), message.getComponent().getClassName());
        Robolectric.buildActivity(SaveScheduleMessageActivity.class, message).setup();
        // Building that activity shows the save-completed message.
        assertEquals(MnGlobals.str("dbr_Schedule_SaveTaskCompleted"), lastMessage());

        // Back in the route, the visit shows as done.
        routes.getFormManager().refresh();
        // After refresh, row 1 of the route list shows the Выполнен status name.
        assertEquals("Выполнен", ((Grid) routes.findViewById(R.id.grid)).dataItem.getDataRow(1).getByName("StatusName"));

        // A write-only sync sends the visit, its place and the answers to the server.
        Synchronization sync = SyncedStart.openSync(start);
        // The mode button opens a list dialog of session modes.
        sync.findViewById(R.id.btnSelectMode).performClick();
        idle();
        // The item index is the enum's ordinal, so this assumes the dialog lists modes in
        // SessionModeEnum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.WOnly.ordinal());
        idle();
        // Confirms the sync question before startAndWait runs the session.
        yes();
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(sync)));
        // (?s) lets the dot span lines, and [^)]* keeps each match inside one row's tuple. The row
        // for 5003 must hold 1001 and 2002, then 'Completed', then 15 and 1200.5.
        assertTrue(received("CRMJobSchedule").matches("(?s).*\\(5003, 1001, 2002, [^)]*'Completed', [^)]*15, 1200\\.5.*"));
        assertTrue(received("CRMJobScheduleCompleteLocation").contains("55.7442"));
        assertTrue(received("InfoFormRow").contains("'89.9'"));
    }
    /**
     * Sets the link's row key from the grid's data for the given row and returns the link for
     * onClick.
     */
    private static FormElementActionLinkGrid link(MnBaseForm form, String id, Grid grid, int row) {
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) form.getFormManager().getElementByName(id);
        link.setRowKey(grid.dataItem.getRowAsKey(row));
        return link;
    }

    /** Sets a date in the date editor's picker and saves it. */
    private static void pickDate(AlertDialog editor, int year, int month, int day) {
        ((android.widget.DatePicker) editor.findViewById(R.id.editDate_value)).updateDate(year, month, day);
        // DatePicker months count from 0, so (2026, 11, 17) is 17 December 2026, which matches the
        // PlanDate LIKE '2026-12-%' checks.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, which accepts whichever question was shown
     * last.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aVisitAddedToAnotherDayThroughTheClientPickerCanBeDeletedAndSoCanTheWholeRoute() throws Exception {
        RouteList routes = openRoute();
        Grid visits = (Grid) routes.findViewById(R.id.grid);
        ComboBox dates = (ComboBox) routes.findViewById(R.id.date_filter);

        // Refresh reads the route again: a visit changed meanwhile shows its new status.
        SqlHelper.ExecuteNonQuery("UPDATE CRMJobSchedule SET CompleteStatus = 'Canceled' WHERE CRMJobScheduleId = 5003", false);
        // The status was changed by direct SQL, so only the refresh action brings it into the
        // grid.
        routes.getFormManager().getElementByName("actionBar.lnkRefresh").onClick(null);
        idle();
        // Canceled shows as Отменён in row 1.
        assertEquals("Отменён", visits.dataItem.getDataRow(1).getByName("StatusName"));

        // The date list switches the route to the 16th, with its one visit.
        dates.setSelection(1);
        // Date item 1 is the 16th, whose route holds one visit.
        idle();
        assertEquals(1, visits.dataItem.getRowsCount());

        // Adding a visit: the default kind of work is set; without a client the save is refused.
        routes.getFormManager().getElementByName("actionBar.lnkAddVisit").onClick(null);
        Intent addIntent = shadowOf(routes).getNextStartedActivity();
        RouteAddSchedule add = Robolectric.buildActivity(RouteAddSchedule.class, addIntent).setup().get();
        idle();
        // The add form puts the default work kind, CRMJobId 11001, into its context before
        // anything is entered.
        assertEquals("11001", add.getFormManager().getContext().get("CRMJobId").toString());
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        // Saving with no client is refused with a message.
        assertEquals(MnGlobals.str("dbr_Schedule_NeedSelectClient"), lastMessage());

        // The client comes from the picker.
        add.findViewById(R.id.selectFormClients).performClick();
        Intent pickIntent = shadowOf(add).getNextStartedActivity();
        RouteClientSelect pick = Robolectric.buildActivity(RouteClientSelect.class, pickIntent).setup().get();
        idle();
        Grid outlets = (Grid) pick.findViewById(R.id.grid);
        assertEquals("Магазин «Берёзка»", outlets.dataItem.getField("ClientAddressName", 1));
        outlets.dataItem.gotoRow(1);
        // Selecting row 1 finishes the picker.
        link(pick, "dataGrid.lnkSelect", outlets, 1).onClick(null);
        assertEquals(true, pick.isFinishing());
        // Results are handed over by hand with code 1 and no data intent, as built activities get
        // none from Robolectric. The client id still reaches the add form's context.
        shadowOf(add).receiveResult(pickIntent, 1, null);
        idle();
        assertEquals("2001", add.getFormManager().getContext().get("ClientAddressId").toString());

        // Saved on the 16th, the visit shows in the route when the list comes back.
        ((ComboBox) add.findViewById(R.id.planDateSelect)).setSelection(1);
        idle();
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, add.isFinishing());
        shadowOf(routes).receiveResult(addIntent, 1, null);
        idle();
        // The saved visit joins the 16th's route, making two rows.
        assertEquals(2, visits.dataItem.getRowsCount());
        assertEquals("Магазин «Берёзка»", visits.dataItem.getDataRow(1).getByName("ClientAddressName"));
        // PlanDate is matched by its yyyy-MM-dd prefix; the stored CRMJobId is the 11001 default.
        assertEquals("11001", value("SELECT CRMJobId AS V FROM CRMJobSchedule WHERE ClientAddressId = 2001 AND PlanDate LIKE '2026-12-16%'"));

        // The same outlet, chosen from the outlet list, on the same day again is refused.
        add = Robolectric.buildActivity(RouteAddSchedule.class, addIntent).setup().get();
        idle();
        add.getFormManager().getElementByName("actionBar.lnkTradePoints").onClick(null);
        pickIntent = shadowOf(add).getNextStartedActivity();
        TradePointList list = Robolectric.buildActivity(TradePointList.class, pickIntent).setup().get();
        idle();
        // Opened from the add form, the outlet list shows its select link.
        assertEquals(false, list.getFormManager().getElementByName("dataGrid.lnkSelect").isNotVisible());
        outlets = (Grid) list.findViewById(R.id.grid);
        outlets.dataItem.gotoRow(1);
        link(list, "dataGrid.lnkSelect", outlets, 1).onClick(null);
        assertEquals(true, list.isFinishing());
        shadowOf(add).receiveResult(pickIntent, 1, null);
        idle();
        assertEquals("Магазин «Берёзка»", ((EditText) add.findViewById(R.id.clientName)).getText().toString());
        idle();
        ((ComboBox) add.findViewById(R.id.planDateSelect)).setSelection(1);
        idle();
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        // The same outlet on the same day is refused.
        assertEquals(MnGlobals.str("dbr_Schedule_AlreadyAdded"), lastMessage());
        // Only the first visit exists for outlet 2001 on the 16th.
        assertEquals("1", value("SELECT COUNT(*) AS V FROM CRMJobSchedule WHERE ClientAddressId = 2001 AND PlanDate LIKE '2026-12-16%'"));

        // «Новая точка» of the same list adds a new outlet with the visit.
        add.getFormManager().getElementByName("actionBar.lnkTradePoints").onClick(null);
        pickIntent = shadowOf(add).getNextStartedActivity();
        list = Robolectric.buildActivity(TradePointList.class, pickIntent).setup().get();
        idle();
        // The new-address action, followed by the result, fills the client as Новая точка.
        list.getFormManager().getElementByName("actionBar.lnkNewAddress").onClick(null);
        shadowOf(add).receiveResult(pickIntent, 1, null);
        idle();
        assertEquals("Новая точка", ((EditText) add.findViewById(R.id.clientName)).getText().toString());
        ((ComboBox) add.findViewById(R.id.planDateSelect)).setSelection(1);
        idle();
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, add.isFinishing());
        // Joining on the address name finds the visit saved with the new outlet.
        assertEquals("11001", value("SELECT s.CRMJobId AS V FROM CRMJobSchedule s JOIN ClientAddress a ON a.ClientAddressId = s.ClientAddressId WHERE a.ClientAddressName = 'Новая точка' AND s.PlanDate LIKE '2026-12-16%'"));

        // The added visit is deleted from its card after the question.
        RouteDescribe card = openVisit(routes, 1);
        // Row 1 is the Берёзка visit; deleting it takes outlet 2001's count on the 16th to 0.
        card.getFormManager().getElementByName("actionBar.lnkDelete").onClick(null);
        assertEquals(MnGlobals.str("dbr_Schedule_DeleteQuestion"), lastMessage());
        yes();
        assertEquals(true, card.isFinishing());
        assertEquals("0", value("SELECT COUNT(*) AS V FROM CRMJobSchedule WHERE ClientAddressId = 2001 AND PlanDate LIKE '2026-12-16%'"));

        // A completed visit is not deleted.
        card = openVisit(routes, 0);
        card.getFormManager().getElementByName("actionBar.lnkDelete").onClick(null);
        // Row 0 is completed, and deleting it is refused with this message.
        assertEquals(MnGlobals.str("dbr_Schedule_RemoveComletedError"), lastMessage());

        // The daily order report is handed the route's day; both daily reports open from the operations list.
        SyncedStart.operation(routes, "actionBar.lnkRepOrder");
        // The report action puts the route's day in the form context as WorkDate; its first 10
        // characters are checked.
        assertEquals("2026-12-16", Common.CmnUtil.DateToSQLString((java.util.Date) routes.getFormManager().getContext().get("WorkDate")).substring(0, 10));
        // Both reports open a ReportViewer from the route list.
        SyncedStart.started(routes, ReportViewer.class);
        SyncedStart.operation(routes, "actionBar.lnkRepDesp");
        SyncedStart.started(routes, ReportViewer.class);

        // Deleting the route of the 16th leaves one route day.
        SyncedStart.operation(routes, "actionBar.lnkDeleteRoute");
        assertEquals(MnGlobals.str("dbr_Schedule_DeleteRouteQuestion"), lastMessage());
        yes();
        assertEquals("0", value("SELECT COUNT(*) AS V FROM CRMJobSchedule WHERE PlanDate LIKE '2026-12-16%'"));
        // After deletion the date filter holds one day.
        assertEquals(1, dates.getDataItem().getRowsCount());
    }
    /**
     * The h1000dp qualifier again makes the screen 1000dp tall.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theVisitCommentAndThePlanCommentAreSavedAndANewRouteCopiesTheLastDay() throws Exception {
        RouteList routes = openRoute();
        RouteDescribe card = openVisit(routes, 1);

        // The visit's comment, from the card's dialog.
        SyncedStart.operation(card, "actionBar.lnkComment");
        // The comment operation opens a dialog with the same editor field the grid editors use.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_newValue)).setText("Перезвонить после обеда");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Перезвонить после обеда", value("SELECT Comment AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));

        // The plan comment has its own form; an empty one is kept as NULL.
        SyncedStart.operation(card, "actionBar.lnkPlanComment");
        Intent planIntent = shadowOf(card).getNextStartedActivity();
        RouteScheduleComment plan = Robolectric.buildActivity(RouteScheduleComment.class, planIntent).setup().get();
        idle();
        EditText text = (EditText) plan.findViewById(R.id.commentText);
        // The plan comment form starts empty for this visit.
        assertEquals("", text.getText().toString());
        text.setText("Взять каталог");
        plan.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, plan.isFinishing());
        assertEquals("Взять каталог", value("SELECT PlanComment AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));
        // Rebuilding the form from its intent shows the stored text, proving it was saved.
        plan = Robolectric.buildActivity(RouteScheduleComment.class, planIntent).setup().get();
        idle();
        text = (EditText) plan.findViewById(R.id.commentText);
        assertEquals("Взять каталог", text.getText().toString());
        text.setText("");
        plan.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        // Saving empty text stores NULL rather than an empty string, which value() returns as
        // null.
        assertEquals(null, value("SELECT PlanComment AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));

        // A visit not done is canceled for a problem; only a problem that asks for a comment lets one be entered.
        Grid visit = (Grid) card.findViewById(R.id.grid);
        // Status item 2 cancels the visit.
        shadowOf(tap(visit, "DisplayName", 0)).clickOnItem(2);
        AlertDialog problems = tap(visit, "ProblemName", 0);
        // Problem item 1 does not take a comment.
        shadowOf(problems).clickOnItem(1);
        idle();
        // With that problem, tapping the comment opens no editor, so tap() returns the problems
        // dialog again.
        assertEquals(problems, tap(visit, "ProblemComment", 0));
        // Problem item 0 is 11002, which takes a comment.
        shadowOf(tap(visit, "ProblemName", 0)).clickOnItem(0);
        idle();
        type(tap(visit, "ProblemComment", 0), "Управляющий в отпуске");
        card.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        idle();
        assertEquals(true, card.isFinishing());
        // The cancel stores status Canceled and problem 11002 on the visit.
        assertEquals("Canceled|11002", value("SELECT CompleteStatus || '|' || ProblemId AS V FROM CRMJobSchedule WHERE CRMJobScheduleId = 5003"));
        // The comment is kept in CRMJobScheduleProblem, keyed by visit and problem.
        assertEquals("Управляющий в отпуске", value("SELECT ProblemComment AS V FROM CRMJobScheduleProblem WHERE CRMJobScheduleId = 5003 AND ProblemId = 11002"));
        visit = (Grid) openVisit(routes, 1).findViewById(R.id.grid);
        assertEquals("Нет ответственного лица", visit.dataItem.getField("ProblemName"));
        // Reopened, the card still opens a comment editor for the stored problem.
        assertTrue(tap(visit, "ProblemComment", 0).findViewById(R.id.editText_newValue) != null);

        // A new route copies the latest day to the chosen one; a day that has a route is refused.
        SyncedStart.operation(routes, "actionBar.lnkAddRoute");
        Intent addIntent = shadowOf(routes).getNextStartedActivity();
        RouteAdd add = Robolectric.buildActivity(RouteAdd.class, addIntent).setup().get();
        idle();
        Grid route = (Grid) add.findViewById(R.id.grid);
        // 17 December already has a route, so the save is refused.
        pickDate(tap(route, "PlanDate", 0), 2026, 11, 17);
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(MnGlobals.str("dbr_Route_DateTaken"), lastMessage());
        // 18 December is free, so the latest day is copied there.
        pickDate(tap(route, "PlanDate", 0), 2026, 11, 18);
        add.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, add.isFinishing());
        shadowOf(routes).receiveResult(addIntent, 1, null);
        idle();
        // The two copied visits are New on the 18th.
        assertEquals("2", value("SELECT COUNT(*) AS V FROM CRMJobSchedule WHERE PlanDate LIKE '2026-12-18%' AND CompleteStatus = 'New'"));
        // The date list now holds three days.
        assertEquals(3, ((ComboBox) routes.findViewById(R.id.date_filter)).getDataItem().getRowsCount());

        // The route can also be made from the outlet list's form.
        SyncedStart.operation(routes, "actionBar.lnkCreateFromList");
        Intent fromList = shadowOf(routes).getNextStartedActivity();
        // Only the class of the started intent is checked before the form is built.
        assertEquals(CreateRouteFromList.class.getName(), fromList.getComponent().getClassName());
        CreateRouteFromList list = Robolectric.buildActivity(CreateRouteFromList.class, fromList).setup().get();
        idle();
        list.getFormManager().getElementByName("actionBar.lnkAddVisit").onClick(null);
        assertEquals(RouteAddSchedule.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void tasksOfTheVisitsOutletAreCreatedDoneAndDeletedByTheirAuthorAndDoneOnesAreReported() throws Exception {
        RouteDescribe card = openVisit(openRoute(), 1);
        SyncedStart.operation(card, "actionBar.lnkTasks");
        Intent listIntent = shadowOf(card).getNextStartedActivity();
        ScheduleTaskList list = Robolectric.buildActivity(ScheduleTaskList.class, listIntent).setup().get();
        idle();
        Grid tasks = (Grid) list.findViewById(R.id.grid);
        // The visit's outlet starts with two tasks.
        assertEquals(2, tasks.dataItem.getRowsCount());

        // A supervisor's task is not the agent's to delete.
        tasks.dataItem.gotoRow(1);
        // Row 1 is a task by another person, so removal is refused.
        list.getFormManager().getElementByName("dataGrid.lnkRemove").onClick(null);
        assertEquals(MnGlobals.str("dbr_SchedTask_RestrictDeleteByPerson"), lastMessage());

        // A new task needs its text; then it is stored with its author and shows in the list.
        list.getFormManager().getElementByName("actionBar.lnkNewTask").onClick(null);
        Intent newIntent = shadowOf(list).getNextStartedActivity();
        ScheduleTask task = Robolectric.buildActivity(ScheduleTask.class, newIntent).setup().get();
        idle();
        task.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        // A task with no text is refused.
        assertEquals(MnGlobals.str("dbr_SchedTask_EmptyTaskTextError"), lastMessage());
        type(tap((Grid) task.findViewById(R.id.grid), "TaskText", 0), "Выставить новинки");
        AlertDialog due = tap((Grid) task.findViewById(R.id.grid), "PlanCompleteDate", 0);
        pickDate(due, 2020, 0, 10);
        // A past due date of 10 January 2020 is refused as soon as it is picked.
        assertEquals(MnGlobals.str("dbr_SchedTask_PlanCompleteDateError"), lastMessage());
        // 10 January 2030 is accepted in the same dialog.
        pickDate(due, 2030, 0, 10);
        task.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, task.isFinishing());
        // The task is stored with author 1001 and outlet 2002, the same ids as in the visit's
        // synced row.
        assertEquals("1001|2002|2030-01-10", value("SELECT CreatePersonId || '|' || ClientAddressId || '|' || substr(PlanCompleteDate, 1, 10) AS V FROM ClientAddressTask WHERE TaskText = 'Выставить новинки'"));
        shadowOf(list).receiveResult(newIntent, 1, null);
        idle();
        // After the result, the list reads three tasks.
        assertEquals(3, tasks.dataItem.getRowsCount());

        // The agent's own task is done with a result.
        tasks.dataItem.gotoRow(0);
        // Row 0 is the agent's own task, 11001.
        link(list, "dataGrid.lnkOpen", tasks, 0).onClick(null);
        task = Robolectric.buildActivity(ScheduleTask.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        type(tap((Grid) task.findViewById(R.id.grid), "CompleteComment", 0), "Ценники заменены");
        task.getFormManager().getElementByName("actionBar.lnkSave").onClick(null);
        assertEquals(true, task.isFinishing());
        // Saving a result sets CompleteDate, which the query requires.
        assertEquals("Ценники заменены", value("SELECT CompleteComment AS V FROM ClientAddressTask WHERE ClientAddressTaskId = 11001 AND CompleteDate IS NOT NULL"));

        // The new task is deleted by its author.
        tasks.dataItem.gotoRow(2);
        // Row 2 is the new task, so its author may delete it after the question.
        list.getFormManager().getElementByName("dataGrid.lnkRemove").onClick(null);
        yes();
        assertEquals("0", value("SELECT COUNT(*) AS V FROM ClientAddressTask WHERE TaskText = 'Выставить новинки'"));
        assertEquals(2, tasks.dataItem.getRowsCount());

        // Done tasks are listed in the report, newest first, with their result.
        SyncedStart.operation(list, "actionBar.lnkReport");
        ScheduleTaskReportList report = Robolectric.buildActivity(ScheduleTaskReportList.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        Grid done = (Grid) report.findViewById(R.id.grid);
        // The report lists two done tasks, with Кафе «Пристань» first.
        assertEquals(2, done.dataItem.getRowsCount());
        assertEquals("Кафе «Пристань»", done.dataItem.getField("ClientAddressName", 0));
        done.dataItem.gotoRow(1);
        link(report, "dataGrid.lnkDescribe", done, 1).onClick(null);
        ScheduleTaskReportDescribe describe = Robolectric.buildActivity(ScheduleTaskReportDescribe.class, shadowOf(report).getNextStartedActivity()).setup().get();
        idle();
        // The describe form of report row 1 shows that task's stored result.
        assertEquals("Место у входа согласовано", ((Grid) describe.findViewById(R.id.grid)).dataItem.getField("CompleteComment"));
    }
}
