package SyncClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import stubs.server.SyncServer;

import SyncClient.Common.DisplayedState;
import SyncClient.SyncSession.CompletionStatusEnum;
import SyncClient.SyncSession.SessionModeEnum;

/** Sessions against the sync stand-in, which serves a copy of the shipped data folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncSessionTest {
    private SyncServer server;
    private File data;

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
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SyncSession sync(SessionModeEnum mode) throws Exception {
        SyncSession session = new SyncSession(mode);
        session.StartSession();
        return session;
    }

    @Test
    public void fullSyncFillsEmptyDatabaseAndStoredMethodsRun() throws Exception {
        assertEquals(CompletionStatusEnum.Completed, sync(SessionModeEnum.Full).getStatus());

        VelbetraApplication.Current().getStorage().initialize();
        DataItem pars = new MADataContext().getDataItem("Pars.Get");
        pars.refresh();
        assertEquals(1, pars.getRowsCount());
        assertEquals("1001", pars.getField("PersonId").toString());
    }

    @Test
    public void standardSyncUploadsWhatTheAppWrote() throws Exception {
        sync(SessionModeEnum.Full);
        VelbetraApplication.Current().getStorage().initialize();
        // On start the app writes the device's attributes into its PersonEquip row.
        VelbetraApplication.savePhoneParameters(RuntimeEnvironment.getApplication());

        assertEquals(CompletionStatusEnum.Completed, sync(SessionModeEnum.Standard).getStatus());
        String uploaded = new String(Files.readAllBytes(new File(data, "received/PersonEquip.sql").toPath()), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("501") && uploaded.contains("Android"));
    }

    @Test
    public void refusedSessionIsAnError() throws Exception {
        Files.write(new File(data, "clients.txt").toPath(), "2002\n".getBytes(StandardCharsets.UTF_8));

        SyncSession session = sync(SessionModeEnum.Full);
        assertEquals(CompletionStatusEnum.Error, session.getStatus());
        assertTrue(DisplayedState.getCurrent().getSyncStatus(), DisplayedState.getCurrent().getSyncStatus().contains("Client 1001 is not served"));
    }
}
