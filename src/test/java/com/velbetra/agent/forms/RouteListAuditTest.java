/*
 * Checks that the audit route form shows an added outlet only after the online server has taken
 * its visit. Setup starts an OnSyncServer over an empty temporary folder and points the globals at
 * it. It then fills a form database with two tables, the query methods the form calls, grid and
 * combo columns, two form elements, one route line and one outlet not yet on the route. The test
 * calls addOutlet and sees the grid unchanged at first. It then polls until a second line appears
 * and finds the new visit's row in the server's jobschedule.tsv.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.velbetra.agent.FormEngine.FormDatabase;

import Common.CmnUtil;
import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.OnSyncServer;

/** The audit route form adds an outlet to the route only after the server has added the visit. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class RouteListAuditTest {

    /**
     * TemporaryFolder gives each test its own server data folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OnSyncServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("onsync");
        server = new OnSyncServer(0, data);
        server.start();

        FormDatabase.create(RuntimeEnvironment.getApplication());
        // Online requests from the form go to this server under the Main scheme.
        MnGlobals.getInstance().Pars.OnlineServerUrl = server.getUrl();
        MnGlobals.getInstance().Pars.OnlineSyncScheme = "Main";
        SqlHelper.ExecuteNonQuery("create table RouteLine (PlanDate text, ClientAddressId text, ClientAddressName text,"
                + " Location text, Latitude real, Longitude real, RouteOrder integer, CRMJobId text)", false);
        SqlHelper.ExecuteNonQuery("create table ClientAddress (ClientAddressId text, Name text, Location text,"
                + " Latitude real, Longitude real)", false);
        // PPCWorkPlaceId 3 with UseOldRouteForms '0' is what makes getRoutesForm return
        // RouteListAudit, as the first assert checks.
        FormDatabase.method("Pars.Get", "select 'P7' as PersonId, 3 as PPCWorkPlaceId, '0' as UseOldRouteForms");
        // Elements are read from the FormElement table by form id in LineOrder, so the element
        // calls below define what RouteListAudit loads.
        FormDatabase.method("FormElementSettings.List",
                "select ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,"
                        + " DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder"
                        + " from FormElement where FormId = #FormId# order by LineOrder");
        FormDatabase.method("Route.Dates", "select distinct PlanDate from RouteLine order by PlanDate");
        FormDatabase.method("Route.Lines", "select ClientAddressId, RouteOrder, ClientAddressName, Location, Latitude, Longitude"
                + " from RouteLine where PlanDate = #PlanDate# order by RouteOrder");
        FormDatabase.method("ClientAddress.DescribeCA",
                "select ClientAddressId, Name as ClientAddressName, Latitude, Longitude from ClientAddress"
                        + " where ClientAddressId = #ClientAddressId#");
        // Add2 copies the outlet into RouteLine with RouteOrder 9 and the given job id. Once the
        // form runs it, Route.Lines returns Pharmacy after Kiosk.
        FormDatabase.method("CRMJobSchedule.Add2", "insert into RouteLine select #PlanDate#, ClientAddressId, Name,"
                + " Location, Latitude, Longitude, 9, #CRMJobId# from ClientAddress where ClientAddressId = #ClientAddressId#");
        FormDatabase.column("Route.Dates", "PlanDate", null, 1, 1, 0, 0, null);
        FormDatabase.column("Route.Lines", "ClientAddressId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Route.Lines", "ClientAddressName", null, 1, 0, 0, 1, null);
        FormDatabase.element("RouteListAudit", "dateComboBox", "ComboBox", "Route.Dates", "PlanDate", "PlanDate=PlanDate", null, 1);
        // linesGrid names dateComboBox as its dependency, so its PlanDate parameter comes from the
        // chosen date.
        FormDatabase.element("RouteListAudit", "linesGrid", "CustomGrid", "Route.Lines", null, null, "dateComboBox", 2);
        // The date has one route line, so the grid starts with one row.
        FormDatabase.insert("RouteLine", "PlanDate, ClientAddressId, ClientAddressName, Location, Latitude, Longitude, RouteOrder",
                "2026-12-17T00:00:00", "A1", "Kiosk", "Main st 1", 55.75, 37.61, 1);
        // B1 exists only as an outlet and not on the route, so addOutlet has something new to add.
        FormDatabase.insert("ClientAddress", "ClientAddressId, Name, Location, Latitude, Longitude",
                "B1", "Pharmacy", "Main st 4", 55.752, 37.612);
        FormDatabase.load();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        SqlHelper.CloseConnection();
    }

    @Test
    public void anOutletJoinsTheRouteLinesOnceTheServerHasAddedItsVisit() throws Exception {
        assertEquals(RouteListAudit.class, CmnUtil.getRoutesForm());
        RouteListAudit form = Robolectric.buildActivity(RouteListAudit.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, form.linesGrid.getDataItem().getRowsCount());

        Bundle chosen = new Bundle();
        chosen.putString("CRMJobId", "J4");
        // addOutlet returns true at once, yet the grid still holds one row; the line appears only
        // after the server round trip.
        assertTrue(form.addOutlet("B1", chosen));
        assertEquals(1, form.linesGrid.getDataItem().getRowsCount());

        // Polls for up to 20 s, idling the main looper so the reply can refresh the grid.
        long end = System.currentTimeMillis() + 20000;
        while (form.linesGrid.getDataItem().getRowsCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Row 1 is Pharmacy because its RouteOrder 9 sorts after Kiosk's 1.
        assertEquals("Pharmacy", form.linesGrid.getDataItem().getField("ClientAddressName", 1));
        // The server's schedule row holds, tab separated, outlet B1, person P7 from Pars.Get, the
        // route date written with a space instead of T, and job J4 from the bundle.
        String schedule = new String(Files.readAllBytes(new File(data, "jobschedule.tsv").toPath()), StandardCharsets.UTF_8);
        assertTrue(schedule.contains("B1\tP7\t2026-12-17 00:00:00\tJ4"));
    }
}
