/*
 * Checks where each workplace's agent lands after a full sync. Each test serves a fresh copy of
 * the sync data for one agent id and syncs from a first launch. Most tests then launch again
 * through OnStartPasswordCheckActivity and take the intent it starts: they check its target or
 * build StartForm from it. The device-row test stays on the first StartForm and opens the manager
 * equipment menu there. tearDown stops the server and clears the queue database.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElementActionLinkGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import SyncClient.Parameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SyncServer;

/** Each workplace's agent, after its Full sync, starts on its own screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WorkplacesTest {
    /**
     * Set by restartAfterSync or by the test itself; tearDown stops it.
     */
    private SyncServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** Syncs as the agent and confirms the session's end (the server's settings apply), then starts the app again from its launcher. */
    private Intent restartAfterSync(String agent) throws Exception {
        // Cleared before each sync so no queued commands from another test remain.
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), agent);
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        SyncedStart.idle();
        // setup() runs the launcher through create, start and resume; the activity it starts is
        // the one the agent lands on.
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void technicianStartsOnTheExecutorButtons() throws Exception {
        Intent next = restartAfterSync(SyncedStart.TECHNICIAN);
        // StartForm is built from the launcher's intent, so it gets whatever that intent carries.
        StartForm start = Robolectric.buildActivity(StartForm.class, next).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_equip_orders_list).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.btn_route_list).getVisibility());
        // The server's queue settings let the send queue run by itself on this (not Wi-Fi) network.
        Parameters pars = new Parameters();
        // A fresh Parameters reads the global settings that the sync stored.
        pars.InitGlobalData();
        assertTrue(pars.IsOnlineQueueEnabled);
        assertFalse(pars.OnlineSyncWifiOnly);
    }

    @Test
    public void managerOnTheOldOrderFormsCreatesOrdersOnTheTabOrderForm() throws Exception {
        StartForm start = Robolectric.buildActivity(StartForm.class, restartAfterSync("1007")).setup().get();
        start.findViewById(R.id.btn_tradepointlist).performClick();
        TradePointList outlets = SyncedStart.started(start, TradePointList.class);
        FormElementActionLinkGrid create = (FormElementActionLinkGrid) outlets.getFormManager().getElementByName("dataGrid.lnkOrderCreate");
        // Row 0's key is set by hand, as a tap on that row would set it, then the link fires with
        // no view.
        create.setRowKey(((Grid) outlets.findViewById(R.id.grid)).dataItem.getRowAsKey(0));
        create.onClick(null);
        // The create link must open PPCOrder.
        assertEquals(PPCOrder.class.getName(), shadowOf(outlets).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routeMapManagerHasHisOwnDeviceRow() throws Exception {
        // Syncs from the first launch and opens the menu on that same StartForm, without launching
        // again.
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), "1005");
        StartForm start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
        shadowOf(start).clickMenuItem(R.id.menu_managerEquipment);
        DataItem device = ((Grid) SyncedStart.started(start, ManagerEquipment.class).findViewById(R.id.grid)).dataItem;
        // Exactly one device row, belonging to agent 1005.
        assertEquals(1, device.getRowsCount());
        assertEquals("1005", device.getField("PersonId", 0).toString());
    }

    @Test
    public void auditAgentStartsOnTheAuditRoute() throws Exception {
        assertEquals(RouteListAudit.class.getName(), restartAfterSync(SyncedStart.AUDIT).getComponent().getClassName());
    }
}
