/*
 * Opens the track SQLite database and makes sure its TrackData table has every column listed in
 * fillTableFields, keyed by PersonId, TrackDate and LineNumber. initTrackDatabase opens the
 * database, closing any earlier handle first, then either creates the table or adds the columns it
 * lacks. It returns a jsqlite exception instead of throwing it, and null on success. getDatabase
 * and executeCheckQuery rely on that call having opened the handle; executeCheckQuery deletes rows
 * whose PacketNumber is negative.
 */
package com.velbetra.agent.forms.GeoService;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrackDatabaseInitializer {

	private MADatabase trackDatabase = null;

	/**
	 * Maps each column name to its SQL type. Because HashMap iteration order is unspecified, the
	 * column order in the created table is not fixed.
	 */
	private HashMap<String, String> fields = null;
	private ArrayList<String> keyFields = null;

	public TrackDatabaseInitializer() {
		super();
		fillTableFields();
	}
	
	public MADatabase getDatabase() {
		return trackDatabase;
	}

	private void fillTableFields() {
		fields = new HashMap<String, String>();
		keyFields = new ArrayList<String>();
		keyFields.add("PersonId");
		keyFields.add("TrackDate");
		keyFields.add("LineNumber");
		fields.put("PersonId", "varchar");
		fields.put("TrackDate", "varchar");
		fields.put("LineNumber", "integer");
		fields.put("Accuracy", "decimal");
		fields.put("DataSource", "integer");
		fields.put("Latitude", "decimal");
		fields.put("Longitude", "decimal");
		fields.put("LocationTime", "integer");
		fields.put("LocationStatus", "varchar");
		fields.put("CompleteTime", "datetime");
		fields.put("PacketNumber", "integer");
		fields.put("ServerPacketNumber", "integer");
		fields.put("LocEnc", "varchar");
	}

	public jsqlite.Exception initTrackDatabase() {
		jsqlite.Exception error = null;
		try {
			openTrackDatabase();
			if (!isTrackTableExists()) {
				createTrackTable();
			} else {
				upgradeTrackTable();
			}
		} catch (jsqlite.Exception ex) {
			// Only jsqlite exceptions are turned into the return value; any other exception
			// propagates to the caller.
			error = ex;
		}
		return error;
	}

	private void openTrackDatabase() throws jsqlite.Exception {
		// Closing a previous handle lets init run again; an error on close is ignored and the
		// handle is replaced.
		if (trackDatabase != null) {
			try {
				trackDatabase.close();
			} catch (jsqlite.Exception ignored) {
			}
			trackDatabase = null;
		}
		trackDatabase = new MADatabase();
		trackDatabase.open(MnGlobals.getInstance().Pars.GetTrackDatabaseName(),
				1);
		// SQLite synchronous level 1 (NORMAL) syncs less often than FULL, and temporary files go
		// to the configured TempPath.
		trackDatabase.exec("PRAGMA synchronous  = 1", null);
		trackDatabase.exec("PRAGMA temp_store_directory = '"
				+ MnGlobals.getInstance().Pars.TempPath + "'", null);
	}

	private boolean isTrackTableExists() throws jsqlite.Exception {
		DataTable dt = trackDatabase
				.get_mn_table("SELECT name FROM sqlite_master WHERE type='table' AND name='TrackData'");
		// An empty result, or one lacking a "name" column, means the table is absent.
		if (dt.Rows().size() == 0 || !dt.Columns().columnExists("name"))
			return false;
		else
			return !CmnUtil.IsNullOrEmpty(dt.Rows().get(0).getByName("name"));
	}

	private void createTrackTable() throws jsqlite.Exception {
		// Builds, for example, "create table if not exists TrackData(PersonId varchar, ...
		// ,PRIMARY KEY(PersonId, TrackDate, LineNumber))".
		String query = "create table if not exists TrackData(";
		String delimiter = "";
		for (Map.Entry<String, String> field : fields.entrySet()) {
			query += String.format("%s%s %s", delimiter, field.getKey(),
					field.getValue());
			delimiter = ", ";
		}
		query += " ,PRIMARY KEY(";
		delimiter = "";
		for (String keyField : keyFields) {
			query += String.format("%s%s", delimiter, keyField);
			delimiter = ", ";
		}
		query += "))";
		trackDatabase.exec(query, null);
	}
	
	private void upgradeTrackTable() throws jsqlite.Exception {
		// Columns are only ever added, never dropped or retyped; existing rows keep their data.
		if (isNeedUpgradeTrackTable()) {
			DataTable dataTable = trackDatabase.get_mn_table("select * from TrackData LIMIT 1");
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (!dataTable.Columns().columnExists(field.getKey())) {
					String query = String.format("alter table TrackData add column %s %s", field.getKey(), field.getValue());
					trackDatabase.exec(query, null);
				}
			}
		}
	}
	
	private boolean isNeedUpgradeTrackTable() throws jsqlite.Exception {
		DataTable dataTable = trackDatabase.get_mn_table("select * from TrackData LIMIT 1");
		// Only the column counts are compared: a table with 12 columns against 13 fields is
		// upgraded, but one with 13 differently named columns is not.
		return dataTable.Columns().size() != fields.size();
	}

	public void executeCheckQuery() throws jsqlite.Exception {
		if (trackDatabase == null) {
			// Guards calls made before initTrackDatabase has opened the database.
			throw new jsqlite.Exception("Track Db is null");
		}
		String query = "DELETE FROM TrackData WHERE PacketNumber < 0";
		trackDatabase.exec(query, null);
	}

}
