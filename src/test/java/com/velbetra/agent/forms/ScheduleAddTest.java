/*
 * Drives the manager's map route through adding visits from another day's route. It opens the
 * route from the start screen, switches the date combo to its second date, and then opens the add
 * form twice. In the first pass it ticks a row, cancels, and confirms the question, and the route
 * keeps its single visit. In the second pass it ticks the same row and adds it, after which the
 * route lists both clients in grid order.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.AuditWorkplaceTest.back;
import static com.velbetra.agent.forms.AuditWorkplaceTest.names;
import static com.velbetra.agent.forms.AuditWorkplaceTest.next;
import static com.velbetra.agent.forms.AuditWorkplaceTest.tapField;
import static com.velbetra.agent.forms.RouteMapScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The manager's map route copies visits from another day's route (ScheduleAdd). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ScheduleAddTest {
    /**
     * JUnit runs this after every test, pass or fail, so the synced start is stopped even when an
     * assertion throws midway.
     */
    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    @Test
    public void visitsOfAnotherDayAreAddedAndACancelWithTickedVisitsAddsNone() throws Exception {
        StartForm start = SyncedStart.syncedStart(SyncedStart.copyOfSyncData());
        // Pars is changed before the route button is pressed, because next below expects the click
        // to start RouteListMap.
        SqlHelper.ExecuteNonQuery("UPDATE Pars SET UseOldRouteForms = 0", false);
        start.findViewById(R.id.btn_route_list).performClick();
        RouteListMap route = next(start, RouteListMap.class);
        // Index 1 picks the combo's second date, and idle lets the grid reload before its names
        // are read. On that day only the cafe is listed.
        route.dateComboBox.setSelectedIndex(1);
        idle();
        assertEquals("Кафе «Пристань»", names(route.linesGrid.getDataItem(), "ClientAddressName"));

        // Ticked visits are dropped only after the question is answered.
        SyncedStart.operation(route, "actionBar.lnkAddFromRoute");
        // The add form lists visits of the other route that are not yet in this one, here only the
        // shop.
        ScheduleAdd add = next(route, ScheduleAdd.class);
        assertEquals("Магазин «Берёзка»", names(add.linesGrid.getDataItem(), "ClientAddressName"));
        // Ticking row 0 is what makes the cancel ask a question instead of closing at once.
        tapField(add.linesGrid, 0, R.id.fldIsSelected);
        add.getFormManager().getElementByName("actionBar.lnkCancel").onClick(null);
        idle();
        assertEquals(MnGlobals.str("dbr_cancelAddingVisits"), SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        // The positive answer drops the ticked visit, so back returns to a route that still holds
        // 1 row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        back(add, route);
        assertEquals(1, route.linesGrid.getDataItem().getRowsCount());

        // A fresh ScheduleAdd is opened, so the earlier tick is gone and row 0 has to be ticked
        // again.
        SyncedStart.operation(route, "actionBar.lnkAddFromRoute");
        add = next(route, ScheduleAdd.class);
        tapField(add.linesGrid, 0, R.id.fldIsSelected);
        add.getFormManager().getElementByName("actionBar.lnkAdd").onClick(null);
        back(add, route);
        // names joins the grid's rows with commas in grid order: the existing cafe first, then the
        // added shop.
        assertEquals("Кафе «Пристань»,Магазин «Берёзка»", names(route.linesGrid.getDataItem(), "ClientAddressName"));
    }
}
