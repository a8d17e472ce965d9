package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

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
    private SyncServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** Syncs as the agent, then starts the app again from its launcher. */
    private Intent restartAfterSync(String agent) throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), agent);
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void technicianStartsOnTheExecutorButtons() throws Exception {
        Intent next = restartAfterSync(SyncedStart.TECHNICIAN);
        StartForm start = Robolectric.buildActivity(StartForm.class, next).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_equip_orders_list).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.btn_route_list).getVisibility());
    }

    @Test
    public void auditAgentStartsOnTheAuditRoute() throws Exception {
        assertEquals(RouteListAudit.class.getName(), restartAfterSync(SyncedStart.AUDIT).getComponent().getClassName());
    }
}
