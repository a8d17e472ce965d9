package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.OnSyncService.OnlineService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jsqlite.Stmt;

import org.junit.After;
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
@Config(application = Application.class)
public class GlobalPreferencesLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OnSyncServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void run(String sql, Object... values) throws Exception {
        Stmt stmt = SqlHelper.CreateStatement(sql);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Integer) stmt.bind(i + 1, (Integer) values[i]);
            else stmt.bind(i + 1, (String) values[i]);
        }
        while (stmt.step()) { }
        stmt.close();
    }

    /** The app's tables and stored methods as the sync data ships them. */
    private static void createDatabase() throws Exception {
        SqlHelper.Init();
        for (String ddl : text("src/main/sync-data/schema.sql").split(";\\s*\\n")) {
            if (ddl.contains("CREATE TABLE")) SqlHelper.ExecuteNonQuery(ddl.substring(ddl.indexOf("CREATE TABLE")), false);
        }
        for (String method : new String[]{"Pars.Get", "OfflineClientConfig.List", "OfflineClientConfig.Update",
                "OfflineClientConfig.ResetStatus", "OfflineClientConfig.ResetUpdated"}) {
            run("INSERT INTO SQLQuery (SelectId, SelectStmt) VALUES (?, ?)", method,
                    text("src/main/sync-data/methods/" + method + ".sql"));
        }
        run("INSERT INTO Pars (PersonId) VALUES (?)", 7);
        run("INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated) VALUES (?, ?, ?, ?, ?)",
                "4", "OnlineSyncScheme", "Main", 1, 0);
        run("INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated) VALUES (?, ?, ?, ?, ?)",
                "9", "Unknown", "x", 1, 0);
    }

    static class Listener implements IOnGlobalPreferencesLoad {
        Boolean success;
        String error;
        public void successLoadingPreferences(boolean ok, boolean dataSchemeChange) { success = ok; }
        public void errorLoadingPreferences(String errorDesc) { error = errorDesc; }
    }

    @Test
    public void settingsButtonFetchesAndAppliesServerConfig() throws Exception {
        File data = tmp.newFolder("onsync");
        File config = new File(data, "methods/GetOfflineClientConfig/ConfigData.tsv");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("PersonId\tParamId\tParamName\tParamValue\tIsEditable:int\n"
                + "7\t4\tOnlineSyncScheme\tField\t0\n"
                + "7\t9\tUnknown\ty\t1\n"
                + "8\t4\tOnlineSyncScheme\tOther\t1\n").getBytes(StandardCharsets.UTF_8));
        server = new OnSyncServer(0, data);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        VelbetraApplication.Initialize(app);
        Parameters pars = MnGlobals.getInstance().Pars;
        pars.OnlineServerUrl = server.getUrl();
        pars.OnlineSyncScheme = "Main";
        pars.OnlineSyncWifiOnly = false;
        createDatabase();
        VelbetraApplication.Current().getStorage().initialize();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnlineService.class),
                Robolectric.setupService(OnlineService.class).onBind(null));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();
        GlobalPreferencesLoader loader = new GlobalPreferencesLoader(screen, listener);
        shadowOf(Looper.getMainLooper()).idle();

        loader.GetPreferencesFromServer();
        File confirmed = new File(data, "confirmed");
        long end = System.currentTimeMillis() + 20000;
        while ((listener.success == null || confirmed.list() == null || confirmed.list().length == 0)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(null, listener.error);
        assertFalse(listener.success);
        assertEquals("Field", pars.OnlineSyncScheme);
        assertFalse(pars.OnlineSyncSchemeEnabled);
        assertTrue(text(pars.ConfigurationFile).contains("Field"));
        String reply = text(confirmed.listFiles()[0].getPath());
        assertTrue(reply, reply.contains("<ParamId>4</ParamId>") && reply.contains("<StatusId>1</StatusId>"));
        assertTrue(reply, reply.contains("<ParamId>9</ParamId>") && reply.contains("<StatusId>2</StatusId>"));
    }
}
