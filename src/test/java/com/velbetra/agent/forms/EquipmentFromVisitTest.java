/*
 * Opens the first route's card from the route list, after a synced start with no role argument,
 * and runs the card's equipment operation. The test then checks the outlet equipment form that
 * opens: its row count, its first ware and the first line of its comment label.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.EquipOrdersTest.click;
import static com.velbetra.agent.forms.EquipOrdersTest.rowLink;
import static com.velbetra.agent.forms.EquipOrdersTest.rows;
import static com.velbetra.agent.forms.EquipOrdersTest.started;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The manager's visit card opens the outlet's equipment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EquipmentFromVisitTest {
    @After
    public void tearDown() throws Exception {
        SyncedStart.stopSynced();
    }

    @Test
    public void visitCardListsTheOutletsEquipment() throws Exception {
        StartForm start = SyncedStart.syncedStart(SyncedStart.copyOfSyncData());

        start.findViewById(R.id.btn_route_list).performClick();
        RouteList routes = started(start, RouteList.class);
        rowLink(routes, "dataGrid.lnkDescribe", 0);
        RouteDescribe card = started(routes, RouteDescribe.class);
        SyncedStart.operation(card, "actionBar.lnkEquipment");
        EquipmentListFA equipment = started(card, EquipmentListFA.class);
        assertEquals(4, rows(equipment).getRowsCount());
        assertEquals("Холодильная витрина", rows(equipment).getField("WareName", 0));
        String label = ((android.widget.TextView) equipment.findViewById(R.id.comment)).getText().toString();
        // The label's lines are separated by CR LF, so the split keeps only the outlet-code line.
        assertEquals("Код точки: 2001", label.split("\r\n")[0]);
    }
}
