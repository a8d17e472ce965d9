package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.EquipOrdersTest.back;
import static com.velbetra.agent.forms.EquipOrdersTest.click;
import static com.velbetra.agent.forms.EquipOrdersTest.rowLink;
import static com.velbetra.agent.forms.EquipOrdersTest.rows;
import static com.velbetra.agent.forms.EquipOrdersTest.scalar;
import static com.velbetra.agent.forms.EquipOrdersTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SyncServer;

/** The technician answers an outlet's claim, from the executor's outlet list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ClaimsTest {
    private SyncServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @Test
    public void claimIsAnsweredAndTheNextOneOpens() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData(), SyncedStart.TECHNICIAN);
        SyncedStart.fullSync(SyncedStart.openSync(SyncedStart.launch()));
        OnStartPasswordCheckActivity launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        StartForm start = Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.btn_trade_point_list_rep).performClick();
        TradePointListREP outlets = started(start, TradePointListREP.class);

        rowLink(outlets, "dataGrid.lnkClaim", 1);
        ComplainDescribe claim = started(outlets, ComplainDescribe.class);
        assertEquals("Витрина не охлаждает, продукция портится", rows(claim).getField("TaskText"));
        assertEquals("CL-18001", claim.getIntent().getStringExtra("PointId"));

        rows(claim).setField("ResponseText", "Заменён термостат");
        rows(claim).setField("IsComplete", 1);
        click(claim, "actionBar.lnkSave");
        back(outlets, claim);
        assertEquals("Заменён термостат/1", scalar("SELECT ResponseText || '/' || IsComplete FROM ClientAddressTask WHERE PointId = 'CL-18001'"));

        rowLink(outlets, "dataGrid.lnkClaim", 1);
        assertEquals("CL-18002", rows(started(outlets, ComplainDescribe.class)).getField("PointId"));
    }
}
