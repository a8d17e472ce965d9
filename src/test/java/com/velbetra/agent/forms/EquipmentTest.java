/*
 * Tests the outlet equipment form as the technician reaches it. setUp walks from StartForm through
 * the executor outlet list and outlet row 1's order list into EquipmentListFA, and both tests
 * begin on that form. One test makes repair, removal, move and edit orders from list rows, checks
 * what each refuses first, and sends them in a write-only sync whose received files are read back
 * under data. The other ticks, adds, numbers, deletes, matches and scans equipment, checking each
 * step against the grid and the database. Forms are driven by EquipOrdersTest helpers, so each is
 * opened with started before back hands it back.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.EquipOrdersTest.back;
import static com.velbetra.agent.forms.EquipOrdersTest.click;
import static com.velbetra.agent.forms.EquipOrdersTest.idle;
import static com.velbetra.agent.forms.EquipOrdersTest.lastMessage;
import static com.velbetra.agent.forms.EquipOrdersTest.rowLink;
import static com.velbetra.agent.forms.EquipOrdersTest.rows;
import static com.velbetra.agent.forms.EquipOrdersTest.scalar;
import static com.velbetra.agent.forms.EquipOrdersTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.forms.BarCodeScan.CaptureActivity;
import com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest;

import Lib.TreeView.TreeViewList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The equipment at an outlet, as the technician reaches it from an outlet's orders after a Full sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w480dp-h1600dp")
public class EquipmentTest {
    /**
     * Kept so the sync test can read the received files beneath it.
     */
    private java.io.File data;
    /**
     * Kept so the sync screen can be opened from the start form later.
     */
    private StartForm start;
    private EquipOrderList orders;
    private EquipmentListFA equipment;

    @Before
    public void setUp() throws Exception {
        data = SyncedStart.copyOfSyncData();
        SyncedStart.syncedStart(data, SyncedStart.TECHNICIAN);
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        start = Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.btn_trade_point_list_rep).performClick();
        TradePointListREP outlets = started(start, TradePointListREP.class);
        rowLink(outlets, "dataGrid.lnkEquipOrders", 1);
        orders = started(outlets, EquipOrderList.class);
        SyncedStart.operation(orders, "actionBar.lnkEquipment");
        equipment = started(orders, EquipmentListFA.class);
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    private static void answer(int button) {
        // Acts on whichever dialog is newest, so call it right after the dialog to answer appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** An order made from an equipment row's menu, saved. */
    private EquipOrderDescribe order(String link, int row) {
        rowLink(equipment, link, row);
        // Only opens the order form; saving is left to save, so refusals on save can be checked
        // first.
        return started(equipment, EquipOrderDescribe.class);
    }

    private void save(EquipOrderDescribe order) {
        click(order, "actionBar.lnkSave");
        // back targets the equipment list, so save fits only orders opened through order.
        back(equipment, order);
    }

    private static void findWare(EquipmentSelect select, String name) {
        ((android.widget.EditText) select.findViewById(R.id.wareFilter)).setText(name);
        android.widget.Button find = (android.widget.Button) select.findViewById(R.id.btnApplyEquipmentFilter);
        assertEquals("Найти", find.getText().toString());
        find.performClick();
        idle();
    }

    /** Taps a cell and types a value into its editor. */
    private void typeInto(int row, String column, String value) {
        // Taps the equipment grid only; the newest dialog is taken to be the editor this tap
        // opened.
        EquipOrdersTest.tap(equipment, row, column);
        android.app.AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) editor.findViewById(R.id.editText_newValue)).setText(value);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void equipmentRowsGetOrdersOfEachType() throws Exception {
        DataItem found = rows(equipment);
        assertEquals(4, found.getRowsCount());
        assertEquals("FA-0153", found.getField("FACode", 0));

        // The order links show once the technician turns to orders.
        com.velbetra.agent.FormEngine.FormElementActionLinkGrid repairLink = (com.velbetra.agent.FormEngine.FormElementActionLinkGrid)
                equipment.getFormManager().getElementByName("dataGrid.lnkRepair");
        repairLink.setRowKey(found.getRowAsKey(0));
        // Visibility is judged for row 0's key, set just above; the lnkOrders operation then shows
        // the order links.
        assertTrue(repairLink.isNotVisible());
        SyncedStart.operation(equipment, "actionBar.lnkOrders");
        org.junit.Assert.assertFalse(repairLink.isNotVisible());

        // The first one has an open repair order already.
        rowLink(equipment, "dataGrid.lnkRepair", 0);
        assertEquals(MnGlobals.str("dbr_EqOrder_EquipOrderAlreadyExist"), lastMessage());
        // The refusal opened no order form.
        assertEquals(null, shadowOf(equipment).getNextStartedActivity());

        // A new repair order needs its problems first.
        EquipOrderDescribe repair = order("dataGrid.lnkRepair", 1);
        assertEquals("FA-0160", rows(repair).getField("FACode"));
        click(repair, "actionBar.lnkSave");
        // Saving a repair order with no problems is refused, and the form stays open so problems
        // can be added.
        assertEquals(MnGlobals.str("dbr_EqOrder_OrderWithoutProblemsError"), lastMessage());
        click(repair, "actionBar.lnkProblems");
        EquipOrderProblem problems = started(repair, EquipOrderProblem.class);
        // Ticks row 2 of the problem list, which is stored as problem 18003 for FA-0160.
        EquipOrdersTest.tap(problems, 2, "IsExists");
        problems.finish();
        save(repair);

        // A removal order from row 2 saves at once, with no extra input.
        save(order("dataGrid.lnkRemove", 2));

        // A move needs another outlet, picked from the executor's outlet list.
        EquipOrderDescribe replace = order("dataGrid.lnkReplace", 3);
        click(replace, "actionBar.lnkSave");
        assertEquals(MnGlobals.str("dbr_EqOrder_NotSelectClientAddressForReplace"), lastMessage());
        EquipOrdersTest.tap(replace, 0, "NewClientAddressName");
        TradePointListREP pick = started(replace, TradePointListREP.class);
        // Row 0 of the picker is the outlet whose name the move order then shows.
        rowLink(pick, "dataGrid.lnkSelect", 0);
        back(replace, pick);
        assertEquals("Кафе «Пристань»", rows(replace).getField("NewClientAddressName"));
        save(replace);

        // An edit order must change something.
        EquipOrderDescribe edit = order("dataGrid.lnkEdit", 0);
        rows(edit).setField("NewSerialNumber", "sn-153");
        click(edit, "actionBar.lnkSave");
        // The first serial number is refused because the form counts it as unchanged; the second
        // passes.
        assertEquals(MnGlobals.str("dbr_EqOrder_EquipmentAttributesNotChanged"), lastMessage());
        rows(edit).setField("NewSerialNumber", "SN-153A");
        save(edit);

        // Each local order becomes type/FACode, plus /NewClientAddressId and /NewSerialNumber when
        // those are set: '/' || NULL is NULL, which IFNULL turns into ''. So 5/FA-0162/2002 is the
        // move order from row 3, with new outlet 2002 and no serial, and 1/FA-0160 has neither.
        assertEquals("1/FA-0160,4/FA-0161,5/FA-0162/2002,6/FA-0153/SN-153A", scalar("SELECT GROUP_CONCAT(CRMEquipOrderType || '/' || FACode"
                + " || IFNULL('/' || NewClientAddressId, '') || IFNULL('/' || NewSerialNumber, '')) FROM CRMEquipOrder WHERE IsLocal = 1"));
        assertEquals("18003", scalar("SELECT EquipProblemId FROM CRMEquipOrderProblem WHERE FACode = 'FA-0160'"));

        // A write-only sync sends the orders, their problems and the equipment found.
        Synchronization sync = SyncedStart.openSync(start);
        sync.findViewById(R.id.btnSelectMode).performClick();
        idle();
        // Selected by the enum ordinal, so the mode list must keep enum order; the dialog that
        // follows is confirmed with OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncClient.SyncSession.SessionModeEnum.WOnly.ordinal());
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(sync)));
        java.io.File received = new java.io.File(data, "received");
        // The sent tables are read from the received folder under data, one .sql file per table
        // name.
        String sent = new String(java.nio.file.Files.readAllBytes(new java.io.File(received, "CRMEquipOrder.sql").toPath()), "UTF-8");
        // The move order's FA-0162 must be among the sent orders, and FA-0087, which the matching
        // list shows as another outlet's equipment, must not.
        assertTrue(sent.contains("'FA-0162'") && !sent.contains("'FA-0087'"));
        assertTrue(new java.io.File(received, "CRMEquipOrderProblem.sql").exists());
        assertTrue(new java.io.File(received, "WorkReportEquip.sql").exists());
    }

    @Test
    public void equipmentIsPickedMatchedScannedAndDeleted() throws Exception {
        // The check mark of a piece is kept.
        EquipOrdersTest.tap(equipment, 0, "EquipAudit");
        assertEquals("1", scalar("SELECT EquipAudit FROM CRMEquipAudit WHERE FACode = 'FA-0153'"));

        // A registered piece is not deleted.
        rowLink(equipment, "dataGrid.lnkDelete", 0);
        // Row 0 is registered equipment, so its delete is refused.
        assertEquals(MnGlobals.str("dbr_Equip_CantDeleteEquipment"), lastMessage());

        // A type picked in the tree narrows the list; the ware picked is added at the outlet.
        click(equipment, "actionBar.addEquip");
        EquipmentSelect select = started(equipment, EquipmentSelect.class);
        TreeViewList tree = (TreeViewList) select.findViewById(R.id.equipTypesTree);
        assertEquals(2, tree.getAdapter().getCount());
        assertEquals(2, rows(select).getRowsCount());
        tree.performItemClick(tree.getChildAt(0), 0, tree.getAdapter().getItemId(0));
        idle();
        // Clicking tree item 0 expands it, so position 2 now exists, and its radio button picks
        // that type and narrows the wares to one.
        ViewGroup cabinets = (ViewGroup) tree.getAdapter().getView(2, null, tree);
        ((RadioButton) cabinets.findViewById(R.id.list_item_selection_button)).performClick();
        idle();
        assertEquals(1, rows(select).getRowsCount());
        assertEquals("Холодильный шкаф", rows(select).getField("WareName", 0));
        // Without the type, the name finds the wares of every type.
        ((android.widget.CheckBox) select.findViewById(R.id.chkByGroup)).setChecked(false);
        findWare(select, "Кофе");
        assertEquals("Кофемашина", rows(select).getField("WareName", 0));
        findWare(select, "шкаф");
        assertEquals(1, rows(select).getRowsCount());
        rowLink(select, "dataGrid.lnkSelect", 0);
        back(equipment, select);
        DataItem found = rows(equipment);
        assertEquals(5, found.getRowsCount());
        // The added ware shows as row 4, after the four existing rows.
        assertEquals("Холодильный шкаф", found.getField("WareName", 4));

        // Its inventory number is typed in; one that the outlet has already is refused.
        typeInto(4, "FACode", "FA-0153");
        // FA-0153 is already row 0's number at this outlet, so it is refused, and the next value
        // is typed into the same row.
        assertEquals(MnGlobals.str("dbr_Equip_FACodeExists"), lastMessage());
        typeInto(4, "FACode", "FA-0170");
        // The accepted number is stored in WorkReportEquip against the ware's id, 18001.
        assertEquals("FA-0170", scalar("SELECT FACode FROM WorkReportEquip WHERE WareId = 18001"));

        // Added by the technician, it is deleted after the question.
        rowLink(equipment, "dataGrid.lnkDelete", 4);
        assertEquals(MnGlobals.str("dbr_Equip_DeleteEquipQuestion"), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows(equipment).getRowsCount());

        // Equipment registered at another outlet is matched to this one.
        SyncedStart.operation(equipment, "actionBar.lnkMatch");
        EquipmentMatching matching = started(equipment, EquipmentMatching.class);
        assertEquals("FA-0087", rows(matching).getField("FACode", 0));
        rowLink(matching, "dataGrid.lnkSelect", 0);
        assertEquals(MnGlobals.str("dbr_EqMatch_SetMatchQuestion"), lastMessage());
        // OK on the match question applies the match; back then returns to the equipment list,
        // where FA-0087 appears as row 4.
        answer(DialogInterface.BUTTON_POSITIVE);
        back(equipment, matching);
        assertEquals("FA-0087", rows(equipment).getField("FACode", 4));
        SyncedStart.operation(equipment, "actionBar.lnkMatch");
        matching = started(equipment, EquipmentMatching.class);
        rowLink(matching, "dataGrid.lnkSelect", 0);
        // The same piece offered again is refused as already matched, and the form is finished
        // without a result.
        assertEquals(MnGlobals.str("dbr_EqMatch_EquipmentAlreadyMatched"), lastMessage());
        matching.finish();

        // A code found at the outlet is confirmed; an unknown one becomes a found-equipment order.
        SyncedStart.operation(equipment, "actionBar.lnkScan");
        CaptureActivity scanner = started(equipment, CaptureActivity.class);
        // After each scan in this test, child 0 of the result buttons acts on the scanned code.
        CaptureActivityTest.scan(scanner, "BC-160");
        ((ViewGroup) scanner.findViewById(R.id.result_button_view)).getChildAt(0).performClick();
        idle();
        assertEquals(MnGlobals.str("dbr_Equip_BarCodeConfirmed"), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        back(equipment, scanner);
        // BC-160 belongs to row 1, whose QuantityReal becomes 1 after confirmation.
        assertEquals(1, rows(equipment).getField("QuantityReal", 1));

        // A code equal to an inventory number without a code is given to that piece.
        SyncedStart.operation(equipment, "actionBar.lnkScan");
        scanner = started(equipment, CaptureActivity.class);
        CaptureActivityTest.scan(scanner, "FA-0161");
        ((ViewGroup) scanner.findViewById(R.id.result_button_view)).getChildAt(0).performClick();
        idle();
        assertEquals(MnGlobals.str("dbr_equip_BarCodeOther"), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        back(equipment, scanner);
        // FA-0161 is row 2's inventory number, which now also serves as its bar code.
        assertEquals("FA-0161", rows(equipment).getField("BarCode", 2));

        SyncedStart.operation(equipment, "actionBar.lnkScanFound");
        scanner = started(equipment, CaptureActivity.class);
        CaptureActivityTest.scan(scanner, "FA-0999");
        ((ViewGroup) scanner.findViewById(R.id.result_button_view)).getChildAt(0).performClick();
        idle();
        assertEquals(MnGlobals.str("dbr_Equip_createEquipOrderFoundEquipQuestion"), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Two dialogs come in turn, the question and then the success notice, each closed with OK;
        // the scanner finishes by itself, so back is not called.
        assertEquals(MnGlobals.str("dbr_EquipOrder_createSuccess"), lastMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
        // The found-equipment order is stored with type 8 at the outlet with ClientAddressId 2001.
        assertEquals("8/2001", scalar("SELECT CRMEquipOrderType || '/' || ClientAddressId FROM CRMEquipOrder WHERE FACode = 'FA-0999'"));

        // An installation order for the outlet opens from the operations list.
        SyncedStart.operation(equipment, "actionBar.lnkNewEquipOrder");
        // The installation order form receives CRMEquipOrderType 2 through its form context rather
        // than through a grid field.
        assertEquals(2, started(equipment, EquipOrderDescribe.class).getFormManager().getContext().get("CRMEquipOrderType"));
    }
}
