package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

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
        File data = Files.createTempDirectory("sync-data").toFile();
        Path from = new File("src/main/sync-data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (!p.equals(from)) Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
        }
        server = new SyncServer(0, data);
        server.start();
        File config = new File(Environment.getExternalStorageDirectory(), "VelbetraAgent/Configuration/velbetra.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<configuration><key name=\"ManagerId\" value=\"1001\"/>"
                + "<key name=\"ServerUrl\" value=\"" + server.getUrl() + "\"/></configuration>").getBytes(StandardCharsets.UTF_8));

        // From the app's start: the launcher, the start screen, and a Full sync on the sync screen.
        launcher = Robolectric.buildActivity(OnStartPasswordCheckActivity.class).setup().get();
        start = Robolectric.buildActivity(StartForm.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.btn_syncform).performClick();
        Synchronization sync = Robolectric.buildActivity(Synchronization.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) sync.findViewById(R.id.btnSelectMode)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Full.ordinal());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        sync.findViewById(R.id.btnStartSession).performClick();
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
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
        assertEquals(2, rows(open(start, R.id.btn_tradepointlist, TradePointList.class)));
        assertEquals(1, rows(open(start, R.id.btn_messages, MessageList.class)));
        assertEquals(2, rows(open(start, R.id.btn_reports, ReportList.class)));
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
        // Its settings bind the manual start button to the form's toggle.
        Button manualStart = (Button) queueForm.findViewById(R.id.btn_queue_manual_start);
        assertEquals("Запустить отправку", manualStart.getText().toString());
        manualStart.performClick();
        assertEquals("Остановить отправку", manualStart.getText().toString());
        manualStart.performClick();
        assertEquals("Запустить отправку", manualStart.getText().toString());

        // The executor's start screen shows the executor's set.
        SqlHelper.ExecuteNonQuery("UPDATE Pars SET PPCWorkPlaceId = 2", false);
        StartForm executor = Robolectric.buildActivity(StartForm.class).setup().get();
        assertEquals(2, rows(open(executor, R.id.btn_equip_orders_list, EquipOrderListREP.class)));
        assertEquals(2, rows(open(executor, R.id.btn_trade_point_list_rep, TradePointListREP.class)));
        assertEquals(3, rows(open(executor, R.id.btn_spare_parts, SparePartList.class)));
        assertEquals(1, rows(open(executor, R.id.btn_messages_rep, MessageList.class)));
    }
}
