/*
 * Drives the app through a Full sync against a local sync server stub, then checks two reactions
 * to system time events. A clock-change broadcast must reach the log that a later Short sync
 * sends, and the test reads that log back from the files the server received. A time zone change
 * while ReportList is open must start NonCancelableMessageActivity when that form resumes. Its
 * dialog closes only through OK, which restarts StartForm with MN_CLOSE_APP set. The JVM-wide
 * default zone is captured before it is changed and restored in tearDown.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.SyncServer;

/** A clock change is logged and sent; a time zone change under an open form closes the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ClockChangeTest {
    private SyncServer server;
    private TimeZone zone;

    @After
    public void tearDown() throws Exception {
        // Restores the default zone the test replaced, so later tests in the same JVM see the
        // original zone.
        TimeZone.setDefault(zone);
        server.stop();
        // Also called at the start of the test, so the test neither depends on nor leaves behind
        // whatever this helper clears.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @Test
    public void clockChangeIsLoggedAndTimeZoneChangeAsksToClose() throws Exception {
        zone = TimeZone.getDefault();
        LongTaskServiceTest.forgetQueueDatabase();
        File data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);
        StartForm start = SyncedStart.launch();
        Synchronization screen = SyncedStart.openSync(start);
        SyncedStart.fullSync(screen);
        SyncedStart.idle();

        // The system announces a clock change; the manifest's receiver logs it, and a Short
        // sync sends the log.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        SyncedStart.idle();
        screen.findViewById(R.id.btnSelectMode).performClick();
        SyncedStart.idle();
        // Picks the dialog item by the enum's ordinal, which works only while the mode list shows
        // the modes in enum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Short.ordinal());
        SyncedStart.idle();
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), SyncedStart.message(SyncedStart.startAndWait(screen)));
        String log = new String(Files.readAllBytes(new File(data, "received/PPCLog.sql").toPath()), StandardCharsets.UTF_8);
        // Passing the log as the assertion message makes a failure print the whole received log.
        assertTrue(log, log.contains("'TimeChanged'") && log.contains("'" + Intent.ACTION_TIME_CHANGED + "'"));

        // The time zone changes while a form is open: on its return it shows a message that only OK closes.
        start.findViewById(R.id.btn_reports).performClick();
        ActivityController<ReportList> reports = Robolectric.buildActivity(ReportList.class, shadowOf(start).getNextStartedActivity()).setup();
        SyncedStart.idle();
        int offset = zone.getOffset(System.currentTimeMillis());
        // Chooses a zone whose offset surely differs from the current one: a current offset of 3
        // h, 10800000 ms, switches to GMT+05:30, and any other offset switches to GMT+03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(offset == 3 * 3600000 ? "GMT+05:30" : "GMT+03:00"));
        // Pausing and resuming stands for leaving the form and coming back, which is when the
        // change shows.
        reports.pause().resume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NonCancelableMessageActivity.class.getName(), next.getComponent().getClassName());
        NonCancelableMessageActivity message = Robolectric.buildActivity(NonCancelableMessageActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(SyncedStart.message(dialog), SyncedStart.message(dialog).startsWith("Часовой пояс изменился"));
        // Not cancelable means back or an outside tap cannot dismiss it, which leaves OK as the
        // only way out.
        assertTrue(!shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncedStart.idle();
        Intent close = shadowOf(message).getNextStartedActivity();
        assertEquals(StartForm.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra("MN_CLOSE_APP", false));
    }
}
