/*
 * Tests the background service that sends the persistent upload queue to the online server. One
 * test checks that the service is among the services started by the app's own application class.
 * The other test queues two commands and starts the service against a local OnSyncServer. It
 * checks that nothing is sent before the run-password flag is set, then that one command succeeds
 * with a parsed reply and the other fails with the server's error text. The static queue database
 * handle is dropped in both setUp and tearDown, so no handle crosses from one test to the next.
 */
package com.velbetra.agent.forms.OnSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandParser;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.PersistentQueueForm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.OnSyncServer;

@RunWith(RobolectricTestRunner.class)
public class LongTaskServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This field is only assigned by the queue test; tearDown skips stopping it when it is still
     * null.
     */
    private OnSyncServer server;

    /** The queue keeps one static database handle; each test opens its own queue.db. */
    public static void forgetQueueDatabase() throws Exception {
        // The private static maDatabase field is reached by reflection. A non-null handle is
        // closed before the field is set to null, so an open database is not simply abandoned.
        java.lang.reflect.Field db = PersistentQueue.class.getDeclaredField("maDatabase");
        db.setAccessible(true);
        if (db.get(null) != null) ((jsqlite.Database) db.get(null)).close();
        db.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetQueueDatabase();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        forgetQueueDatabase();
    }

    /**
     * Scans every row of UploadQueue for a matching Id instead of filtering in SQL. It returns
     * null when no row has that id.
     */
    private String statusText(PersistentQueue queue, String id) throws Exception {
        for (DataRow row : queue.getDatabase().get_mn_table("select Id, StatusText from UploadQueue").Rows()) {
            if (id.equals(row.getByName("Id"))) return (String) row.getByName("StatusText");
        }
        return null;
    }

    @Test
    public void startsWithTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records started services in order. The loop pops them until it reaches the
        // LongTaskService intent or the list runs out, which yields null.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(LongTaskService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertTrue("LongTaskService is not started with the app", started != null);
    }

    @Test
    @Config(application = Application.class)
    public void queueIsSentAfterTheRunPasswordAndResultsRecorded() throws Exception {
        File data = tmp.newFolder("onsync");
        // Port 0 is passed here, and the real address is read back through getUrl below instead of
        // being fixed in the test.
        server = new OnSyncServer(0, data);
        server.start();
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        Parameters pars = MnGlobals.getInstance().Pars;
        pars.OnlineServerUrl = server.getUrl();
        pars.IsOnlineQueueEnabled = true;
        pars.OnlineSyncWifiOnly = false;

        PersistentQueue queue = new PersistentQueue();
        OnSyncCommand message = new OnSyncCommand("PlaceMessage");
        message.setKey("ok1");
        message.addParameter(ParamConverter.getByValue("Message", "hello"));
        queue.placeSyncCommand(message);
        // No handler exists on the server for this method name, so this item is the one expected
        // to end as failed.
        OnSyncCommand unknown = new OnSyncCommand("NoSuchMethod");
        unknown.setKey("bad1");
        queue.placeSyncCommand(unknown);

        Robolectric.setupService(LongTaskService.class);
        // The sleep and the idle give the service time to act. The assertion right after shows the
        // item is still only placed while the run password is unchecked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PersistentQueue.QUEUE_ITEM_PLACED, queue.getItem("ok1").Status);
        VelbetraApplication.Current().updateRunPasswordCheckedFlag(true);
        // Polls for up to 30 seconds, idling the main looper every 50 ms. It stops once both items
        // have a status between 1 and 2; the assertions after the loop decide which status each
        // one reached.
        long end = System.currentTimeMillis() + 30000;
        while ((queue.getItem("ok1").Status < 1 || queue.getItem("ok1").Status > 2
                || queue.getItem("bad1").Status < 1 || queue.getItem("bad1").Status > 2)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(PersistentQueue.QUEUE_ITEM_SUCCESS, queue.getItem("ok1").Status);
        // The stored result bytes are parsed back into an OnSyncCommand, so the reply's Result
        // parameter can be read.
        OnSyncCommand reply = new TransferCommandParser().Parse(new CommandEx(queue.getBinaryResultData("ok1")));
        assertEquals("OK", reply.getParamsDictionary().get("Result").getObjectValue());
        assertEquals(PersistentQueue.QUEUE_ITEM_FAILED, queue.getItem("bad1").Status);
        assertEquals("Server error: Unknown method: NoSuchMethod", statusText(queue, "bad1"));
        // received.log is read from the server's data folder. The line checked holds the command
        // name, a tab, the scheme and the parameters that were sent.
        String log = new String(Files.readAllBytes(new File(data, "received.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("PlaceMessage\tscheme= Message=hello"));
        // The first notification that was posted has to open the queue form through its content
        // intent.
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(PersistentQueueForm.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
