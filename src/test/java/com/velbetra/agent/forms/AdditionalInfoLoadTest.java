/*
 * Tests on-demand loading of outlet details from a stub sync server. The test serves a TSV table
 * for the GetCAAdditionalInfo method from a temporary folder and points the online server URL at
 * the stub. It then builds a database with the stored methods the load uses and opens
 * OutletInfoForm. Firing the caption's onShowInfo callback for outlet 101, it checks the loaded
 * row, the changed info status and the request the server logged. A second call for the same
 * outlet must show at once, without a new request.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import android.app.Application;
import android.os.Looper;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.VelbetraApplication;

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
public class AdditionalInfoLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OnSyncServer server;

    @After
    public void tearDown() throws Exception {
        // The server is null when the test failed before creating it.
        if (server != null) server.stop();
        SqlHelper.CloseConnection();
    }

    /** Inserts one row; the values are bound as parameters. */
    static void insert(String table, String columns, Object... values) throws Exception {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) marks.append(i == 0 ? "?" : ", ?");
        Stmt stmt = SqlHelper.CreateStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) stmt.bind(i + 1);
            else if (values[i] instanceof Integer) stmt.bind(i + 1, (Integer) values[i]);
            else stmt.bind(i + 1, values[i].toString());
        }
        stmt.step();
        stmt.close();
    }

    /** Form settings, the outlet tables and the stored methods the load uses, as a sync leaves them. */
    private static void createDatabase() throws Exception {
        SqlHelper.Init();
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQuery (SelectId TEXT, SelectStmt TEXT)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE SQLQueryColumn (SelectId TEXT, Name TEXT, HdrText TEXT, IsKeyColumn INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE FormElement (FormId TEXT, ElementId TEXT, ElementType TEXT, MethodName TEXT,"
                + " DisplayField TEXT, Rules TEXT, DependentElements TEXT, ExtendedData TEXT, ValueField TEXT,"
                + " LinkedFormId TEXT, LineOrder INTEGER, ApplicationVersion TEXT)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE Pars (PersonId INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE ClientAddress (ClientAddressId TEXT PRIMARY KEY, InfoStatus INTEGER)", false);
        SqlHelper.ExecuteNonQuery("CREATE TABLE ClientAddressInfo (ClientAddressId TEXT PRIMARY KEY, Debt DECIMAL(15,2), Manager TEXT)", false);
        insert("SQLQuery", "SelectId, SelectStmt", "FormElementSettings.List",
                "SELECT ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules, DependentElements,"
                        + " ExtendedData, ValueField, LinkedFormId, LineOrder FROM FormElement WHERE FormId = #FormId# ORDER BY LineOrder");
        insert("SQLQuery", "SelectId, SelectStmt", "Pars.Get", "SELECT PersonId FROM Pars");
        // Returns 1 when an address's InfoStatus is 2 and 0 otherwise. The load is expected to set
        // status 2 through SetInfoStatus, which is what lets the second callback skip the server.
        insert("SQLQuery", "SelectId, SelectStmt", "ClientAddress.CheckClientInfo",
                "SELECT CASE WHEN InfoStatus = 2 THEN 1 ELSE 0 END FROM ClientAddress WHERE ClientAddressId = #ClientAddressId#");
        insert("SQLQuery", "SelectId, SelectStmt", "ClientAddress.SetInfoStatus",
                "UPDATE ClientAddress SET InfoStatus = #Status# WHERE ClientAddressId = #ClientAddressId#");
        insert("FormElement", "FormId, ElementId, ElementType, DisplayField, ExtendedData, LineOrder, ApplicationVersion",
                "OutletInfoForm", "formCaption", "Label", "Outlet", "OnSyncLoad:1", 1, "");
        // PersonId 7 is sent with the request, as the server log check shows.
        insert("Pars", "PersonId", 7);
        insert("ClientAddress", "ClientAddressId, InfoStatus", "101", 0);
        insert("ClientAddress", "ClientAddressId, InfoStatus", "102", 0);
        VelbetraApplication.Current().getStorage().initialize();
    }

    @Test
    public void outletDataIsLoadedOnDemandBeforeTheCallback() throws Exception {
        File data = tmp.newFolder("onsync");
        File table = new File(data, "methods/GetCAAdditionalInfo/TableData_ClientAddressInfo.tsv");
        table.getParentFile().mkdirs();
        // A header row names the columns, Debt with a type suffix, followed by two rows, for
        // outlets 101 and 102.
        Files.write(table.toPath(), ("ClientAddressId\tDebt:real\tManager\n101\t12.5\tIvanov\n102\t3\tPetrov\n")
                .getBytes(StandardCharsets.UTF_8));
        server = new OnSyncServer(0, data);
        server.start();
        // The globals are initialised before the server URL is stored in them and before
        // createDatabase opens the database.
        VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
        MnGlobals.getInstance().Pars.OnlineServerUrl = server.getUrl();
        createDatabase();
        OutletInfoForm form = Robolectric.buildActivity(OutletInfoForm.class).setup().get();
        form.getFormContext().set("ClientAddressId", "101");

        form.getFormManager().executeCallback(form.getFormManager().getElementByName("formCaption"), "onShowInfo");
        // The first callback may finish after the call returns. The loop therefore alternates
        // idling the main looper with short sleeps until shown changes or 20 s pass; on timeout
        // shown stays 0 and the assertion below fails.
        long end = System.currentTimeMillis() + 20000;
        while (form.shown == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, form.shown);
        DataTable info = SqlHelper.ExecuteMnQuery("SELECT ClientAddressId, Debt, Manager FROM ClientAddressInfo", false);
        // Only outlet 101's row is expected in ClientAddressInfo, though the table file also holds
        // 102.
        assertEquals(1, info.Rows().size());
        assertEquals("Ivanov", info.Rows().get(0).getByName("Manager"));
        DataTable status = SqlHelper.ExecuteMnQuery("SELECT ClientAddressId, InfoStatus FROM ClientAddress ORDER BY ClientAddressId", false);
        // Outlet 101 now has InfoStatus 2, and 102 keeps 0.
        assertEquals(2, status.Rows().get(0).getByName("InfoStatus"));
        assertEquals(0, status.Rows().get(1).getByName("InfoStatus"));
        File received = new File(data, "received.log");
        String log = new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8);
        // The log must name the method and both parameters; on failure the message shows the whole
        // log.
        assertTrue(log, log.contains("GetCAAdditionalInfo") && log.contains("ClientAddressId=101") && log.contains("PersonId=7"));

        // CheckClientInfo now returns 1 for outlet 101, so the second call shows without waiting:
        // shown is 2 straight away and the server log still has one line.
        form.getFormManager().executeCallback(form.getFormManager().getElementByName("formCaption"), "onShowInfo");
        assertEquals(2, form.shown);
        assertEquals(1, Files.readAllLines(received.toPath()).size());
    }
}
