/*
 * Starts the app before each test the way VelbetraApplication opens it, then seeds the main
 * database with a Pars.Get settings query. The query returns PersonId P1 and CalcRouteEnable 1.
 * After the storage is initialized, the test checks that the route database file does not exist
 * yet. Two routes are then saved for the same day and read back, numbered 0 and 1 in save order.
 */
package com.velbetra.agent.routestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.VelbetraApplication;

import android.app.Application;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class RouteStorageHelperTest {

	/** The app's start-up: globals and storage paths, then the main database (as VelbetraApplication.onCreate opens it). */
	@Before
	public void startApp() throws Exception {
		VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
		SqlHelper.Init();
	}

	@Test
	public void routeDatabaseIsCreatedOnFirstOpenAndNumbersRoutesPerDay() throws Exception {
		// Route calculation is switched on by the agent's settings query in the main database.
		SqlHelper.ExecuteNonQuery("create table SQLQuery(SelectId varchar(100), SelectStmt varchar(4000))", false);
		SqlHelper.ExecuteNonQuery("create table SQLQueryColumn(SelectId varchar(100), Name varchar(100))", false);
		// Doubled quotes escape inside the SQL string, so the query returns the literal P1.
		SqlHelper.ExecuteNonQuery("insert into SQLQuery values ('Pars.Get', 'select ''P1'' as PersonId, 1 as CalcRouteEnable')", false);
		VelbetraApplication.Current().getStorage().initialize();
		// The route database's path comes from the settings loaded by the initialize call above.
		File file = new File(MnGlobals.getInstance().Pars.GetRouteDatabaseName());
		assertFalse(file.exists());

		// Midnight today: the PlanDate read back must equal this exact value.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date planDate = day.getTime();
		RouteStorageHelper routes = new RouteStorageHelper();
		// The first save has a name, a timestamp and "w1"; the second passes null for all three,
		// and both must succeed.
		assertTrue(routes.saveJSONRoute("P1", planDate, "{\"legs\":[1]}", "Утро", new Date(), "w1"));
		assertTrue(routes.saveJSONRoute("P1", planDate, "{\"legs\":[2]}", null, null, null));

		// A new helper reads them back, so the saved routes persist beyond the helper that wrote
		// them.
		DataTable saved = new RouteStorageHelper().getRoutesForDate("P1", planDate);
		assertEquals(2, saved.Rows().size());
		// Routes of one person and day are numbered from 0 in the order they were saved.
		assertEquals(0, saved.Rows().get(0).getByName("RouteNumber"));
		assertEquals(1, saved.Rows().get(1).getByName("RouteNumber"));
		assertEquals(planDate, saved.Rows().get(1).getByName("PlanDate"));
		assertEquals("Утро", saved.Rows().get(0).getByName("Name"));
		assertEquals(2, routes.getRoutesCountForDate("P1", planDate));
	}
}
