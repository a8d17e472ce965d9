/*
 * SyncSession runs against a local SyncServer that serves a fresh copy of the sync data folder,
 * and the checks read what the server wrote under received/. Each test first runs a Full session
 * so the app has a database, then may rewrite a script under modes/ to steer the next session.
 * setUp copies and serves the folder and initialises the application before any session starts,
 * and tearDown stops the server.
 */
package SyncClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import com.velbetra.agent.forms.SyncedStart;

import stubs.server.SyncServer;

import SyncClient.SyncSession.CompletionStatusEnum;
import SyncClient.SyncSession.SessionModeEnum;

/** Sessions against the sync stand-in, which serves a copy of the shipped data folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncSessionTest {
    /**
     * The running server, stopped after each test.
     */
    private SyncServer server;
    /**
     * This test's copy of the data folder. The server writes received files into it, and the tests
     * edit its mode scripts.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        data = SyncedStart.copyOfSyncData();
        server = SyncedStart.serve(data);
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates a session in the given mode, starts it, and returns it so the caller can read its
     * status.
     */
    private static SyncSession sync(SessionModeEnum mode) throws Exception {
        SyncSession session = new SyncSession(mode);
        session.StartSession();
        return session;
    }

    @Test
    public void standardSyncUploadsWhatTheAppWrote() throws Exception {
        // The Full session provides the database that storage initialisation and
        // savePhoneParameters then write into.
        sync(SessionModeEnum.Full);
        VelbetraApplication.Current().getStorage().initialize();
        // On start the app writes the device's attributes into its PersonEquip row.
        VelbetraApplication.savePhoneParameters(RuntimeEnvironment.getApplication());

        // The Standard session must upload the PersonEquip row the app wrote, so the received
        // script must contain "501" and "Android".
        assertEquals(CompletionStatusEnum.Completed, sync(SessionModeEnum.Standard).getStatus());
        String uploaded = new String(Files.readAllBytes(new File(data, "received/PersonEquip.sql").toPath()), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("501") && uploaded.contains("Android"));
    }

    private String received(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, "received/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copySyncSendsDeviceStateInsideCriticalSection() throws Exception {
        sync(SessionModeEnum.Full);
        // Rewrites the Copy script so the session runs these steps, one per line, between
        // BeginCriticalSection and EndCriticalSection.
        Files.write(new File(data, "modes/Copy.txt").toPath(),
                "BeginCriticalSection\nGetLastSessionState\nGetConfiguration\nGetDatabase\nEndCriticalSection\n".getBytes(StandardCharsets.UTF_8));

        SyncSession copy = sync(SessionModeEnum.Copy);
        assertEquals(CompletionStatusEnum.Completed, copy.getStatus());
        String log = received("sync.log");
        // The server's log must report no failure and no XML parse error.
        assertFalse(log, log.contains("failed") || log.contains("not well-formed"));
        // Each copy session is stored in its own folder, and the first must hold a non-empty
        // database file and a configuration file.
        File[] sessions = new File(data, "received").listFiles(File::isDirectory);
        assertTrue(new File(sessions[0], "velbetra.db").length() > 0 && new File(sessions[0], "velbetra.config").exists());
        // The results file is named after the session folder plus ".1.xml". Its state must report
        // mode Full, the mode of the session run before the copy.
        String results = received(sessions[0].getName() + ".1.xml");
        assertTrue(results, results.contains("<d><SyncSession.State") && results.contains("SessionModeEnum=\"Full\""));
    }

    @Test
    public void offlinePacketRunsAfterTheSessionAndItsResultsGoNextTime() throws Exception {
        sync(SessionModeEnum.Full);
        // The Short script is marked Offline, so its SQL update and its Language upload run only
        // after the session ends.
        Files.write(new File(data, "modes/Short.txt").toPath(),
                "Offline\nSql UPDATE Language SET LanguageName = 'offline' WHERE LanguageCode = 'en'\nUpload Language\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(CompletionStatusEnum.Completed, sync(SessionModeEnum.Short).getStatus());
        // No Language.sql yet, because the offline packet had not run while the Short session was
        // talking to the server.
        assertFalse(new File(data, "received/Language.sql").exists());
        // The next session, a WOnly one, carries the offline results, so the updated row appears
        // in Language.sql.
        sync(SessionModeEnum.WOnly);
        assertTrue(received("Language.sql"), received("Language.sql").contains("'en', 'offline'"));
    }

    @Test
    public void serverUrlWithoutRequestSyncsThroughThePlainTransport() throws Exception {
        // Replacing "SyncRequest" with "sync" in the server URL selects the plain transport; the
        // session must still complete, and the server log must record it.
        SyncedStart.configure(server.getUrl().replace("SyncRequest", "sync"));
        assertEquals(CompletionStatusEnum.Completed, sync(SessionModeEnum.Full).getStatus());
        assertTrue(received("sync.log").contains("completed"));
    }
}
