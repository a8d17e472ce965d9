/*
 * Tests the non-stop track task as the application's start path creates it. startTracking does
 * this in order: it defines a Pars.Get method returning person P7, the chosen SaveLocation mode, a
 * 60-second period and a 100-metre distance; it loads the database; it registers the app's own
 * GeoService binder; then it fetches CommonTrackLocationTask from the geo manager. The tests feed
 * GPS fixes through onLocationChanged and read TrackData from the task's own database, ordered by
 * LineNumber. tearDown closes that database and the shared SqlHelper connection, so the next test
 * opens fresh ones.
 */
package com.velbetra.agent.forms.GeoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.FormEngine.FormDatabase;
import com.velbetra.agent.Helpers.VelbetraApplication;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import stubs.server.OnSyncServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The track task started on the app's start path writes the agent's fixes into TrackData. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class GeoTaskNonStopTrackLocationTest {

    /**
     * One base time per test instance. Fixes are placed at offsets from it: T0 + 61000, for
     * example, is just past the 60-second period returned by Pars.Get.
     */
    private final long T0 = System.currentTimeMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GeoTaskNonStopTrackLocation task;

    @After
    public void tearDown() throws Exception {
        // task is still null if startTracking failed before assigning it, so its database is
        // closed only when one was opened.
        if (task != null)
            task.sqlHelper.dbInitializer.getDatabase().close();
        SqlHelper.CloseConnection();
    }

    /** Starts tracking the way the application does, with the given SaveLocation mode. */
    private GeoTaskNonStopTrackLocation startTracking(int saveLocation) throws Exception {
        FormDatabase.create(RuntimeEnvironment.getApplication());
        // SaveLocation is spliced into the SQL as a quoted literal, so startTracking(2) makes the
        // method return '2' as text.
        FormDatabase.method("Pars.Get", "select 'P7' as PersonId, '" + saveLocation + "' as SaveLocation,"
                + " 60 as GetLocationPeriod, 100 as GetLocationDistance");
        FormDatabase.load();
        MnGlobals.getInstance().Pars.SaveLocationTrack = true;
        // The geo service the manager binds to is the app's own.
        Application app = RuntimeEnvironment.getApplication();
        // The GeoService binder is registered before checkLocationTracking, because that call
        // makes the geo manager bind to GeoService while starting the task.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeoService.class),
                Robolectric.setupService(GeoService.class).onBind(new Intent(app, GeoService.class)));
        VelbetraApplication.checkLocationTracking();
        task = (GeoTaskNonStopTrackLocation) VelbetraApplication.Current().getGeoManager().getGeoTask("CommonTrackLocationTask", false);
        assertNotNull(task);
        return task;
    }

    /**
     * Every fix is marked as coming from the GPS provider. In these tests a smaller Accuracy value
     * counts as the better fix.
     */
    private static GeoInfo fix(double lat, double lon, float accuracy, long time) {
        GeoInfo info = new GeoInfo();
        info.Latitude = lat;
        info.Longitude = lon;
        info.Accuracy = accuracy;
        info.Time = time;
        info.dataSource = GeoInfo.SOURCE_GPS_PROVIDER;
        return info;
    }

    /**
     * Reads through the task's own SQLTrackHelper database, not through SqlHelper, so it sees the
     * rows the task wrote.
     */
    private static DataTable lines(GeoTaskNonStopTrackLocation task) throws Exception {
        return task.sqlHelper.dbInitializer.getDatabase().get_mn_table(
                "select LineNumber, DataSource, Latitude, Accuracy, PersonId from TrackData order by LineNumber");
    }

    /**
     * Joins one column's values with commas. Four rows numbered 0 to 3 give "0,1,2,3", and an
     * empty table gives "".
     */
    private static String column(DataTable table, String name) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < table.Rows().size(); i++)
            s.append(i == 0 ? "" : ",").append(table.Rows().get(i).getByName(name));
        return s.toString();
    }

    @Test
    public void fixesAndVisitLocationsAreStoredBetweenTheStartAndCancelLinesOfThePerson() throws Exception {
        GeoTaskNonStopTrackLocation task = startTracking(1);
        task.onLocationChanged(fix(55.75, 37.61, 20f, T0));
        task.saveScheduleCompleteLocationInTrackDatabase(fix(55.76, 37.62, 8f, T0 + 5000), 12L, "S_110");
        VelbetraApplication.Current().getGeoManager().cancelTaskById("CommonTrackLocationTask");

        DataTable lines = lines(task);
        assertEquals("0,1,2,3", column(lines, "LineNumber"));
        assertEquals("10,0,4,11", column(lines, "DataSource"));
        assertEquals("55.75", String.valueOf(lines.Rows().get(1).getByName("Latitude")));
        assertEquals("55.76", String.valueOf(lines.Rows().get(2).getByName("Latitude")));
        assertEquals("P7,P7,P7,P7", column(lines, "PersonId"));
    }

    @Test
    public void withinTheIntervalABetterFixRefinesTheLineAndAfterItOnlyAMoveStartsANewOne() throws Exception {
        GeoTaskNonStopTrackLocation task = startTracking(1);
        task.onLocationChanged(fix(55.7500, 37.61, 50f, T0));
        task.onLocationChanged(fix(55.7501, 37.61, 20f, T0 + 10000));   // better, same interval
        task.onLocationChanged(fix(55.7503, 37.61, 10f, T0 + 120000));  // about 30 m away
        task.onLocationChanged(fix(55.7550, 37.61, 10f, T0 + 180000));  // about 500 m away

        DataTable lines = lines(task);
        assertEquals("0,1,2", column(lines, "LineNumber"));
        assertEquals("55.7501", String.valueOf(lines.Rows().get(1).getByName("Latitude")));
        assertEquals("20.0", String.valueOf(lines.Rows().get(1).getByName("Accuracy")));
        assertEquals("55.755", String.valueOf(lines.Rows().get(2).getByName("Latitude")));
    }

    @Test
    public void periodicSavingStartsANewLineEachIntervalWithoutAMove() throws Exception {
        GeoTaskNonStopTrackLocation task = startTracking(2);
        task.onLocationChanged(fix(55.75, 37.61, 20f, T0));
        task.onLocationChanged(fix(55.75, 37.61, 20f, T0 + 61000));

        assertEquals("0,1,2", column(lines(task), "LineNumber"));
    }

    @Test
    public void anUploadSendsTheFinishedLinesAndDeletesThemOnceTheServerHasThem() throws Exception {
        File data = tmp.newFolder("onsync");
        OnSyncServer server = new OnSyncServer(0, data);
        server.start();
        try {
            GeoTaskNonStopTrackLocation task = startTracking(1);
            // The server URL and sync scheme are set after startTracking has loaded Pars, just
            // before any data is sent.
            MnGlobals.getInstance().Pars.OnlineServerUrl = server.getUrl();
            MnGlobals.getInstance().Pars.OnlineSyncScheme = "Main";
            task.onLocationChanged(fix(55.75, 37.61, 20f, T0));
            task.onLocationChanged(fix(55.76, 37.61, 20f, T0 + 61000));

            task.sendTrackData();
            long end = System.currentTimeMillis() + 20000;
            while (lines(task).Rows().size() > 1 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals("2", column(lines(task), "LineNumber"));
            String log = new String(Files.readAllBytes(new File(data, "received.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("UploadTrackData"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theUploadDeletesEveryPacketItRead() throws Exception {
        GeoTaskNonStopTrackLocation task = startTracking(2);
        SQLTrackHelper helper = task.sqlHelper;
        task.onLocationChanged(fix(55.75, 37.61, 20f, T0));
        helper.markDataForSend(null, null, null, 1);
        task.onLocationChanged(fix(55.75, 37.61, 20f, T0 + 61000));
        helper.markDataForSend(null, null, null, 2);
        helper.updateServerPacketNumber(0);

        // Packet 2 with a batch of 1 reads packets 1 and 2; both go once the server has them.
        int sent = helper.getDataForSend(2, 1).Rows().size();
        helper.deleteSendedData(2, 1);

        assertEquals(3, sent);
        assertEquals(0, lines(task).Rows().size());
    }
}
