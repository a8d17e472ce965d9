package com.velbetra.agent.forms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.velbetra.agent.Helpers.VelbetraApplication;

import SyncClient.MnGlobals;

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
        // The system's part of binding: the screen gets the service's binder.
        SynchronizationService service = Robolectric.setupService(SynchronizationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SynchronizationService.class), service.onBind(null));
        screen = Robolectric.buildActivity(Synchronization.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Presses Start and waits for the dialog that the end of the session brings up. */
    private AlertDialog startAndWaitForDialog() throws InterruptedException {
        Button start = (Button) screen.findViewById(R.id.btnStartSession);
        assertTrue(start.isEnabled());
        start.performClick();
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void refusedSessionIsShownAsError() throws Exception {
        Files.write(new File(data, "clients.txt").toPath(), "2002\n".getBytes(StandardCharsets.UTF_8));

        AlertDialog dialog = startAndWaitForDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Client 1001 is not served"));
    }
}
