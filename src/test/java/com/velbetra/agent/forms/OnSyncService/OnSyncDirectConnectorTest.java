/*
 * Exercises OnSyncDirectConnector against a local OnSyncServer whose answers come from files in a
 * temporary data folder. Each test writes the method data it needs and sends one command through
 * ExecOnlineCommand. It then polls the main looper until the Result callback records either a
 * received command or an error. The server's received.log is read afterwards to check what reached
 * it and how many requests were made.
 */
package com.velbetra.agent.forms.OnSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.Interfaces.IResourceAccessor;
import SyncClient.MnGlobals;

import android.app.Application;
import android.os.Looper;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.exception.ConnectionException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.OnSyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnSyncDirectConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OnSyncServer server;
    private File data;

    /** Strings come back as their ids, so messages can be checked. */
    public static void initGlobals(String url) {
        // The accessor reports a fixed locale and ignores locale changes. After InitGlobalData
        // fills Pars from the Robolectric application, the URL and the Main scheme are set, so
        // these two values are the ones in force whatever InitGlobalData set before.
        MnGlobals.createInstance(new IResourceAccessor() {
            public String get(String key) { return key; }
            public String getCurrentLocaleId() { return "ru"; }
            public void setCurentLocale(String localeId) { }
        });
        MnGlobals.getInstance().Pars.InitGlobalData(RuntimeEnvironment.getApplication());
        MnGlobals.getInstance().Pars.OnlineServerUrl = url;
        MnGlobals.getInstance().Pars.OnlineSyncScheme = "Main";
    }

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test a new folder, so files written by one test never answer
        // another.
        data = tmp.newFolder("onsync");
        server = new OnSyncServer(0, data);
        server.start();
        initGlobals(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the connector's callbacks. Either callback sets done, so exec stops waiting at the
     * first answer; the field for the path not taken stays null.
     */
    static class Result implements OnSyncDirectConnector.OnSyncClientDirect {
        OnSyncCommand command;
        Exception error;
        boolean done;
        public void commandError(Object key, Exception exception) { error = exception; done = true; }
        public void commandReceived(OnSyncCommand cmd) { command = cmd; done = true; }
        public void progressMax(Long progressMax) { }
        public void progressCurrent(Long progressCurrent) { }
    }

    /**
     * Sends the command with false as the last argument. It then polls for up to 20 seconds,
     * idling the main looper every 20 ms so callbacks posted there can run, and fails with "no
     * answer" when neither callback arrived.
     */
    private Result exec(OnSyncCommand cmd) throws Exception {
        Result result = new Result();
        new OnSyncDirectConnector(RuntimeEnvironment.getApplication()).ExecOnlineCommand(cmd, result, false);
        long end = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", result.done);
        return result;
    }

    private void write(String path, String text) throws Exception {
        File f = new File(data, path);
        // Parent folders are created first so that nested method paths can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String receivedLog() throws Exception {
        return new String(Files.readAllBytes(new File(data, "received.log").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void onlineCommandRoundTrip() throws Exception {
        // Two rows for different devices. The reply holds one row only, the one matching the
        // DeviceId parameter. ParamId has no type suffix and is read back as the string "3".
        write("methods/GetOfflineClientConfig/ConfigData.tsv",
                "DeviceId\tParamId\tParamValue\tIsEditable:int\n"
                        + "dev1\t3\thttp://127.0.0.1:1/onsync\t1\n"
                        + "dev2\t3\thttp://127.0.0.1:2/onsync\t0\n");
        OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand("GetOfflineClientConfig");
        cmd.setKey("k1");
        cmd.addParameter(ParamConverter.getByValue("DeviceId", "dev1"));

        Result r = exec(cmd);

        assertNull(r.error);
        assertEquals("GetOfflineClientConfig", r.command.getName());
        assertEquals("k1", r.command.getKey());
        DataTable table = (DataTable) r.command.getParamsDictionary().get("ConfigData").getObjectValue();
        assertEquals(1, table.Rows().size());
        assertEquals("3", table.Rows().get(0).getByName("ParamId"));
        assertEquals("http://127.0.0.1:1/onsync", table.Rows().get(0).getByName("ParamValue"));
        // Main in the log comes from the OnlineSyncScheme set in initGlobals.
        assertTrue(receivedLog().contains("GetOfflineClientConfig\tscheme=Main"));
    }

    @Test
    public void serverErrorAndRedirectReachTheCaller() throws Exception {
        // The server has neither data nor a handler for this name. The error message joins the
        // server's text and a second line, separated by CRLF.
        Result refused = exec(new OnSyncCommand("NoSuchMethod"));
        assertEquals("Server error: Unknown method: NoSuchMethod\r\nThe stand-in has no data for NoSuchMethod",
                refused.error.getMessage());

        // redirect.txt sends GetMapFilters to another path, and the Filters table is still read
        // from the answer. After the refused call and this one, the log must hold exactly three
        // lines.
        write("redirect.txt", "GetMapFilters=/other\n");
        write("methods/GetMapFilters/Filters.tsv", "FilterGroupId:int\tFilterItemId:int\tValue\n1\t2\tShops\n");
        Result moved = exec(new OnSyncCommand("GetMapFilters"));
        DataTable filters = (DataTable) moved.command.getParamsDictionary().get("Filters").getObjectValue();
        assertEquals("Shops", filters.Rows().get(0).getByName("Value"));
        assertEquals(3, receivedLog().split("\n").length);
    }

    @Test
    public void unreachableServerGivesConnectionException() throws Exception {
        // The server is stopped before the send, so nothing listens at its address. The message is
        // the bare resource id because the accessor in initGlobals returns keys unchanged.
        server.stop();
        Result r = exec(new OnSyncCommand("GetOutletInfo"));
        assertTrue(r.error instanceof ConnectionException);
        assertEquals("missing_network_connection", r.error.getMessage());
    }
}
