/*
 * Drives the Synchronization screen, reached from the app's launcher, against the test sync server
 * on a fresh copy of the sync data for each test. setUp copies the data, serves it as agent 1001
 * and opens the sync screen from the start screen; tearDown stops the server. Each test may change
 * files in the data folder or on the device, then presses Start and waits for the dialog shown
 * when the session ends. It then checks that dialog's message, the dialog that follows it, or the
 * activity that was started.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import SyncClient.Common.DisplayedState;
import SyncClient.MnGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import stubs.server.SyncServer;

/** The Synchronization screen driving sessions against the sync stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SynchronizationTest {
    private SyncServer server;
    private File data;
    private StartForm start;
    private Synchronization screen;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so tests can edit clients.txt, modes/Full.txt or files/ before the
        // session starts.
        data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);

        // From the app's start: the launcher, the start screen and its sync button.
        start = SyncedStart.launch();
        screen = SyncedStart.openSync(start);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlertDialog startAndWaitForDialog() throws InterruptedException {
        // If Start were disabled, startAndWait would poll 600 times at 50 ms, about 30 s, and then
        // return the old dialog.
        assertTrue(screen.findViewById(R.id.btnStartSession).isEnabled());
        return SyncedStart.startAndWait(screen);
    }

    /** Presses OK on the result message and returns the dialog that follows it. */
    private AlertDialog confirm(AlertDialog result) {
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If OK opens no new dialog, this returns the result dialog itself, so the caller's
        // assertion fails on its message.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fullSyncFillsDatabaseThenNewMessagesAreOffered() throws Exception {
        SyncedStart.chooseFull(screen);
        AlertDialog result = startAndWaitForDialog();
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), message(result));
        // The progress list shows the session's rows: the agent first, then the status.
        ListView progress = (ListView) screen.findViewById(R.id.lbSyncState);
        // "1001" is the ManagerId written by serve with its default agent.
        assertEquals("1001", ((DisplayedState.DisplayItem) progress.getAdapter().getItem(0)).Value);
        assertEquals(MnGlobals.str("sync_completion_status_completed"), ((DisplayedState.DisplayItem) progress.getAdapter().getItem(1)).Value);

        // Message.List, a downloaded stored method, finds the downloaded unread message.
        assertEquals(MnGlobals.str("syncform_newmessagesexists"), message(confirm(result)));

        // With data on the device, the start screen's buttons open their forms.
        start.findViewById(R.id.btn_reports).performClick();
        assertEquals(ReportList.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadedUpdateIsOfferedForInstall() throws Exception {
        // The copied data may have no files folder, so it is created before agent.apk is written.
        new File(data, "files").mkdirs();
        Files.write(new File(data, "files/agent.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        // Appends a SetupUpdate line to the Full mode's list, so a Full session also delivers
        // agent.apk.
        Files.write(new File(data, "modes/Full.txt").toPath(), "SetupUpdate agent.apk\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        SyncedStart.chooseFull(screen);

        // The install question only comes after the completion dialog has been confirmed.
        AlertDialog question = confirm(startAndWaitForDialog());
        assertEquals(MnGlobals.str("syncform_installupdatequestion"), message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The failure message shows the actual path if it does not end in Updates/agent.apk.
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("Updates/agent.apk"));
    }

    @Test
    public void refusedSessionIsShownAsError() throws Exception {
        // Overwrites the served client list with only 2002, so agent 1001 is refused; no mode is
        // chosen, so the screen's default mode runs.
        Files.write(new File(data, "clients.txt").toPath(), "2002\n".getBytes(StandardCharsets.UTF_8));

        AlertDialog dialog = startAndWaitForDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Client 1001 is not served"));
    }

    @Test
    public void aSessionWhoseResultCannotBeSavedIsShownAsError() throws Exception {
        // A folder stands where the session's result file goes, so the session's end can't write it.
        new File(MnGlobals.getInstance().Pars.SessionResultFile).mkdirs();
        // The session's result file is written at the end of the Full session, where the folder
        // blocks it.
        SyncedStart.chooseFull(screen);
        String message = message(startAndWaitForDialog());
        // Only the start of the message is compared, since the error text follows the prefix.
        assertTrue(message, message.startsWith(MnGlobals.str("syncform_sessionerror")));
    }
}
