/*
 * Checks that the supervisor's route form puts markers on the map only for persons in its person
 * filter. Setup fills a form database with the main person's route lines, a PersonRoute table with
 * visits of three persons, and a Person table holding two of them. It also adds the query methods
 * and elements the form uses, including a search that matches PersonId inside a comma-wrapped
 * region string. The test checks the main person and region string, moves the camera over the
 * outlets, and taps two visits. A listed person's marker opens an info window that Back closes,
 * while the unlisted person's spot opens nothing, so Back finishes the form.
 */
package com.velbetra.agent.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velbetra.agent.forms.RouteMapScreen.findMapView;
import static com.velbetra.agent.forms.RouteMapScreen.idle;
import static com.velbetra.agent.forms.RouteMapScreen.tap;

import android.app.Application;

import com.google.android.gms.maps.CameraUpdateFactory;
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

/** The supervisor's route form: the routes of the chosen persons on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class RouteListMapSVTest {

    @Before
    public void setUp() throws Exception {
        FormDatabase.create(RuntimeEnvironment.getApplication());
        SqlHelper.ExecuteNonQuery("create table RouteLine (PlanDate text, ClientAddressId text, ClientAddressName text,"
                + " Location text, Latitude real, Longitude real, RouteOrder integer, PersonId text)", false);
        SqlHelper.ExecuteNonQuery("create table PersonRoute (PlanDate text, ClientAddressId text, ClientAddressName text,"
                + " Latitude real, Longitude real, PersonId text)", false);
        SqlHelper.ExecuteNonQuery("create table Person (PersonId text, Name text, IsMainPerson integer, RouteMarkerColorId integer)", false);
        // PPCWorkplaceId 1 makes getRoutesForm return RouteListMapSV, as the first assert checks.
        FormDatabase.method("Pars.Get", "select 'P7' as PersonId, 1 as PPCWorkplaceId, '0' as UseOldRouteForms");
        FormDatabase.method("FormElementSettings.List",
                "select ElementId, ApplicationVersion, ElementType, MethodName, DisplayField, Rules,"
                        + " DependentElements, ExtendedData, ValueField, LinkedFormId, LineOrder"
                        + " from FormElement where FormId = #FormId# order by LineOrder");
        FormDatabase.method("Route.Dates", "select distinct PlanDate from RouteLine order by PlanDate");
        FormDatabase.method("Route.Lines", "select ClientAddressId, RouteOrder, ClientAddressName, Location, Latitude, Longitude"
                + " from RouteLine where PlanDate = #PlanDate# order by RouteOrder");
        FormDatabase.method("Person.List", "select PersonId, Name, IsMainPerson, RouteMarkerColorId from Person order by PersonId");
        // The region string is wrapped in commas, so each id matches only whole. With ',P5,P7,'
        // the pattern '%,P5,%' matches and '%,P9,%' does not, and P7 would not match an id such as
        // P70.
        FormDatabase.method("CRMJobSchedule.SearchRouteByPersons", "select ClientAddressId, ClientAddressName,"
                + " Latitude, Longitude, PersonId from PersonRoute where PlanDate = #PlanDate#"
                + " and #PersonRegion# like '%,' || PersonId || ',%'");
        FormDatabase.column("Person.List", "PersonId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Person.List", "Name", null, 1, 0, 0, 1, null);
        FormDatabase.column("Route.Dates", "PlanDate", null, 1, 1, 0, 0, null);
        FormDatabase.column("Route.Lines", "ClientAddressId", null, 1, 1, 1, 0, null);
        FormDatabase.column("Route.Lines", "RouteOrder", null, 1, 0, 0, 1, null);
        FormDatabase.column("Route.Lines", "ClientAddressName", null, 1, 0, 0, 2, null);
        FormDatabase.column("Route.Lines", "Location", null, 1, 0, 0, 3, null);
        FormDatabase.element("RouteListMapSV", "dateComboBox", "ComboBox", "Route.Dates", "PlanDate", "PlanDate=PlanDate", null, 1);
        // Both the person combo and the person filter load Person.List and show Name.
        FormDatabase.element("RouteListMapSV", "cbPersonSourceCombo", "ComboBox", "Person.List", "Name", null, null, 2);
        FormDatabase.element("RouteListMapSV", "personsFilter", "MultiSelCombo", "Person.List", "Name", null, null, 3);
        FormDatabase.element("RouteListMapSV", "linesGrid", "CustomGrid", "Route.Lines", null, null, "dateComboBox", 4);
        String columns = "PlanDate, ClientAddressId, ClientAddressName, Location, Latitude, Longitude, RouteOrder, PersonId";
        // The main person's own route line gives the lines grid a row for the date.
        FormDatabase.insert("RouteLine", columns, "2026-12-17T00:00:00", "A2", "Bakery", "Main st 9", 55.7600, 37.6200, 1, "P7");
        String personRoute = "PlanDate, ClientAddressId, ClientAddressName, Latitude, Longitude, PersonId";
        // There are three visits on the same date, for P5, P7 and P9. Only P5 and P7 get Person
        // rows below, so P9 never enters the region string.
        FormDatabase.insert("PersonRoute", personRoute, "2026-12-17T00:00:00", "A1", "Kiosk", 55.7500, 37.6100, "P5");
        FormDatabase.insert("PersonRoute", personRoute, "2026-12-17T00:00:00", "A2", "Bakery", 55.7600, 37.6200, "P7");
        FormDatabase.insert("PersonRoute", personRoute, "2026-12-17T00:00:00", "A4", "Cafe", 55.7580, 37.6180, "P9");
        FormDatabase.insert("Person", "PersonId, Name, IsMainPerson, RouteMarkerColorId", "P5", "Anna", 0, 2);
        // IsMainPerson 1 is what makes P7 the form's MainPersonId.
        FormDatabase.insert("Person", "PersonId, Name, IsMainPerson, RouteMarkerColorId", "P7", "Boris", 1, 3);
        FormDatabase.load();
    }

    @After
    public void tearDown() throws Exception {
        SqlHelper.CloseConnection();
    }

    @Test
    public void theMapShowsTheRoutesOfThePersonsOfTheFilterOnly() {
        assertEquals(RouteListMapSV.class, CmnUtil.getRoutesForm());
        RouteListMapSV form = Robolectric.buildActivity(RouteListMapSV.class).setup().visible().get();
        idle();
        assertEquals("P7", form.formContext.get("MainPersonId"));
        // The region string holds the two listed persons in PersonId order, with commas at both
        // ends; P9 has no Person row.
        assertEquals(",P5,P7,", form.getPersonRegions(false));

        form.viewPager.setCurrentItem(RouteListMapBase.INT_MAP_PAGE);
        idle();
        MapView mapView = findMapView(form.viewPager);
        GoogleMap map = mapView.getMap();
        // The camera is fixed between the outlets at zoom 14, so toScreenLocation gives on-screen
        // pixels for each tapped coordinate.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.755, 37.615), 14f));
        idle();

        // P5's outlet has a marker: its info window opens and Back closes it first
        tap(mapView, map.getProjection().toScreenLocation(new LatLng(55.75, 37.61)));
        // The first Back only closes the info window opened by the tap, so the form keeps running.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        // P9 is not in the person list: no marker opens, so Back leaves the form
        tap(mapView, map.getProjection().toScreenLocation(new LatLng(55.758, 37.618)));
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }
}
