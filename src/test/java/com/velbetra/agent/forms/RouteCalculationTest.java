/*
 * Runs the map route form end to end against local servers. Each test starts a sync server and an
 * online server on free ports, runs a Full sync as agent 1005 with a directions URL in the
 * settings, and opens the route map from the start screen. It then presses calculate through the
 * route settings screen. The success test waits for a polyline, then checks the stored route JSON,
 * the toast and the drawn points, and reopens the form to see the route read back from storage.
 * The failure test points at a stopped server and expects an error alert and no stored route.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.routestorage.RouteStorageHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.DirectionsServer;
import stubs.server.OnSyncServer;
import stubs.server.SyncServer;

/** The route map's calculation from the start screen, against the directions stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RouteCalculationTest {
    /**
     * The agent code goes into the settings through configure and is also the key that
     * storedRoutes uses to read routes back.
     */
    private static final String AGENT = "1005";
    private SyncServer server;
    private OnSyncServer online;
    /**
     * Only the success test assigns this field; the failure test keeps its stopped server in a
     * local, hence the null check in tearDown.
     */
    private DirectionsServer directions;

    @After
    public void tearDown() throws Exception {
        // Both tests go through openRouteMap, which starts these two servers, so both are set by
        // the time teardown runs.
        server.stop();
        online.stop();
        if (directions != null) directions.stop();
        // Drops the queue database so the next test's Full sync does not see this test's queued
        // work.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    /** A Full sync as agent 1005, whose parameters turn route calculation on and the old route forms off. */
    private RouteListMap openRouteMap(String directionsUrl) throws Exception {
        // The database is cleared before syncing as well as after, so this test does not depend on
        // an earlier teardown having run.
        LongTaskServiceTest.forgetQueueDatabase();
        // Port 0 lets the server take a free port; getUrl then reports it, which is why configure
        // receives server.getUrl().
        server = new SyncServer(0, SyncedStart.copyOfSyncData());
        server.start();
        File onlineData = SyncedStart.copyOfOnlineData();
        online = new OnSyncServer(0, onlineData);
        online.start();
        // The extra keys are appended as raw settings XML. They send online calls to the second
        // server and route requests to directionsUrl.
        SyncedStart.configure(server.getUrl(), AGENT, "<key name=\"OnlineServerUrl\" value=\"" + online.getUrl() + "\"/>"
                + "<key name=\"DirectionsUrl\" value=\"" + directionsUrl + "\"/>");
        StartForm start = SyncedStart.launch();
        SyncedStart.fullSync(SyncedStart.openSync(start));
        start.findViewById(R.id.btn_route_list).performClick();
        // The route button's intent is captured rather than launched. Building RouteListMap from
        // it with visible() attaches its views, including the map.
        RouteListMap routes = Robolectric.buildActivity(RouteListMap.class, shadowOf(start).getNextStartedActivity()).setup().visible().get();
        SyncedStart.idle();
        return routes;
    }

    /** The action bar's link opens the route settings; their calculate button hands the request back to the form. */
    private void calculate(RouteListMap routes) throws Exception {
        // The action bar link starts the settings screen for a result, and the test builds that
        // screen itself from the captured intent.
        SyncedStart.operation(routes, "actionBar.lnkCalcRoute");
        Intent settingsIntent = shadowOf(routes).getNextStartedActivityForResult().intent;
        RouteSettingsActivity settings = Robolectric.buildActivity(RouteSettingsActivity.class, settingsIntent).setup().get();
        SyncedStart.idle();
        settings.findViewById(R.id.calc_route_button).performClick();
        // The calculate button finishes the settings screen. Its result code and intent are then
        // handed to the route form by hand, as Android would on return.
        assertTrue(settings.isFinishing());
        shadowOf(routes).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static DataTable storedRoutes(RouteListMap routes) throws Exception {
        // PlanDate is taken from the form's context, so the query reads the same day the form
        // calculated for.
        return new RouteStorageHelper().getRoutesForDate(AGENT, (Date) routes.getFormManager().getContext().get("PlanDate"));
    }

    @SuppressWarnings("unchecked")
    private static List<Polyline> polylines(RouteListMap routes) throws Exception {
        // getPolylines is fetched with getDeclaredMethod, and setAccessible lets the call through
        // even if the method is not public.
        Method m = GoogleMap.class.getDeclaredMethod("getPolylines");
        m.setAccessible(true);
        return (List<Polyline>) m.invoke(routes.getMap());
    }

    @Test
    public void theDaysRouteIsCalculatedStoredAndDrawn() throws Exception {
        directions = new DirectionsServer(0, null);
        directions.start();
        RouteListMap routes = openRouteMap(directions.getUrl());
        // The map page is shown before calculating, and polylines later reads the lines from
        // routes.getMap().
        routes.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        SyncedStart.idle();
        calculate(routes);
        // The request completes asynchronously, so the loop alternates idling the looper with
        // sleeping. It gives up after 200 rounds of 50 ms, about 10 s, after which the asserts
        // below fail if no line appeared.
        for (int i = 0; i < 200 && polylines(routes).isEmpty(); i++) {
            SyncedStart.idle();
            Thread.sleep(50);
        }
        SyncedStart.idle();

        // One route through the day's two outlets, with the stand-in's great-circle distance.
        DataTable stored = storedRoutes(routes);
        assertEquals(1, stored.Rows().size());
        JSONObject leg = new JSONObject(stored.Rows().get(0).getByName("JSONString").toString()).getJSONArray("legs").getJSONObject(0);
        // The distance value is in metres in the stored directions JSON; the same 1138 m appears
        // in the toast rounded to 1.1 km.
        assertEquals(1138, leg.getJSONObject("distance").getInt("value"));
        // Its length and time on the way (1138 m at driving speed) show as the new route's information.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Длина маршрута 1.1 км, в пути 2 мин"));

        // Drawn on the map from the first outlet to the second.
        List<Polyline> lines = polylines(routes);
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        // The first point's latitude and the last point's longitude are matched to within 1e-5,
        // which ties the line to the first and second outlets.
        assertEquals(55.75120, points.get(0).latitude, 1e-5);
        assertEquals(37.60530, points.get(points.size() - 1).longitude, 1e-5);

        // Read back from the store on the next opening of the form.
        RouteListMap again = Robolectric.buildActivity(RouteListMap.class, routes.getIntent()).setup().visible().get();
        again.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        SyncedStart.idle();
        assertEquals(1, polylines(again).size());
    }

    @Test
    public void aFailedRequestStoresNothing() throws Exception {
        // The stand-in has stopped: the request fails and the form says so.
        DirectionsServer gone = new DirectionsServer(0, null);
        // The server is started and at once stopped, so its URL names a port with nothing
        // listening and the request fails.
        gone.start();
        gone.stop();
        RouteListMap routes = openRouteMap(gone.getUrl());
        calculate(routes);
        // The loop waits while the latest dialog is still the progress dialog, for up to 200
        // rounds of 50 ms; the failure replaces it with the error alert.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog; i++) {
            SyncedStart.idle();
            Thread.sleep(50);
        }
        // The alert must carry the message looked up under the send-request error key.
        assertEquals(SyncClient.MnGlobals.str("dbr_routeError_errorSendRequest"),
                SyncedStart.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, storedRoutes(routes).Rows().size());
    }
}
