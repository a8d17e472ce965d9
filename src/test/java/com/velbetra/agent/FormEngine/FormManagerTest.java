/*
 * Runs FormManager end to end in Robolectric. setUp fills the FormDatabase schema with element
 * rows for three forms, the stored methods they call and a small region and outlet data set, then
 * loads storage. Each test opens one form activity and lets the main looper run its posted work.
 * It then acts on the bound views with clicks, taps, popup choices or key events, and reads the
 * rows a data item shows. The regions are North (1) and South (2); North holds Kiosk (sales 70)
 * and Bakery (sales 30), and South holds Market (sales 50).
 */
package com.velbetra.agent.FormEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velbetra.agent.Controls.GridControls.Common.InlineEditText;
import com.velbetra.agent.Controls.GridControls.Editors.GridFieldExFactory;
import com.velbetra.agent.Controls.GridControls.Grid.LabelCell;

import com.velbetra.agent.DataItem.DataItem;

import SyncClient.Common.SqlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** A form built from FormElementSettings.List rows binds its elements and runs their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class FormManagerTest {

    private static final String FORM = "RegionOutletsForm";

    @Before
    public void setUp() throws Exception {
        FormDatabase.create(RuntimeEnvironment.getApplication());
        // Element rows are selected by #FormId# and ordered by LineOrder; the FormId values below
        // are the activity class names.
        FormDatabase.method("FormElementSettings.List",
                "select ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,"
                        + " DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder"
                        + " from FormElement where FormId = #FormId# order by LineOrder");
        FormDatabase.method("Region.List", "select RegionId, Name from Region order by RegionId");
        // Outlets of one region, filtered by the RegionId that the combo selection puts into the
        // form context.
        FormDatabase.method("Outlet.List",
                "select Name, OutletId, Sales from Outlet where RegionId = #RegionId# order by OutletId");
        // The arguments after the name are editor type, edit mode, key flag, hidden flag, view
        // order and action. Both id columns are hidden keys, and only Name and Sales allow
        // sorting.
        FormDatabase.column("Region.List", "RegionId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Region.List", "Name", null, 1, 0, 0, 1, null);
        FormDatabase.column("Outlet.List", "OutletId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Outlet.List", "Name", null, 1, 0, 0, 1, "AllowSort");
        FormDatabase.column("Outlet.List", "Sales", null, 0, 0, 0, 2, "AllowSort");

        // The combo's rule carries the chosen RegionId and lists the link as its dependent. The
        // grid names the combo as the element it depends on.
        FormDatabase.element(FORM, "regionCombo", "ComboBox", "Region.List", null, "RegionId=RegionId", "toolbar.lnkSouth", 1);
        FormDatabase.element(FORM, "outletGrid", "Grid", "Outlet.List", null, null, "regionCombo", 2);
        // Clicking this link is expected to put RegionId 2 into the context, which selects South.
        FormDatabase.element(FORM, "toolbar.lnkSouth", "ActionLink", null, "South", "RegionId=$2", null, 3);
        // ifnull turns a missing NameFilter into an empty pattern, so with no filter every outlet
        // matches. With 'a', Bakery and Market match and Kiosk does not.
        FormDatabase.method("Outlet.Find", "select OutletId, Name, Sales from Outlet"
                + " where Name like '%' || ifnull(#NameFilter#, '') || '%' order by OutletId");
        FormDatabase.column("Outlet.Find", "OutletId", null, 1, 1, 1, 0, null);
        FormDatabase.element("FilteredOutletsForm", "filter.txtName", "TextBox", null, "&NameFilter", null, null, 1);
        FormDatabase.element("FilteredOutletsForm", "btnFilterApply", "Button", null, "Apply", null, null, 2);
        FormDatabase.element("FilteredOutletsForm", "outletGrid", "Grid", "Outlet.Find", null, null, "btnFilterApply", 3);
        FormDatabase.element("ActionBarOutletsForm", "actionbar.cmbRegion", "ComboBox", "Region.List", "Region",
                "RegionId=RegionId", null, 1);
        FormDatabase.element("ActionBarOutletsForm", "outletGrid", "Grid", "Outlet.List", null, null, "actionbar.cmbRegion", 2);

        FormDatabase.insert("Region", "RegionId, Name", 1, "North");
        FormDatabase.insert("Region", "RegionId, Name", 2, "South");
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 10, 1, "Kiosk", 70);
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 11, 1, "Bakery", 30);
        FormDatabase.insert("Outlet", "OutletId, RegionId, Name, Sales", 20, 2, "Market", 50);
        FormDatabase.load();
    }

    /** Names in the order the rows are shown. */
    @After
    public void tearDown() throws Exception {
        // Closes the database connection opened during setUp.
        SqlHelper.CloseConnection();
    }

    /**
     * Joins the Name of each visible row with commas, so the shown order can be compared as one
     * string.
     */
    private static String names(DataItem item) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < item.getRowsCount(); i++)
            s.append(i == 0 ? "" : ",").append(item.getVisibleDataRow(i).getByName("Name"));
        return s.toString();
    }

    private RegionOutletsForm open() {
        return open(RegionOutletsForm.class);
    }

    private static <T extends android.app.Activity> T open(Class<T> formClass) {
        // setup drives the activity through creation to resume, and visible shows its window so
        // views lay out; idle then runs work posted meanwhile.
        T form = Robolectric.buildActivity(formClass).setup().visible().get();
        idle();
        return form;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so refreshes posted by handlers finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown cell of the grid for a column and row (-1: the header). */
    private static LabelCell cell(View view, String column, int row) {
        // A depth-first walk of the view tree; the first LabelCell whose mapping name and row
        // index both match is returned, or null if there is none.
        if (view instanceof LabelCell) {
            LabelCell cell = (LabelCell) view;
            return column.equals(cell.getMappingName()) && cell.getRowIndex() == row ? cell : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LabelCell found = cell(((ViewGroup) view).getChildAt(i), column, row);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 20 ms apart, form a tap; idle afterwards lets the
        // resulting handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
    }

    @Test
    public void elementsBindToTheFormFieldsAndFillFromTheirMethods() {
        RegionOutletsForm form = open();

        // The combo starts on its first row, North, so the grid shows North's outlets in id order;
        // the toolbar gets one child, for the link.
        assertEquals("North,South", names(form.regionCombo.getDataItem()));
        assertEquals(0, form.regionCombo.getSelectedIndex());
        assertEquals("Kiosk,Bakery", names(form.outletGrid.getDataItem()));
        assertEquals(1, form.toolbar.getChildCount());
    }

    @Test
    public void aComboSelectionIsHandedToTheDependentGrid() {
        RegionOutletsForm form = open();
        // Choosing South puts RegionId 2 into the form context, and the dependent grid reloads to
        // Market.
        form.regionCombo.setSelection(1);
        idle();
        assertEquals(2, form.formContext.get("RegionId"));
        assertEquals("Market", names(form.outletGrid.getDataItem()));
    }

    @Test
    public void aLinkRuleSetsTheContextAndRefreshesTheElementsThatDependOnIt() {
        RegionOutletsForm form = open();
        // The link sits inside the toolbar's first child.
        View link = ((ViewGroup) form.toolbar.getChildAt(0)).getChildAt(0);
        link.performClick();
        idle();
        assertEquals(1, form.regionCombo.getSelectedIndex());
        assertEquals("Market", names(form.outletGrid.getDataItem()));
    }

    @Test
    public void aHeaderTapSortsTheGridByThatColumnAndASecondTapReversesIt() {
        RegionOutletsForm form = open();
        // Name is the first column of the method's rows.
        tap(cell(form.outletGrid, "Name", -1));
        // The first tap sorts Name ascending (Bakery, Kiosk) and the second reverses it. A tap on
        // Sales then sorts ascending by sales, and 30 before 70 gives Bakery, Kiosk again.
        assertEquals("Bakery,Kiosk", names(form.outletGrid.getDataItem()));
        tap(cell(form.outletGrid, "Name", -1));
        assertEquals("Kiosk,Bakery", names(form.outletGrid.getDataItem()));
        tap(cell(form.outletGrid, "Sales", -1));
        assertEquals("Bakery,Kiosk", names(form.outletGrid.getDataItem()));
    }

    @Test
    public void anInlineCellEditIsAppliedToTheRowOnEnterOrWhenAnotherCellIsChosen() {
        RegionOutletsForm form = open();
        // Only Sales cells get the inline integer editor; every other column reports no editor
        // type.
        form.outletGrid.setOnGridGetCellEditorTypeListener(cell -> "Sales".equals(cell.getMappingName())
                ? GridFieldExFactory.EDITOR_TYPE_InlineIntEdit : GridFieldExFactory.EDITOR_TYPE_Unknown);
        DataItem outlets = form.outletGrid.getDataItem();

        tap(cell(form.outletGrid, "Sales", 0));
        InlineEditText editor = cell(form.outletGrid, "Sales", 0).getEditView();
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("70", editor.getText().toString());
        editor.setText("75");
        // Enter writes 75 into the first row's data and hides the editor again.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("75", String.valueOf(outlets.getField("Sales", 0)));
        assertEquals(View.GONE, cell(form.outletGrid, "Sales", 0).getEditView().getVisibility());

        tap(cell(form.outletGrid, "Sales", 1));
        cell(form.outletGrid, "Sales", 1).getEditView().setText("35");
        // Tapping another cell, here row 0's Name, commits the open edit of row 1 without Enter;
        // row 0 keeps its earlier value.
        tap(cell(form.outletGrid, "Name", 0));
        assertEquals("35", String.valueOf(outlets.getField("Sales", 1)));
        assertEquals("75", String.valueOf(outlets.getField("Sales", 0)));
    }

    @Test
    public void anActionBarComboPicksTheRowForTheDependentGrid() {
        ActionBarOutletsForm form = open(ActionBarOutletsForm.class);
        assertEquals("Kiosk,Bakery", names(form.outletGrid.getDataItem()));

        // The action bar combo opens its rows in a popup window, taken as the latest one
        // Robolectric recorded.
        form.formManager.getElementByName("actionbar.cmbRegion").getView().performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = findList(popup.getContentView());
        assertEquals(2, rows.getAdapter().getCount());
        // Item 1 is South, so the grid reloads to Market.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle();
        assertEquals("Market", names(form.outletGrid.getDataItem()));
    }

    /**
     * The same depth-first walk as cell, returning the first ListView in the popup's content.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theCaptionFilterIsAppliedToTheGridAndTheDrawerCloses() {
        FilteredOutletsForm form = open(FilteredOutletsForm.class);
        // There is no filter text yet, so all three outlets are listed, and the caption shows one
        // filter.
        assertEquals("Kiosk,Bakery,Market", names(form.outletGrid.getDataItem()));
        assertEquals(1, form.formCaption.getVisibleFiltersCount());

        form.formCaption.showFilterPanel();
        idle();
        assertTrue(form.formCaption.isFilterPanelOpened());
        ((EditText) form.formManager.getElementByName("filter.txtName").getView()).setText("a");
        // The typed "a" reaches the grid's #NameFilter#, keeping Bakery and Market; the apply also
        // closes the drawer.
        form.formManager.getElementByName("btnFilterApply").getView().performClick();
        idle();
        assertEquals("Bakery,Market", names(form.outletGrid.getDataItem()));
        assertFalse(form.formCaption.isFilterPanelOpened());
    }
}
