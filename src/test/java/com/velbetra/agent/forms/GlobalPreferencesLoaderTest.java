/*
 * Exercises GlobalPreferencesLoader against a local OnSync server. The test writes a
 * ConfigData.tsv with rows for persons 7 and 8, builds the SqlHelper tables and stored queries
 * that a sync leaves, binds OnlineService and calls GetPreferencesFromServer. It waits for both
 * the listener's callback and a reply file in the server's confirmed folder. It then checks that
 * person 7's OnlineSyncScheme row (ParamId 4) reached the globals and the configuration file, and
 * that ParamId 4 and the unknown ParamId 9 were confirmed with different statuses. tearDown stops
 * the server only when one was created.
 */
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

    /**
     * Placeholders are bound from position 1. Integers are bound as integers and anything else is
     * cast to String, so a value of another type throws ClassCastException. The empty loop steps
     * through every result row before the statement is closed.
     */
    private static void run(String sql, Object... values) throws Exception {
        Stmt stmt = SqlHelper.CreateStatement(sql);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Integer) stmt.bind(i + 1, (Integer) values[i]);
            else stmt.bind(i + 1, (String) values[i]);
        }
        while (stmt.step()) { }
        stmt.close();
    }

    /** The tables and stored methods that a sync leaves for the settings loader. */
    private static void createDatabase() throws Exception {
        SqlHelper.Init();
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQuery (SelectId VARCHAR(100), SelectStmt TEXT)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQueryColumn (SelectId VARCHAR(100), Name VARCHAR(100), Action VARCHAR, EditMode INTEGER,"
                + " EditorMethod VARCHAR, EditorObject VARCHAR, EditorParam VARCHAR, EditorType VARCHAR, HdrText VARCHAR,"
                + " HorizontalAlignment INTEGER, IsHidden INTEGER, IsKeyColumn INTEGER, RowIndex INTEGER, Rules VARCHAR, Style VARCHAR,"
                + " Type VARCHAR, ViewOrder INTEGER, Width INTEGER, WidthPercent INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE Pars (PersonId INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE OfflineClientConfig (ParamId VARCHAR(10) PRIMARY KEY, ParamName VARCHAR(100),"
                + " ParamValue VARCHAR(500), IsEditable INTEGER, IsUpdated INTEGER, StatusId INTEGER, StatusComment VARCHAR(1000))", false);
        run("INSERT INTO SQLQuery (SelectId, SelectStmt) VALUES (?, ?)", "Pars.Get", "SELECT PersonId FROM Pars");
        // OfflineClientConfig.List returns the rows with IsUpdated = 1, or every row when
        // #ForSendConfirmation# is 1, ordered by ParamId. Both seeded rows start with IsUpdated =
        // 1.
        run("INSERT INTO SQLQuery (SelectId, SelectStmt) VALUES (?, ?)", "OfflineClientConfig.List",
                "SELECT ParamId, ParamValue, StatusId, StatusComment FROM OfflineClientConfig"
                        + " WHERE IsUpdated = 1 OR IFNULL(#ForSendConfirmation#, 0) = 1 ORDER BY ParamId");
        // Registers the four result columns with their types. ParamId alone is flagged as the key
        // column: 1 for it, 0 for the rest.
        for (String[] col : new String[][]{{"ParamId", "String"}, {"ParamValue", "String"}, {"StatusId", "Integer"}, {"StatusComment", "String"}}) {
            run("INSERT INTO SQLQueryColumn (SelectId, Name, Type, IsKeyColumn) VALUES (?, ?, ?, ?)",
                    "OfflineClientConfig.List", col[0], col[1], col[0].equals("ParamId") ? 1 : 0);
        }
        // Update stamps one row's status and clears its IsUpdated flag. ResetUpdated clears the
        // flag on every row.
        run("INSERT INTO SQLQuery (SelectId, SelectStmt) VALUES (?, ?)", "OfflineClientConfig.Update",
                "UPDATE OfflineClientConfig SET StatusId = #StatusId#, StatusComment = #StatusComment#, IsUpdated = 0 WHERE ParamId = #ParamId#");
        run("INSERT INTO SQLQuery (SelectId, SelectStmt) VALUES (?, ?)", "OfflineClientConfig.ResetUpdated",
                "UPDATE OfflineClientConfig SET IsUpdated = 0");
        // PersonId 7 matches the first two TSV rows. The final scheme being "Field" rather than
        // "Other" depends on the person-8 row not being applied.
        run("INSERT INTO Pars (PersonId) VALUES (?)", 7);
        run("INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated) VALUES (?, ?, ?, ?, ?)",
                "4", "OnlineSyncScheme", "Main", 1, 1);
        run("INSERT INTO OfflineClientConfig (ParamId, ParamName, ParamValue, IsEditable, IsUpdated) VALUES (?, ?, ?, ?, ?)",
                "9", "Unknown", "x", 1, 1);
    }

    /**
     * success stays null until successLoadingPreferences is called, and the wait loop below tests
     * for exactly that.
     */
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
        // Tab-separated rows under a header line. The IsEditable:int column gives ParamId 4 an
        // IsEditable of 0, and the test expects OnlineSyncSchemeEnabled to be false.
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
        // Sync is not restricted to Wi-Fi for this run.
        pars.OnlineSyncWifiOnly = false;
        createDatabase();
        VelbetraApplication.Current().getStorage().initialize();
        // The OnlineService binder is registered before the loader is built, so a bind made by the
        // loader finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnlineService.class),
                Robolectric.setupService(OnlineService.class).onBind(null));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();
        GlobalPreferencesLoader loader = new GlobalPreferencesLoader(screen, listener);
        // Lets work the loader posted to the main looper run before the request starts.
        shadowOf(Looper.getMainLooper()).idle();

        loader.GetPreferencesFromServer();
        File confirmed = new File(data, "confirmed");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until the listener has reported and the server has
        // written at least one confirmation. list() is null while the confirmed folder does not
        // exist.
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
        // Only the first confirmation file is read. It must carry status 1 for ParamId 4 and
        // status 2 for ParamId 9.
        String reply = text(confirmed.listFiles()[0].getPath());
        assertTrue(reply, reply.contains("<ParamId>4</ParamId>") && reply.contains("<StatusId>1</StatusId>"));
        assertTrue(reply, reply.contains("<ParamId>9</ParamId>") && reply.contains("<StatusId>2</StatusId>"));
    }
}
