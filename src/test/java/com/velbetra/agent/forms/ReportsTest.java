/*
 * Opens the reports reachable from the start screen of a synced copy of data and checks their
 * grids and HTML output. link and viewer both follow the intent that a click starts, build the
 * target activity from it and idle so its data loads. grid reads the data item behind a form's
 * Grid view. The first test walks the report list's rows, the sales period filter and the paging
 * of the balance. The second builds HTML reports from the route list and the order list and
 * follows Print to the printer app.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.velbetra.agent.Controls.DateEditorText;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reports of the start screen's report list, on the data of a Full sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ReportsTest {
    private StartForm start;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh copy of the synced data and stops the synced start screen
        // afterwards.
        start = SyncedStart.syncedStart(SyncedStart.copyOfSyncData());
    }

    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    static DataItem grid(Activity form) {
        // Reads the data item of the Grid view with id grid, which PrintReportsTest also uses.
        return ((Grid) form.findViewById(R.id.grid)).dataItem;
    }

    /** Runs a grid row's quick action and builds the form it opens. */
    static <T extends Activity> T link(MnBaseForm from, String linkId, int row, Class<T> form) {
        FormElementActionLinkGrid link = (FormElementActionLinkGrid) from.getFormManager().getElementByName(linkId);
        // The link acts on whichever row key it holds, so the key must be set before onClick.
        // onClick(null) passes no view.
        link.setRowKey(grid(from).getRowAsKey(row));
        link.onClick(null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the click opened a different activity than the expected class.
        assertEquals(form.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(form, next).setup().get();
        SyncedStart.idle();
        return opened;
    }

    /** Opens the period filter and taps its Apply; the button. */
    private static Button apply(SalesVolumeList sales) {
        // Shows the filter panel, then runs 300 ms of the main looper's posted work before the
        // Apply button is reached and pressed.
        sales.getFormManager().getFilterPanel().showFilterPanel();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Button apply = SyncedStart.reach((Button) sales.getFormManager().getElementByName("btnFilterApply").getView());
        apply.performClick();
        SyncedStart.idle();
        return apply;
    }

    /**
     * Finds the first row whose column equals value through equals, so the type of value must
     * match the stored one. A missing value fails the test and names the value and the column.
     */
    private static int rowOf(DataItem item, String column, Object value) {
        for (int i = 0; i < item.getRowsCount(); i++)
            if (value.equals(item.getDataRow(i).getByName(column))) return i;
        throw new AssertionError(value + " not in " + column);
    }

    @Test
    public void reportListRowsOpenTheirReports() throws Exception {
        start.findViewById(R.id.btn_reports).performClick();
        ReportList list = Robolectric.buildActivity(ReportList.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        DataItem reports = grid(list);
        // The synced data yields nine reports in the list.
        assertEquals(9, reports.getRowsCount());

        // Sales volume: outlets of the synced period, narrowed by the period filter, then one outlet's wares.
        SalesVolumeList sales = link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "SalesVolume"), SalesVolumeList.class);
        assertEquals(2, grid(sales).getRowsCount());
        // The row is looked up by name because the grid's order is not what the test checks.
        int shop = rowOf(grid(sales), "ClientAddressName", "Магазин «Берёзка»");
        assertEquals(114.0, ((Number) grid(sales).getDataRow(shop).getByName("Volume")).doubleValue(), 0.001);
        ((DateEditorText) sales.getFormManager().getElementByName("filter.beginDate").getView()).setValue(new Date(126, 11, 10));
        assertEquals("Применить", apply(sales).getText().toString());
        assertEquals(2, grid(sales).getRowsCount());
        shop = rowOf(grid(sales), "ClientAddressName", "Магазин «Берёзка»");
        assertEquals(30.0, ((Number) grid(sales).getDataRow(shop).getByName("Volume")).doubleValue(), 0.001);
        // A period that ends before it begins is refused and the grid stays; a right one fills it.
        ((DateEditorText) sales.getFormManager().getElementByName("filter.endDate").getView()).setValue(new Date(126, 11, 5));
        apply(sales);
        assertEquals(SyncClient.MnGlobals.str("dbr_SVSalesRP_BeginDateError"), SyncedStart.message(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(30.0, ((Number) grid(sales).getDataRow(rowOf(grid(sales), "ClientAddressName", "Магазин «Берёзка»")).getByName("Volume")).doubleValue(), 0.001);
        ((DateEditorText) sales.getFormManager().getElementByName("filter.endDate").getView()).setValue(new Date(126, 11, 15));
        apply(sales);
        assertEquals(1, grid(sales).getRowsCount());
        SalesVolume volume = link(sales, "dataGrid.lnkDescribe", 0, SalesVolume.class);
        assertEquals(1, grid(volume).getRowsCount());
        assertEquals("Вода питьевая 0,5 л", grid(volume).getDataRow(0).getByName("WareName"));

        // The balance pages through the outlets one at a time.
        GeneralBalance balance = link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "Debts"), GeneralBalance.class);
        TextView position = (TextView) balance.findViewById(R.id.navigateText);
        Button forward = (Button) balance.findViewById(R.id.navigateForward);
        Button backward = (Button) balance.findViewById(R.id.navigateBackward);
        // The balance starts on row 1 of 3 with Back disabled. Two presses of Forward reach row 3,
        // where Forward becomes disabled and Back enabled.
        assertEquals("Строка 1 из 3", position.getText().toString());
        assertFalse(backward.isEnabled());
        forward.performClick();
        forward.performClick();
        assertEquals("Строка 3 из 3", position.getText().toString());
        assertFalse(forward.isEnabled());
        assertTrue(backward.isEnabled());
        // getField without a row index reads the current row, here the third one.
        assertEquals("Магазин «Берёзка»", grid(balance).getField("ClientAddressName"));

        assertEquals(2, grid(link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "SalesDistr"), SalesDistrReport.class)).getRowsCount());
        DataItem cash = grid(link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "CashSumm"), CashSummReport.class));
        assertEquals(1, cash.getRowsCount());
        // The cash report has one row, and its CashSumm is compared with a tolerance of 0.001.
        assertEquals(4830.50, ((Number) cash.getDataRow(0).getByName("CashSumm")).doubleValue(), 0.001);
        assertEquals(1, grid(link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "Advance"), AdvanceList.class)).getRowsCount());
        assertEquals(2, grid(link(list, "dataGrid.lnkOpen", rowOf(reports, "ReportId", "TareDebt"), TareDebt.class)).getRowsCount());
    }
    private static int count(String text, String part) {
        // split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
        // number of matches. For example, "x</td></tr>" splits into "x" and "" and gives 1;
        // without the limit it would give 0.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The report that a form hands to the viewer, built from its template and stored methods. */
    private static ReportViewer viewer(Activity from) {
        // Takes the intent the last action started and fails unless it targets ReportViewer.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ReportViewer.class.getName(), next.getComponent().getClassName());
        ReportViewer viewer = Robolectric.buildActivity(ReportViewer.class, next).setup().get();
        SyncedStart.idle();
        return viewer;
    }

    private static String report(ReportViewer viewer) {
        // The viewer keeps the built report text in its form context under ReportData.
        return (String) viewer.getFormContext().get("ReportData");
    }

    @Test
    public void htmlReportsRepeatTheirBlocksPerRowAndGoToThePrinterApp() throws Exception {
        // The route list's daily reports (their links come with the route list's settings) on the day's two visits.
        start.findViewById(R.id.btn_route_list).performClick();
        RouteList routes = Robolectric.buildActivity(RouteList.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        // onRepOrder and onRepDesp are called directly with a null view, and each one starts the
        // viewer.
        routes.onRepOrder(null);
        String daily = report(viewer(routes));
        // Counting row ends shows that the row block repeats once for each of the day's two
        // visits.
        assertEquals(2, count(daily, "</td></tr>"));
        assertTrue(daily.contains("<td>Магазин «Берёзка»</td><td>ул. Садовая, 12</td><td>Выполнен</td>"));
        assertTrue(daily.contains("Агент: Агент 1001"));
        // The total line appears exactly once, outside the repeated block.
        assertEquals(1, count(daily, "Визитов: 2."));
        routes.onRepDesp(null);
        String desp = report(viewer(routes));
        assertEquals(2, count(desp, "</td></tr>"));
        assertTrue(desp.contains("<td>1001-00017</td><td>Сок яблочный 1 л</td>"));

        // As in a new process: the viewer keeps the Parameters (its temp folder) in a static field.
        java.lang.reflect.Field pars = ReportViewer.class.getDeclaredField("pars");
        pars.setAccessible(true);
        pars.set(null, SyncClient.MnGlobals.getInstance().Pars);
        // The order list's invoice and waybill of the server's order, with its two lines.
        start.findViewById(R.id.btn_orderlist).performClick();
        FullOrderListNew orders = Robolectric.buildActivity(FullOrderListNew.class, shadowOf(start).getNextStartedActivity()).setup().get();
        SyncedStart.idle();
        // The delete link of the grid row is used only to carry the order's row key to the print
        // handlers.
        FormElementActionLinkGrid row = (FormElementActionLinkGrid) orders.getFormManager().getElementByName("dataGrid.lnkDelete");
        DataItem orderRows = orders.getFormManager().getElementByName("dataGrid").getDataItem();
        row.setRowKey(orderRows.getRowAsKey(rowOf(orderRows, "OrderNumber", "1001-00017")));
        // The invoice lists the order's two lines, one row each.
        orders.onPrintInvoice(row);
        ReportViewer invoice = viewer(orders);
        assertEquals(2, count(report(invoice), "</td></tr>"));
        assertTrue(report(invoice).contains("Счёт по заказу № 1001-00017"));
        orders.onPrintNakl(row);
        assertTrue(report(viewer(orders)).contains("Всего наименований: 2"));

        // Printing goes to the printer app; without it the viewer offers to install it.
        com.velbetra.agent.FormEngine.FormElement print = invoice.getFormManager().getElementByName("actionBar.lnkPrint");
        // The print action is triggered on the invoice's viewer with a null view.
        print.onClick(null);
        android.app.AlertDialog offer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // With no printer app installed, Print offers to install it, and accepting opens the app's
        // store page.
        assertEquals(SyncClient.MnGlobals.str("dbr_install_printing"), SyncedStart.message(offer));
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        assertEquals("market://details?id=com.dynamixsoftware.printershare", shadowOf(invoice).getNextStartedActivity().getData().toString());
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = "com.dynamixsoftware.printershare";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        // Once the shadow package manager reports the app as installed, the same action sends the
        // report to that app instead.
        shadowOf(invoice.getPackageManager()).installPackage(app);
        print.onClick(null);
        Intent toPrinter = shadowOf(invoice).getNextStartedActivity();
        assertEquals("com.dynamixsoftware.printershare", toPrinter.getPackage());
        // The file goes through the app's FileProvider, readable by the printing app.
        assertEquals("content", toPrinter.getData().getScheme());
        // The content URI carries a read grant, so the receiving app can open it.
        assertTrue((toPrinter.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        java.io.InputStream sent = invoice.getContentResolver().openInputStream(toPrinter.getData());
        // Reading the URI back through the content resolver gives exactly the ReportData text.
        assertEquals(report(invoice), new String(sent.readAllBytes(), "UTF-8"));
    }
}
