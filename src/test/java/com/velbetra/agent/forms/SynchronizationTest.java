package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.GeoService.GeoService;

import SyncClient.Common.DisplayedState;
import SyncClient.MnGlobals;
import SyncClient.SyncSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import stubs.server.SyncServer;

/** The Synchronization screen driving sessions against the sync stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SynchronizationTest {
    private SyncServer server;
    private File data;
    private Synchronization screen;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("sync-data").toFile();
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

        Application app = RuntimeEnvironment.getApplication();
        VelbetraApplication.Initialize(app);
        MnGlobals.getInstance().RM.setCurentLocale(MnGlobals.getInstance().Pars.Language);
        // The system's part of binding: the screen gets the sync service's binder; the geo
        // service, which the steps after a sync bind, is not there.
        SynchronizationService service = Robolectric.setupService(SynchronizationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SynchronizationService.class),
                new ComponentName(app, SynchronizationService.class), service.onBind(null));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GeoService.class));
        screen = Robolectric.buildActivity(Synchronization.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Picks Full in the mode dialog and confirms it. */
    private void chooseFullMode() {
        ((Button) screen.findViewById(R.id.btnSelectMode)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SyncSession.SessionModeEnum.Full.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Start and waits for the dialog that the end of the session brings up. */
    private AlertDialog startAndWaitForDialog() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Button start = (Button) screen.findViewById(R.id.btnStartSession);
        assertTrue(start.isEnabled());
        start.performClick();
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on the result message and returns the dialog that follows it. */
    private AlertDialog confirm(AlertDialog result) {
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fullSyncFillsDatabaseThenNewMessagesAreOffered() throws Exception {
        chooseFullMode();
        AlertDialog result = startAndWaitForDialog();
        assertEquals(MnGlobals.str("syncform_syncsessioncompleted"), message(result));
        // The progress list shows the session's rows: the agent first, then the status.
        ListView progress = (ListView) screen.findViewById(R.id.lbSyncState);
        assertEquals("1001", ((DisplayedState.DisplayItem) progress.getAdapter().getItem(0)).Value);
        assertEquals(MnGlobals.str("sync_completion_status_completed"), ((DisplayedState.DisplayItem) progress.getAdapter().getItem(1)).Value);

        // Message.List, a downloaded stored method, finds the downloaded unread message.
        assertEquals(MnGlobals.str("syncform_newmessagesexists"), message(confirm(result)));
    }

    @Test
    public void downloadedUpdateIsOfferedForInstall() throws Exception {
        new File(data, "files").mkdirs();
        Files.write(new File(data, "files/agent.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        Files.write(new File(data, "modes/Full.txt").toPath(), "SetupUpdate agent.apk\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        chooseFullMode();

        AlertDialog question = confirm(startAndWaitForDialog());
        assertEquals(MnGlobals.str("syncform_installupdatequestion"), message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("Updates/agent.apk"));
    }

    @Test
    public void refusedSessionIsShownAsError() throws Exception {
        Files.write(new File(data, "clients.txt").toPath(), "2002\n".getBytes(StandardCharsets.UTF_8));

        AlertDialog dialog = startAndWaitForDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Client 1001 is not served"));
    }
}
