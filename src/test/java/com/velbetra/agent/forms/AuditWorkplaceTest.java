/*
 * Exercises the audit agent's screens after a Full sync against a local sync server: the route
 * list, the visit card with its SKU records, the add-SKU form with its scanner and date dialog,
 * the SKU questionnaire, visits added from another day or from the outlet list, and the route map.
 * Each test starts from openRoute and moves forward with next or started, which build the activity
 * that the previous one started. It returns with back, which hands the closing activity's result
 * to its opener. Rows are reached by touch events sent into the grid's row views, so the grids'
 * own tap handling runs. uploadedBySync runs a Standard sync and reads the SQL that the server
 * wrote for a table, so tests can check what left the device.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.RouteMapScreen.findMapView;
import static com.velbetra.agent.forms.RouteMapScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGridItemView;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velbetra.agent.forms.AuditWorksite.DateEditorDialog;
import com.velbetra.agent.forms.AuditWorksite.ScanBarCodeActivity;
import com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementMultiGrid;
import com.velbetra.agent.forms.outletsmap.ActionWindowForOutlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

/** The quality-audit agent after a Full sync: its route, adding visits, the visit card, SKU records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AuditWorkplaceTest {
    /**
     * Copy of the server's sync data; the server writes received/<table>.sql into it, which
     * uploadedBySync reads.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        data = SyncedStart.copyOfSyncData();
        SyncedStart.syncedStart(data, SyncedStart.AUDIT);
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    /** The launcher, started again, opens the audit route. */
    private static RouteListAudit openRoute() {
        // A new launcher is built each time; its first started intent is the one for the route.
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        RouteListAudit route = Robolectric.buildActivity(RouteListAudit.class, next).setup().visible().get();
        idle();
        return route;
    }

    /** The form that the activity started last, built from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> form) {
        // getNextStartedActivity removes the intent, so each call takes one start; the class check
        // fails the test if the form started some other screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        // setup and visible give the views real sizes and places, which the tap helpers need to
        // aim at rows and fields.
        T opened = Robolectric.buildActivity(form, next).setup().visible().get();
        idle();
        return opened;
    }

    /** Closes a form that returned, and hands its result to the form that opened it. */
    static void back(Activity from, Activity to) {
        // The form must already have finished itself; its result code and intent go to the opener
        // together with its own starting intent as the request.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** A tap in the middle of a grid's row. */
    static void tapRow(CustomGrid grid, int row) {
        CustomGridItemView view = rowView(grid, row);
        // Aims at the middle of the row, e.g. (200, 40) for a row 400 by 80.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap on one view (a field) of a grid's row. */
    static void tapField(CustomGrid grid, int row, int fieldId) {
        CustomGridItemView view = rowView(grid, row);
        // The field is searched in the row's current view, the one the row is showing.
        View field = view.getCurrentView().findViewById(fieldId);
        int[] at = new int[2], rowAt = new int[2];
        field.getLocationInWindow(at);
        view.getLocationInWindow(rowAt);
        // Turns the field's window position into a position inside the row by subtracting the
        // row's own window position, then aims at the field's middle; e.g. a field at x 300 in a
        // row that starts at x 20, 40 wide, is tapped at 300 - 20 + 20 = 300.
        tap(view, at[0] - rowAt[0] + field.getWidth() / 2f, at[1] - rowAt[1] + field.getHeight() / 2f);
    }

    private static void tap(View view, float x, float y) {
        // Down and up share the down time t, and the up comes 20 ms later, so the grid sees a
        // short tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Depth-first search for the row view whose position equals row; returns null when no row view
     * on screen has that position.
     */
    private static CustomGridItemView rowView(View view, int row) {
        if (view instanceof CustomGridItemView && ((CustomGridItemView) view).getPosition() == row)
            return (CustomGridItemView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomGridItemView found = rowView(((ViewGroup) view).getChildAt(i), row);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String names(DataItem item, String column) {
        // Joins the column's values over all rows with commas and no spaces, e.g. two rows give
        // "A,B"; an item without rows gives "".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < item.getRowsCount(); i++)
            b.append(i == 0 ? "" : ",").append(item.getField(column, i));
        return b.toString();
    }

    /** The audit card of the first visit of 17 December, opened by a tap on its route line. */
    private static ScheduleAudit openFirstVisitCard(RouteListAudit route) {
        // Navigation item 1 is the route's second date.
        route.onNavigationItemSelected(1, 1);
        idle();
        tapRow(route.linesGrid, 0);
        ScheduleAudit card = next(route, ScheduleAudit.class);
        ((ViewPager) card.findViewById(R.id.audit_fragments)).setCurrentItem(1);
        idle();
        return card;
    }

    private static CustomGrid grid(MnBaseForm form, String element) {
        return (CustomGrid) form.getFormManager().getElementByName(element).getView();
    }

    /** Taps an element; an action-bar link must show whole on the screen after the bar's next layout. */
    private static void click(MnBaseForm form, String element) {
        // Action-bar links are clicked as views; any other element has its form element's onClick
        // run with no view.
        View view = form.getFormManager().getElementByName(element).getView();
        if (element.startsWith("actionBar.")) {
            // Advances the main looper 100 ms so the bar's pending layout runs before the link's
            // place is checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // The link must be shown, have a width and end inside the display's width; the element
            // name is the failure message.
            assertTrue(element, view.isShown() && view.getWidth() > 0 && at[0] + view.getWidth() <= form.getResources().getDisplayMetrics().widthPixels);
            view.performClick();
        } else {
            form.getFormManager().getElementByName(element).onClick(null);
        }
        idle();
    }

    @Test
    public void theVisitCardShowsTheAuditAndTicksAndDeletesSkuRecordsAndIsSaved() {
        RouteListAudit route = openRoute();
        ScheduleAudit card = openFirstVisitCard(route);
        // The audit item is kept, and later read again after the status change.
        DataItem audit = grid(card, "auditGrid").getDataItem();
        assertEquals("Магазин «Берёзка»", audit.getField("ClientAddressName", 0));
        assertEquals("Аудит качества", audit.getField("CRMJobName", 0));
        CustomGrid sku = grid(card, "skuGrid");
        assertEquals("Вода питьевая 0,5 л", names(sku.getDataItem(), "WareName"));

        // While the list is edited a tap ticks a record; leaving the edit clears the ticks.
        click(card, "actionBar.lnkEditSKUList");
        // While the list is edited the Add link is hidden.
        assertFalse(card.getFormManager().getElementByName("actionBar.lnkAddSKU").getView().isShown());
        tapRow(sku, 0);
        assertEquals("1", String.valueOf(sku.getDataItem().getField("IsSelected", 0)));
        click(card, "actionBar.lnkCancelEditSKU");
        assertEquals("0", String.valueOf(sku.getDataItem().getField("IsSelected", 0)));
        // Leaving the edit also sets the form context's SKUListInEdit back to 0.
        assertEquals(0, card.getFormManager().getContext().get("SKUListInEdit"));

        // A ticked record is deleted once the question is answered.
        click(card, "actionBar.lnkEditSKUList");
        tapRow(sku, 0);
        click(card, "actionBar.lnkDeleteSKU");
        // The confirmation text is compared with the localized string of its key.
        assertEquals(MnGlobals.str("dbr_Audit_RemoveSKUFromVisit"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, sku.getDataItem().getRowsCount());

        // A completed visit wants the outlet's city before the accept logo saves it.
        ((ViewPager) card.findViewById(R.id.audit_fragments)).setCurrentItem(0);
        idle();
        CustomGrid auditGrid = grid(card, "auditGrid");
        tapField(auditGrid, 0, R.id.fldDisplayName);
        // Item 1 of the status list sets the visit's status.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Выполнен", audit.getField("DisplayName", 0));
        SyncedStart.tapHome(card);
        idle();
        // Without the city, the home tap only shows this message and the card stays open.
        assertEquals(MnGlobals.str("dbr_ScheduleAudit_IsEmptyBACityMessage"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(card.isFinishing());
        tapField(auditGrid, 0, R.id.fldBACityName);
        // Item 0 of the city list fills the city, after which the home tap closes the card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        SyncedStart.tapHome(card);
        // The card's result reaches the route, whose line then shows the Completed status.
        back(card, route);
        assertEquals("Completed", route.linesGrid.getDataItem().getField("CompleteStatus", 0));
    }

    /** The SKU form (or the scanner) that a form started, built from its intent and left running. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> form) {
        // Unlike next, returns the controller, so the caller can pause and resume a form around
        // the screen it starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(form, next).setup().visible();
        idle();
        return opened;
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    @Test
    public void anSkuRecordFoundByItsBarCodeIsSavedListedAndEdited() throws Exception {
        ScheduleAudit card = openFirstVisitCard(openRoute());
        click(card, "actionBar.lnkAddSKU");
        ActivityController<ScheduleAuditAddSKU> form = started(card, ScheduleAuditAddSKU.class);
        ScheduleAuditAddSKU add = form.get();
        assertEquals("Добавить", text(add, R.id.lblbtnAddSKU));

        // The ware is found by the bar code that the scanner reads.
        click(add, "btnScanBarcode");
        // The add form is paused while the scanner is in front and resumed after the scanner has
        // finished.
        form.pause();
        ScanBarCodeActivity scanner = started(add, ScanBarCodeActivity.class).get();
        CaptureActivityTest.scan(scanner, "4600000030022");
        ((ViewGroup) scanner.findViewById(R.id.result_button_view)).getChildAt(0).performClick();
        assertTrue(scanner.isFinishing());
        form.resume();
        idle();
        assertEquals("Сок яблочный 1 л", text(add, R.id.tbSKUSelector));

        // The production date is picked in the date dialog.
        click(add, "btnSetProductionDate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.editDate_value)).updateDate(2026, 10, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5.11.2026", text(add, R.id.tbProductionDate).replace("05.", "5."));

        // An expiration date past 2049 is refused and nothing is saved.
        type(add, R.id.tbExpirationDate, "1.1.2050");
        type(add, R.id.tbQuantity, "6");
        add.findViewById(R.id.btnAddSKU).performClick();
        idle();
        assertEquals(MnGlobals.str("dbr_AddSKU_errorIncorrectExpirationDate"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(add.isFinishing());

        type(add, R.id.tbExpirationDate, "5.11.2027");
        add.findViewById(R.id.btnAddSKU).performClick();
        // The save finishes the form, and back hands its result to the card, which then lists the
        // new record.
        back(add, card);
        CustomGrid sku = grid(card, "skuGrid");
        assertEquals("Вода питьевая 0,5 л,Сок яблочный 1 л", names(sku.getDataItem(), "WareName"));
        assertEquals("ООО «Велбетра-Север»", sku.getDataItem().getField("InterCompanyName", 1));

        // A tapped record opens for editing; its quantity is saved over the record.
        tapRow(sku, 1);
        ScheduleAuditAddSKU edit = next(card, ScheduleAuditAddSKU.class);
        assertEquals("Сок яблочный 1 л", text(edit, R.id.tbSKUSelector));
        assertEquals("6", text(edit, R.id.tbQuantity));
        // When editing, the ware selector is disabled; only the other fields can change.
        assertFalse(edit.findViewById(R.id.tbSKUSelector).isEnabled());
        type(edit, R.id.tbQuantity, "8");
        edit.findViewById(R.id.btnAddSKU).performClick();
        back(edit, card);
        assertEquals(2, sku.getDataItem().getRowsCount());
        // The quantity is read through its text and parsed, so 8 and 8.0 both pass.
        assertEquals(8.0, Double.parseDouble(String.valueOf(sku.getDataItem().getField("Quantity", 1))), 1e-9);
        String uploaded = uploadedBySync("CRMJobScheduleWareQA");
        // The upload must contain "3002" and the typed expiration 5.11.2027 in the year-month-day
        // form 2027-11-05.
        assertTrue(uploaded, uploaded.contains("3002") && uploaded.contains("2027-11-05"));
    }

    @Test
    public void aTypedDayPastTheEndOfItsMonthIsRefusedNotShiftedIntoTheNext() throws Exception {
        // The add-SKU form checks its typed production and expiration dates this way.
        assertEquals("11/5/2027", DateEditorDialog.getCorrectDateString("5.11.2027"));
        assertEquals("02/29/2028", DateEditorDialog.getCorrectDateString("29.02.2028"));
        // 31 April and 29 February 2027 do not exist, so they throw instead of rolling into the
        // next month.
        assertThrows(IllegalArgumentException.class, () -> DateEditorDialog.getCorrectDateString("31.04.2027"));
        assertThrows(IllegalArgumentException.class, () -> DateEditorDialog.getCorrectDateString("29.02.2027"));
    }

    /** The questionnaire of the card's first SKU record, opened by its link on the SKU page. */
    private static InfoFormAudit openQuestionnaire(ScheduleAudit card) {
        // A tap on the audit icon field of SKU row 0 starts the questionnaire.
        tapField(grid(card, "skuGrid"), 0, R.id.fldIsAuditIconLayout);
        return next(card, InfoFormAudit.class);
    }

    private static CustomGrid page(InfoFormAudit form, int page) {
        ViewPager pager = (ViewPager) form.findViewById(R.id.viewPager);
        return (CustomGrid) ((FormElementMultiGrid.MultiGridFragmentAdapter) pager.getAdapter()).getGrids().get(page);
    }

    @Test
    public void theQuestionnaireOfAnSkuKeepsItsAnswersAndWantsTheKindOfEachDefect() throws Exception {
        ScheduleAudit card = openFirstVisitCard(openRoute());
        InfoFormAudit form = openQuestionnaire(card);
        // One navigation item per questionnaire page; item 1 moves the pager to page 1.
        assertEquals(2, form.formActionBar.getNavigationItemCount());
        form.onNavigationItemSelected(1, 1);
        idle();
        assertEquals(1, ((ViewPager) form.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Этикетка не читается,Нет даты производства", names(page(form, 1).getDataItem(), "InfoTypeName"));

        // A defect ticked without its kind keeps the questionnaire open.
        CustomGrid questions = page(form, 0);
        assertEquals("Упаковка повреждена,Загрязнение или потёки", names(questions.getDataItem(), "InfoTypeName"));
        // A tap on the value field of question 0 ticks it.
        tapField(questions, 0, R.id.fldInfoValue);
        form.onBackPressed();
        idle();
        assertEquals(MnGlobals.str("dbr_InfoFormAudit_IsEmptySubInfoTypeMessage"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        // Dismissing the message leaves the questionnaire open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(form.isFinishing());

        // With the kind chosen from its list the questionnaire closes; opened again it shows both answers.
        tapField(questions, 0, R.id.fldSubInfoTypeName2);
        // Item 1 of the kind list gives the defect its kind, so leaving is now allowed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        form.onBackPressed();
        back(form, card);
        // The questionnaire opened again reads the saved answers: row 0 ticked with its kind, row
        // 1 left at 0.
        DataItem answers = page(openQuestionnaire(card), 0).getDataItem();
        assertEquals("1", String.valueOf(answers.getField("InfoValue", 0)));
        assertEquals("Значительный", answers.getField("SubInfoTypeName2", 0));
        assertEquals("0", String.valueOf(answers.getField("InfoValue", 1)));
        String uploaded = uploadedBySync("WorkReportInfoQA");
        // The questionnaire's answers must reach the server; the upload must contain "13002".
        assertTrue(uploaded, uploaded.contains("13002"));
    }

    @Test
    public void visitsAddedFromAnotherDaysRouteAndFromTheOutletListJoinTheRoute() throws Exception {
        RouteListAudit route = openRoute();
        assertEquals(1, route.linesGrid.getDataItem().getRowsCount());

        // From the lines of another day: the day's outlets not yet on the route, ticked and added.
        SyncedStart.operation(route, "actionBar.lnkAddFromRoute");
        ScheduleAddAudit fromRoute = next(route, ScheduleAddAudit.class);
        // Item 1 shows the other day's outlets that are not yet on the route.
        fromRoute.onNavigationItemSelected(1, 1);
        idle();
        assertEquals("Кафе «Пристань»", names(fromRoute.linesGrid.getDataItem(), "ClientAddressName"));
        // A tap on the tick field selects the line.
        tapField(fromRoute.linesGrid, 0, R.id.fldIsSelected);
        assertEquals("1", String.valueOf(fromRoute.linesGrid.getDataItem().getField("IsSelected", 0)));
        fromRoute.getFormManager().getElementByName("actionBar.lnkAdd").onClick(null);
        // The job window picks the job for the new visit and returns to the add form.
        chooseJob(next(fromRoute, ActionWindowForOutlet.class), fromRoute);
        back(fromRoute, route);
        // The route gets the added line after its existing one.
        assertEquals("Магазин «Берёзка»,Кафе «Пристань»", names(route.linesGrid.getDataItem(), "ClientAddressName"));
        assertEquals("Повторный аудит", route.linesGrid.getDataItem().getField("CRMJobName", 1));

        // From the outlet list: a tapped outlet is ticked; leaving with a ticked outlet asks first.
        SyncedStart.operation(route, "actionBar.lnkAddFromOutlets");
        TradePointListAudit outlets = next(route, TradePointListAudit.class);
        CustomGrid grid = (CustomGrid) outlets.findViewById(R.id.grid);
        assertEquals("Аптека «Здоровье»", names(grid.getDataItem(), "ClientAddressName"));
        tapRow(grid, 0);
        assertEquals("1", String.valueOf(grid.getDataItem().getField("IsSelected", 0)));
        // With an outlet ticked, Cancel asks before leaving; the negative answer keeps the list
        // open.
        outlets.getFormManager().getElementByName("actionBar.lnkCancel").onClick(null);
        idle();
        assertEquals(MnGlobals.str("dbr_cancelAddingVisits"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(outlets.isFinishing());

        // Adding asks for the job of the new visit.
        outlets.getFormManager().getElementByName("actionBar.lnkAdd").onClick(null);
        chooseJob(next(outlets, ActionWindowForOutlet.class), outlets);
        back(outlets, route);
        // The route now lists all three outlets, the newest last.
        assertEquals("Магазин «Берёзка»,Кафе «Пристань»,Аптека «Здоровье»", names(route.linesGrid.getDataItem(), "ClientAddressName"));
        assertEquals("Повторный аудит", route.linesGrid.getDataItem().getField("CRMJobName", 2));

        // A Standard sync uploads the added visits.
        String uploaded = uploadedBySync("CRMJobSchedule");
        // The upload must contain "2002" and "13001" and must not contain "13003".
        assertTrue(uploaded, uploaded.contains("2002") && uploaded.contains("13001") && !uploaded.contains("13003"));
    }

    /** Picks the second job in the job window and confirms it. */
    private static void chooseJob(ActionWindowForOutlet job, Activity from) {
        ((ComboBox) job.findViewById(R.id.messageComboBox)).setSelection(1);
        idle();
        job.findViewById(R.id.PositiveButton).performClick();
        // The job window has finished; its result goes back to the form that opened it.
        back(job, from);
    }

    /** A Standard sync (the Sync item of the forms' Work menu); the rows of the table that it uploaded. */
    private String uploadedBySync(String table) throws Exception {
        // The sync screen is built directly rather than reached from a menu.
        Synchronization sync = Robolectric.buildActivity(Synchronization.class).setup().get();
        idle();
        sync.findViewById(R.id.btnSelectMode).performClick();
        idle();
        // The mode list is clicked at Standard's enum ordinal, which picks Standard as long as the
        // dialog lists the modes in enum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Standard.ordinal());
        idle();
        // startAndWait gives the dialog shown at the end of the sync; its message must be the
        // completed text.
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(sync)));
        // Returns the whole SQL file the server wrote for that table in this test's data copy.
        return new String(Files.readAllBytes(new File(data, "received/" + table + ".sql").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theAuditRouteShowsItsDatesLinesAndOutletsOnTheMap() {
        RouteListAudit route = openRoute();
        // Two route days in the action bar, the latest first with its one visit.
        assertEquals(2, route.formActionBar.getNavigationItemCount());
        assertEquals("Магазин «Берёзка»", names(route.linesGrid.getDataItem(), "ClientAddressName"));
        assertEquals("Повторный аудит", route.linesGrid.getDataItem().getField("CRMJobName", 0));

        // The second day holds two visits.
        route.onNavigationItemSelected(1, 1);
        idle();
        assertEquals("Магазин «Берёзка»,Кафе «Пристань»", names(route.linesGrid.getDataItem(), "ClientAddressName"));

        // The map page frames the day's two outlets; its outlet filter starts on the route's outlets.
        route.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        idle();
        LatLng target = findMapView(route.viewPager).getMap().getCameraPosition().target;
        assertEquals((55.7512 + 55.7441) / 2, target.latitude, 1e-6);
        assertEquals((37.6184 + 37.6053) / 2, target.longitude, 1e-6);
        // The outlet filter starts on the route's outlets, not on all outlets.
        assertFalse(route._outletController.isAllOutletFilterSelected());
        // Back from the route finishes it.
        route.onBackPressed();
        assertTrue(route.isFinishing());
    }
}
