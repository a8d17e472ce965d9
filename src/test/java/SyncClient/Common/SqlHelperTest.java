/*
 * SqlHelper.insertDataTableInDB is checked against a database opened the way the application opens
 * it at start. Received columns with no counterpart in the target table are not stored. A null in
 * a NOT NULL text column is written as an empty string. An insert that fails leaves the table with
 * no rows.
 */
package SyncClient.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbetra.agent.DataItem.DataColumn;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.VelbetraApplication;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SqlHelperTest {

	/** The app's start-up: globals and storage paths, then the main database (as VelbetraApplication.onCreate opens it). */
	@Before
	public void startApp() throws Exception {
		VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
		SqlHelper.Init();
	}

	/**
	 * Fills a new row by position, value i into column i, so values must follow the order the
	 * columns were added. The row joins the table only after it is filled.
	 */
	private static DataRow row(DataTable table, Object... values) {
		DataRow row = table.Rows().newRow();
		for (int i = 0; i < values.length; i++)
			row.set(i, values[i]);
		table.Rows().add(row);
		return row;
	}

	@Test
	public void receivedTableIsStoredIntoMatchingColumnsWithEmptyTextForNotNullNulls() throws Exception {
		assertTrue(SqlHelper.IsEmptyDB());
		SqlHelper.ExecuteNonQuery("create table Goods(GoodsId integer primary key, Name varchar(50) not null, Price decimal(15,2))", false);
		DataTable received = new DataTable();
		String[] names = { "GoodsId", "Name", "Price", "Remark" };
		// Remark has no column in Goods, so it exercises the dropping of unmatched columns.
		int[] types = { DataColumn.TYPE_INT, DataColumn.TYPE_TEXT, DataColumn.TYPE_REAL, DataColumn.TYPE_TEXT };
		for (int i = 0; i < names.length; i++) {
			received.Columns().addColumn(names[i]);
			received.Columns().get(i).setType(types[i]);
		}
		// Row 1 puts null into the NOT NULL Name column, which should come back as "". Row 2
		// leaves the nullable Price null, which should stay null.
		row(received, 1, null, 2.5, "not stored");
		row(received, 2, "Чай", null, null);

		// Insert-or-replace mode; the method reports success as true.
		assertTrue(SqlHelper.insertDataTableInDB(received, "Goods", SqlHelper.STR_INSERT_OR_REPLACE_MODE));

		DataTable stored = SqlHelper.ExecuteMnQuery("select GoodsId, Name, Price from Goods order by GoodsId", false);
		assertEquals(2, stored.Rows().size());
		assertEquals("", stored.Rows().get(0).get(1));
		// The decimal Price comes back as the double 2.5.
		assertEquals(2.5, stored.Rows().get(0).get(2));
		assertEquals("Чай", stored.Rows().get(1).get(1));
		assertNull(stored.Rows().get(1).get(2));
		// Goods still has three columns, so Remark was dropped rather than added to the table.
		assertEquals(3, SqlHelper.GetTableColumns("Goods").size());
	}

	@Test
	public void failedInsertReportsFalseAndStoresNoRow() throws Exception {
		SqlHelper.ExecuteNonQuery("create table Goods(GoodsId integer primary key, Name varchar(50))", false);
		DataTable received = new DataTable();
		received.Columns().addColumn("GoodsId");
		received.Columns().get(0).setType(DataColumn.TYPE_INT);
		received.Columns().addColumn("Name");
		received.Columns().get(1).setType(DataColumn.TYPE_TEXT);
		row(received, 1, "Чай");
		// Both rows use key 1.
		row(received, 1, "Кофе");

		// The second row repeats the key, so the plain insert fails and the whole table is rolled back.
		assertFalse(SqlHelper.insertDataTableInDB(received, "Goods", SqlHelper.STR_INSERT_MODE));
		// Zero rows means the first row, which would have fitted on its own, was rolled back as
		// well.
		assertEquals(0, SqlHelper.ExecuteMnQuery("select * from Goods", false).Rows().size());
	}
}
