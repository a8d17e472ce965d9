/*
 * Checks the manager's route form. The action bar date list switches the lines grid, the map
 * frames the day's outlets, Back closes an open info window before leaving, and the line action
 * deletes a visit. Setup fills one RouteLine table with two outlets on the first date and one on
 * the second. It also adds the query methods, grid columns and the two elements the form loads.
 * Each test builds RouteListMap directly and idles the main looper so the loaded rows reach the
 * views.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velbetra.agent.forms.RouteMapScreen.findMapView;
import static com.velbetra.agent.forms.RouteMapScreen.idle;
import static com.velbetra.agent.forms.RouteMapScreen.tap;

import android.app.Application;
import android.support.v7.app.ActionBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.FormEngine.FormDatabase;

import Common.CmnUtil;
import SyncClient.Common.SqlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manager's route form: the route lines of the chosen date, and their outlets on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class RouteListMapTest {

    @Before
    public void setUp() throws Exception {
        FormDatabase.create(RuntimeEnvironment.getApplication());
        SqlHelper.ExecuteNonQuery("create table RouteLine (PlanDate text, ClientAddressId text, ClientAddressName text,"
                + " Location text, Latitude real, Longitude real, RouteOrder integer)", false);
        // PPCWorkplaceId 0 makes getRoutesForm return RouteListMap, as the first test asserts.
        FormDatabase.method("Pars.Get", "select 'P7' as PersonId, 0 as PPCWorkplaceId, '0' as UseOldRouteForms");
        FormDatabase.method("FormElementSettings.List",
                "select ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,"
                        + " DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder"
                        + " from FormElement where FormId = #FormId# order by LineOrder");
        FormDatabase.method("Route.Dates", "select distinct PlanDate from RouteLine order by PlanDate");
        FormDatabase.method("Route.Lines", "select ClientAddressId, RouteOrder, ClientAddressName, Location, Latitude, Longitude"
                + " from RouteLine where PlanDate = #PlanDate# order by RouteOrder");
        // Deletion matches both outlet and date, so the same outlet on another date would stay on
        // that day's route.
        FormDatabase.method("CRMJobSchedule.Delete",
                "delete from RouteLine where ClientAddressId = #ClientAddressId# and PlanDate = #PlanDate#");
        FormDatabase.column("Route.Dates", "PlanDate", null, 1, 1, 0, 0, null);
        FormDatabase.column("Route.Lines", "ClientAddressId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Route.Lines", "RouteOrder", null, 1, 0, 0, 1, null);
        FormDatabase.column("Route.Lines", "ClientAddressName", null, 1, 0, 0, 2, null);
        FormDatabase.column("Route.Lines", "Location", null, 1, 0, 0, 3, null);
        FormDatabase.element("RouteListMap", "dateComboBox", "ComboBox", "Route.Dates", "PlanDate", "PlanDate=PlanDate", null, 1);
        // linesGrid names dateComboBox as its dependency, so its rows follow the chosen date.
        FormDatabase.element("RouteListMap", "linesGrid", "CustomGrid", "Route.Lines", null, null, "dateComboBox", 2);
        String columns = "PlanDate, ClientAddressId, ClientAddressName, Location, Latitude, Longitude, RouteOrder";
        FormDatabase.insert("RouteLine", columns, "2026-12-17T00:00:00", "A1", "Kiosk", "Main st 1", 55.7500, 37.6100, 1);
        FormDatabase.insert("RouteLine", columns, "2026-12-17T00:00:00", "A2", "Bakery", "Main st 9", 55.7600, 37.6200, 2);
        FormDatabase.insert("RouteLine", columns, "2026-12-18T00:00:00", "A3", "Market", "Park ave 3", 55.8000, 37.7000, 1);
        FormDatabase.load();
    }

    @After
    public void tearDown() throws Exception {
        SqlHelper.CloseConnection();
    }

    @Test
    public void theRouteFormShowsTheLinesOfTheDateAndTheirOutletsOnTheMap() {
        assertEquals(RouteListMap.class, CmnUtil.getRoutesForm());

        RouteListMap form = Robolectric.buildActivity(RouteListMap.class).setup().visible().get();
        idle();
        // The date combo appears as an action bar list in list navigation mode, with one item for
        // each of the two distinct dates.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, form.formActionBar.getNavigationMode());
        assertEquals(2, form.formActionBar.getNavigationItemCount());
        // The first date is chosen at start, which shows its two lines.
        assertEquals(2, form.linesGrid.getDataItem().getRowsCount());

        // Item 1 loads the second date, whose only line is Market. Item 0 switches back so the map
        // below shows the two-outlet day.
        form.onNavigationItemSelected(1, 1);
        idle();
        assertEquals("Market", form.linesGrid.getDataItem().getField("ClientAddressName", 0));
        form.onNavigationItemSelected(0, 0);
        idle();

        form.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        idle();
        MapView mapView = findMapView(form.viewPager);
        GoogleMap map = mapView.getMap();
        // the camera frames the two outlets of the route
        LatLng target = map.getCameraPosition().target;
        assertEquals(55.755, target.latitude, 1e-6);
        assertEquals(37.615, target.longitude, 1e-6);

        // a tap on an outlet's marker opens its info window; Back closes it before leaving
        tap(mapView, map.getProjection().toScreenLocation(new LatLng(55.75, 37.61)));
        // The first Back closes the info window and the form stays open; the second finishes it.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    public void theLineActionRemovesTheVisitOfTheLineFromTheRouteOfTheChosenDate() {
        RouteListMap form = Robolectric.buildActivity(RouteListMap.class).setup().visible().get();
        idle();
        // Row 1 is Bakery with RouteOrder 2. After the delete and reload only Kiosk remains for
        // that date.
        form.linesGrid.setSelectedRow(1);
        form.onDeleteOutlet(null);
        idle();

        assertEquals(1, form.linesGrid.getDataItem().getRowsCount());
        assertEquals("Kiosk", form.linesGrid.getDataItem().getField("ClientAddressName", 0));
    }
}
