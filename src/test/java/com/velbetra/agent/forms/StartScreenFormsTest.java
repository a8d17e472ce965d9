package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.Common.SqlHelper;

import com.velbetra.agent.Controls.GridControls.Common.IMnGrid;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.SyncServer;

/** After a Full sync from the shipped data folder, the start screen's buttons open forms that show rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartScreenFormsTest {
    private SyncServer server;
    private OnStartPasswordCheckActivity launcher;
    private StartForm start;

    @Before
    public void setUp() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
        server = SyncedStart.serve(SyncedStart.copyOfSyncData());

        // From the app's start: the launcher, the start screen, and a Full sync on the sync screen.
        start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** Presses a start screen button and builds the form it starts. */
    private <T extends Activity> T open(StartForm from, int button, Class<T> form) {
        View b = from.findViewById(button);
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(form, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int rows(Activity form) {
        return ((IMnGrid) form.findViewById(R.id.grid)).getRowsCount();
    }

    @Test
    public void startScreenButtonsOpenFormsWithRows() throws Exception {
        assertEquals(3, rows(open(start, R.id.btn_tradepointlist, TradePointList.class)));
        assertEquals(1, rows(open(start, R.id.btn_messages, MessageList.class)));
        assertEquals(9, rows(open(start, R.id.btn_reports, ReportList.class)));
        // The ware list fills its list when it opens.
        assertEquals(3, rows(open(start, R.id.btn_ware, WareList.class)));

        // The order list draws its rows with the order row layout.
        FullOrderListNew orders = open(start, R.id.btn_orderlist, FullOrderListNew.class);
        CustomGrid orderGrid = (CustomGrid) orders.findViewById(R.id.grid);
        assertEquals(2, orderGrid.getRowsCount());
        View row = orderGrid.getAdapter().getView(0, null, orderGrid);
        assertEquals("1001-00018", ((TextView) row.findViewById(R.id.fldOrderNumber)).getText().toString());

        // The send queue lists what waits in queue.db.
        PersistentQueue queue = new PersistentQueue();
        for (String id : new String[]{"p1", "p2"}) {
            OnSyncCommand command = new OnSyncCommand("UploadPhoto");
            command.setKey(id);
            queue.placeSyncCommand(command);
        }
        PersistentQueueForm queueForm = open(start, R.id.btn_onsyncqueue, PersistentQueueForm.class);
        assertEquals(2, rows(queueForm));
        // The server's settings, applied when the sync's end is confirmed, run the queue by itself: no manual start.
        assertEquals(View.INVISIBLE, queueForm.findViewById(R.id.btn_queue_manual_start).getVisibility());

        // The executor's start screen shows the executor's set.
        SqlHelper.ExecuteNonQuery("UPDATE Pars SET PPCWorkPlaceId = 2", false);
        StartForm executor = Robolectric.buildActivity(StartForm.class).setup().get();
        assertEquals(2, rows(open(executor, R.id.btn_equip_orders_list, EquipOrderListREP.class)));
        assertEquals(2, rows(open(executor, R.id.btn_trade_point_list_rep, TradePointListREP.class)));
        assertEquals(3, rows(open(executor, R.id.btn_spare_parts, SparePartList.class)));
        assertEquals(1, rows(open(executor, R.id.btn_messages_rep, MessageList.class)));
    }
}
