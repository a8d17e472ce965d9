/*
 * Creates or upgrades the local RouteData SQLite table that stores calculated routes. The
 * constructor fills the column-to-type map and the three primary key names. initRouteDatabase then
 * opens the database and either builds the table from that map or adds any missing columns,
 * returning a failure instead of throwing it. getDatabase returns null until initRouteDatabase has
 * opened a database.
 */
package com.velbetra.agent.routestorage;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RouteDatabaseInitializer {
    /**
     * Maps each column name to its SQL type. It drives both table creation and the column upgrade,
     * and its size of nine is the expected column count.
     */
    private HashMap<String, String> fields = null;
    /**
     * Composite primary key, giving one row per person, plan date and route number.
     */
    private ArrayList<String> keyFields = null;
    private MADatabase routeDatabase = null;

    public RouteDatabaseInitializer() {
        fillTableFields();
    }

    public MADatabase getDatabase() {
        return routeDatabase;
    }

    private void fillTableFields(){
        fields = new HashMap<String, String>();
        keyFields = new ArrayList<String>();
        //Table keys
        keyFields.add("PersonId");
        keyFields.add("PlanDate");
        keyFields.add("RouteNumber");

        //Table fields
        fields.put("Name", "varchar");
        fields.put("CalculationDate", "datetime");
        fields.put("PersonId", "varchar");
        fields.put("PlanDate", "datetime");
        fields.put("RouteNumber", "integer");
        fields.put("JSONString", "varchar");
        fields.put("IsCurrent", "integer");
        fields.put("IsShown", "integer");
        fields.put("WaypointsId", "varchar");
    }

    /**
     * Returns null on success, or else the caught exception. A failed call can still leave
     * routeDatabase set to a database that was opened before the failure.
     */
    public jsqlite.Exception initRouteDatabase(){
        jsqlite.Exception err = null;
        try{
            openRouteDatabase();
            if (!isRouteTableExists()){
                createRouteTable();
            } else {
                upgradeRouteTable();
            }
        }
        catch (jsqlite.Exception ex){
            err = ex;
        }
        return err;
    }

    /**
     * Any database already held is closed first, with close errors ignored, so a re-init replaces
     * it.
     */
    private void openRouteDatabase() throws jsqlite.Exception {
        //Open CalcRoute local database
        if (routeDatabase != null) {
            try {
                routeDatabase.close();
            } catch (jsqlite.Exception ignored) {
            }
            routeDatabase = null;
        }
        routeDatabase = new MADatabase();
        routeDatabase.open(MnGlobals.getInstance().Pars.GetRouteDatabaseName(), 1);
        // synchronous = 1 is SQLite's NORMAL mode.
        routeDatabase.exec("PRAGMA synchronous  = 1", null);
        routeDatabase.exec("PRAGMA temp_store_directory = '" + MnGlobals.getInstance().Pars.TempPath + "'", null);
    }

    private boolean isRouteTableExists() throws jsqlite.Exception {
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='RouteData'";
        DataTable dt = routeDatabase.get_mn_table(query);
        // True only if sqlite_master returned a row with a non-empty name.
        return dt.Rows().size() != 0 && dt.Columns().columnExists("name")
                && !CmnUtil.IsNullOrEmpty(dt.Rows().get(0).getByName("name"));
    }

    /**
     * Builds e.g. "create table if not exists RouteData(Name varchar, ..., PersonId varchar
     * ,PRIMARY KEY(PersonId, PlanDate, RouteNumber))". Column order follows HashMap iteration and
     * is not fixed.
     */
    private void createRouteTable() throws jsqlite.Exception {
        String query = "create table if not exists RouteData(";
        String delimeter = "";

        //Fill table fields
        for (Map.Entry<String, String> field : fields.entrySet()) {
            query += String.format("%s%s %s", delimeter, field.getKey(), field.getValue());
            delimeter = ", ";
        }

        query += " ,PRIMARY KEY(";

        //add keys
        delimeter = "";
        for (String key : keyFields){
            query += String.format("%s%s", delimeter, key);
            delimeter = ", ";
        }
        query += "))";

        //create table
        routeDatabase.exec(query, null);
    }

    /**
     * Adds each mapped column the existing table lacks; e.g. an eight-column table without
     * WaypointsId gets "alter table RouteData add column WaypointsId varchar". Columns are never
     * dropped or retyped.
     */
    private void upgradeRouteTable() throws jsqlite.Exception {
        if (isNeedUpgradeRouteTable()){
            String query = "select * from RouteData LIMIT 1";
            DataTable table = routeDatabase.get_mn_table(query);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!table.Columns().columnExists(field.getKey())) {
                    query = String.format("alter table RouteData add column %s %s", field.getKey(), field.getValue());
                    routeDatabase.exec(query, null);
                }
            }
        }
    }

    private boolean isNeedUpgradeRouteTable() throws jsqlite.Exception {
        String query = "select * from RouteData LIMIT 1";
        DataTable table = routeDatabase.get_mn_table(query);
        // Only the column count is compared, so the upgrade runs when the table has either more or
        // fewer columns than the map lists.
        return table.Columns().size() != fields.size();
    }

    /**
     * Probes the open database and throws when none is open or the query fails; RouteStorageHelper
     * treats that as a reason to re-init.
     */
    public void executeCheckQuery() throws jsqlite.Exception {
        if (routeDatabase == null){
            throw new jsqlite.Exception("RouteData Db is null");
        }
        String query= "SELECT COUNT(*) FROM RouteData";
        routeDatabase.exec(query, null);
    }
}
