/*
 * Exercises the data item layer against a real SQLite database opened through SqlHelper. Each test
 * writes stored methods (SQLQuery rows) and their tables through download, then gets items by
 * SelectId from a fresh MADataContext. Context values fill a method's #name# placeholders before
 * refresh or refreshNonQuery runs it. The tests then read fields by name and row, or change rows
 * with gotoRow, add and sortData. Every test relies on startApp having run first, since download
 * and all item reads go through the database it opens.
 */
package com.velbetra.agent.DataItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import SyncClient.Common.SqlHelper;

import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MASqlException;
import com.velbetra.agent.Helpers.VelbetraApplication;

import android.app.Application;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class DataItemTest {

	/** The app's start-up: globals and storage paths, then the main database (as VelbetraApplication.onCreate opens it). */
	@Before
	public void startApp() throws Exception {
		VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
		SqlHelper.Init();
	}


	/** Tables and stored queries as a sync Download writes them, then the reload that follows a sync. */
	private static void download(String... sql) throws Exception {
		// Statements run in the order given, so each table's create must come before its inserts.
		for (String s : sql)
			SqlHelper.ExecuteNonQuery(s, false);
		// Runs once, after all statements, so the reload sees every SQLQuery and SQLQueryColumn
		// row inserted above.
		VelbetraApplication.Current().getStorage().initialize();
	}

	@Test
	public void storedMethodRunsWithParameterAndReturnsRows() throws Exception {
		// With MinId set to 2, #MinId# makes the query return outlets 2 and 3 in id order, so the
		// current row after refresh is outlet 2. Only OutletId is marked as a key column.
		download("create table SQLQuery(SelectId varchar(100), SelectStmt varchar(4000))",
				"create table SQLQueryColumn(SelectId varchar(100), Name varchar(100), Action varchar, EditMode varchar, EditorMethod varchar,"
						+ " EditorObject varchar, EditorParam varchar, EditorType varchar, HdrText varchar, HorizontalAlignment integer,"
						+ " IsHidden integer, IsKeyColumn integer, RowIndex integer, Rules varchar, Style varchar, Type varchar,"
						+ " ViewOrder integer, Width integer, WidthPercent integer)",
				"create table Outlet(OutletId integer, Name varchar(50), Debt decimal(15,2), LastVisit datetime)",
				"insert into Outlet values (1, 'Киоск', 0, '2026-12-01 09:30:00')",
				"insert into Outlet values (2, 'Кафе \"Ёлка\"', 12.5, '2026-12-02 10:00:00')",
				"insert into Outlet values (3, 'Склад', 3, null)",
				"insert into SQLQuery values ('Outlet.List', 'select OutletId, Name, Debt, LastVisit from Outlet where OutletId >= #MinId# order by OutletId')",
				"insert into SQLQueryColumn(SelectId, Name, IsKeyColumn) values ('Outlet.List', 'OutletId', 1)");

		MADataContext context = new MADataContext();
		context.set("MinId", 2);
		DataItem outlets = context.getDataItem("Outlet.List");
		outlets.refresh();

		assertEquals(2, outlets.getRowsCount());
		assertEquals(2, outlets.getField("OutletId"));
		// The name, with embedded double quotes and non-Latin letters, must come back unchanged.
		assertEquals("Кафе \"Ёлка\"", outlets.getField("Name"));
		// The decimal column comes back as a Double, so outlet 3's whole-number debt on the second
		// row reads as 3.0.
		assertEquals(12.5, outlets.getField("Debt"));
		// The text datetime column is expected to be read as a Date; outlet 3 holds null there.
		assertTrue(outlets.getField("LastVisit") instanceof Date);
		assertEquals(3.0, outlets.getField("Debt", 1));
		// One key item, matching the single SQLQueryColumn row with IsKeyColumn 1.
		assertTrue(outlets.getRowKeyTemplate().getKeyItems().size() == 1);
	}

	@Test
	public void storedNonQueryReportsChangedRowsAndRollsBackWhenAStatementFails() throws Exception {
		// Visit.Close has two placeholders: #OldStatus# from the context, and {NewStatus}, whose
		// only source here is the tmpInputPars row with value '1'. Visit.Broken is two statements,
		// and the second names a table that does not exist.
		download("create table SQLQuery(SelectId varchar(100), SelectStmt varchar(4000))",
				"create table SQLQueryColumn(SelectId varchar(100), Name varchar(100))",
				"create table tmpInputPars(Name varchar(50), Value varchar(50))",
				"create table Visit(VisitId integer, Status integer)",
				"insert into Visit values (1, 0)", "insert into Visit values (2, 0)", "insert into Visit values (3, 5)",
				"insert into tmpInputPars values ('NewStatus', '1')",
				"insert into SQLQuery values ('Visit.Close', 'update Visit set Status = {NewStatus} where Status = #OldStatus#')",
				"insert into SQLQuery values ('Visit.Broken', 'update Visit set Status = 9; insert into NoSuchTable values (1)')",
				"insert into SQLQuery values ('Visit.Status', 'select Status, count(*) as Cnt from Visit group by Status order by Status')");
		MADataContext context = new MADataContext();
		context.set("OldStatus", 0);

		// Visits 1 and 2 have status 0, so two rows change; visit 3, with status 5, does not.
		assertEquals(2, context.getDataItem("Visit.Close").refreshNonQuery());
		try {
			context.getDataItem("Visit.Broken").refreshNonQuery();
			fail();
		} catch (MASqlException ex) {
			// The exception carries the failing SQL text, which shows that the second statement is
			// the one that failed.
			assertTrue(ex.getSqlQuery().contains("NoSuchTable"));
		}

		DataItem status = context.getDataItem("Visit.Status");
		// The grouped counts prove the rollback. Had the update to 9 been kept, there would be one
		// group (9, 3). Rolled back, the statuses are 1, 1, 5, giving groups (1, 2) and (5, 1).
		status.refresh();
		assertEquals(2, status.getRowsCount());
		assertEquals(1, status.getField("Status"));
		assertEquals(2, status.getField("Cnt"));
		assertEquals(5, status.getField("Status", 1));
	}

	@Test
	public void rowAddedToARefreshedItemIsShownAtItsPlace() throws Exception {
		download("create table SQLQuery(SelectId varchar(100), SelectStmt varchar(4000))",
				"create table SQLQueryColumn(SelectId varchar(100), Name varchar(100))",
				"create table Outlet(OutletId integer, Name varchar(50))",
				"insert into Outlet values (1, 'Киоск')", "insert into Outlet values (2, 'Склад')",
				"insert into SQLQuery values ('Outlet.List', 'select OutletId, Name from Outlet order by OutletId')");
		DataItem outlets = new MADataContext().getDataItem("Outlet.List");
		outlets.refresh();

		// A new row inserted before the second one shows between the two, and the second moves down.
		outlets.gotoRow(1);
		// gotoRow(1) made outlet 2, the second data row, current, so add places the new row, whose
		// OutletId is null, at that index.
		outlets.add();
		assertEquals(3, outlets.getRowsCount());
		// The row count and the visible count both grow to 3, so the added row is part of the
		// view.
		assertEquals(3, outlets.getVisibleRowsCount());
		assertEquals(1, outlets.getFieldInViewRow("OutletId", 0));
		assertEquals(null, outlets.getFieldInViewRow("OutletId", 1));
		assertEquals(2, outlets.getFieldInViewRow("OutletId", 2));
	}

	@Test
	public void rowAddedToASortedItemKeepsEveryOtherRowOnce() throws Exception {
		download("create table SQLQuery(SelectId varchar(100), SelectStmt varchar(4000))",
				"create table SQLQueryColumn(SelectId varchar(100), Name varchar(100))",
				"create table Outlet(OutletId integer, Name varchar(50))",
				"insert into Outlet values (1, 'Киоск')", "insert into Outlet values (2, 'Склад')",
				"insert into Outlet values (3, 'Кафе')",
				"insert into SQLQuery values ('Outlet.List', 'select OutletId, Name from Outlet order by OutletId')");
		DataItem outlets = new MADataContext().getDataItem("Outlet.List");
		outlets.refresh();
		// The value 2 for OutletId gives descending order, as the shown order 3, 2, 1 in the
		// assertions below tells. The list passed next gives the order of the sort keys.
		LinkedHashMap<String, Integer> byIdDescending = new LinkedHashMap<String, Integer>();
		byIdDescending.put("OutletId", 2);
		outlets.sortData(byIdDescending, new ArrayList<String>(byIdDescending.keySet()));

		// Shown 3, 2, 1; a row added at the second data row shows once and 3, 2, 1 stay shown once each.
		outlets.gotoRow(1);
		// Data order is still 1, 2, 3, so gotoRow(1) selected outlet 2. The new row shows just
		// above it, at view position 1, and none of the three outlets is shown twice or dropped.
		outlets.add();
		assertEquals(4, outlets.getVisibleRowsCount());
		assertEquals(3, outlets.getFieldInViewRow("OutletId", 0));
		assertEquals(null, outlets.getFieldInViewRow("OutletId", 1));
		assertEquals(2, outlets.getFieldInViewRow("OutletId", 2));
		assertEquals(1, outlets.getFieldInViewRow("OutletId", 3));
	}
}
