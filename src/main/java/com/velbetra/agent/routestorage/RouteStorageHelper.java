/*
 * Stores and reads calculated routes in the RouteData table, keyed by person and plan date.
 * Construction runs init, which prepares the database through RouteDatabaseInitializer and purges
 * routes older than the day limit. If opening fails with a "malformed" or "encrypted" message,
 * init first moves the file aside and recreates it. Saving a route assigns the next route number
 * for that person and date. saveCurrentRoute and saveShownRoute each clear a flag for the whole
 * person/date group before setting it on one route. Prepared statements go through execStatement,
 * which steps them to completion and closes them.
 */
package com.velbetra.agent.routestorage;

import Common.CmnUtil;

import SyncClient.Common.FileHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;

import java.util.Date;

import jsqlite.Stmt;

public class RouteStorageHelper {

    RouteDatabaseInitializer dbInitializer;
    /**
     * Result of the last init, read by checkDataBase.
     */
    private boolean initSucceeded;
    /**
     * Default age in days used by deleteOldRoutes when no limit is passed.
     */
    private static final int DAYS_LIMIT = 60;

    public RouteStorageHelper(){
        init();
    }

    private void init(){
        if (dbInitializer == null) {
            dbInitializer = new RouteDatabaseInitializer();
        }
        jsqlite.Exception initErr = dbInitializer.initRouteDatabase();
        if (initErr != null){
            LogHelper.ExceptionWrite(initErr);
            // Only these two messages lead to moving the file aside and retrying once; any other
            // error leaves initSucceeded false.
            if (initErr.getMessage().contains("malformed") || initErr.getMessage().contains("encrypted")){
                deleteCorruptedDB();
                initErr = dbInitializer.initRouteDatabase();
            }
        }
        initSucceeded = (initErr == null);
        if (initErr != null){
            LogHelper.ExceptionWrite(initErr);
        } else {
            try {
                // The purge runs only after a successful init. A purge failure is logged and does
                // not change initSucceeded.
                deleteOldRoutes(null);
            }
            catch (jsqlite.Exception ex){
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    /**
     * A failing check query triggers a full re-init. Returns false when the last init failed or
     * no database object exists afterwards.
     */
    public boolean checkDataBase(){
        boolean ok = true;
        if ((dbInitializer == null) || (dbInitializer.getDatabase() == null)) {
            init();
            if (!initSucceeded || dbInitializer.getDatabase() == null) {
                ok = false;
            }
        } else {
            try {
                dbInitializer.executeCheckQuery();
            } catch (jsqlite.Exception ex){
                // A failing probe forces a full re-init, while a passing probe leaves
                // initSucceeded unchanged.
                init();
            }
            if (!initSucceeded || dbInitializer.getDatabase() == null){
                ok = false;
            }
        }
        return ok;
    }


    /**
     * Returns false without writing when personId or JSONString is empty, planDate is null, or the
     * max query yields no cell. Otherwise it inserts with IsCurrent and IsShown set to 0 and
     * returns true.
     */
    public boolean saveJSONRoute(String personId, Date planDate, String JSONString, String name, Date calculationDate, String waypointsId) throws jsqlite.Exception {
        if (CmnUtil.IsNullOrEmpty(personId) || CmnUtil.IsNullOrEmpty(JSONString) || planDate == null){
            return false;
        }
        // Single quotes in personId are doubled to form the SQL literal.
        String query = String.format("SELECT CAST(MAX(RouteNumber) AS INT) FROM RouteData WHERE PersonId = '%s' AND PlanDate = '%s'", personId.replace("'", "''"), CmnUtil.DateToSQLString(planDate));
        DataTable temp = dbInitializer.getDatabase().get_mn_table(query);
        if ((temp.Columns().size() == 0) || (temp.Rows().size() == 0)) {
            return false;
        }
        // MAX over no rows is NULL, so the first route for a person and date gets 0. With routes 0
        // and 1 stored, the max is 1 and the new route gets 2.
        Integer lastCalculation = (Integer) temp.Rows().get(0).get(0);
        if (lastCalculation == null){
            lastCalculation = 0;
        } else {
            lastCalculation++;
        }
        query = "INSERT INTO RouteData (PersonId, PlanDate, RouteNumber, JSONString, IsCurrent, IsShown, Name, CalculationDate, WaypointsId) values (?, ?, ?, ?, 0, 0, ?, ?, ?)";
        Stmt stmt;
        stmt = dbInitializer.getDatabase().prepare(query);
        stmt.bind(1, personId);
        stmt.bind(2, CmnUtil.DateToSQLString(planDate));
        stmt.bind(3, (int) lastCalculation);
        stmt.bind(4, JSONString);
        // Parameters left unbound are NULL in SQLite, so an empty name, a null calculation date or
        // an empty waypoints id is stored as NULL.
        if (!CmnUtil.IsNullOrEmpty(name)) {
            stmt.bind(5, name);
        }
        if (calculationDate != null){
            stmt.bind(6, CmnUtil.DateToSQLString(calculationDate));
        }
        if (!CmnUtil.IsNullOrEmpty(waypointsId)){
            stmt.bind(7, waypointsId);
        }
        execStatement(stmt);
        return true;
    }

    /**
     * Returns null when personId is empty, the date is null or CmnUtil.isCalcRouteEnabled() is
     * false. Otherwise it returns all routes whose PlanDate matches the given date, ordered by
     * RouteNumber.
     */
    public DataTable getRoutesForDate(String personId, Date calculationDate) throws jsqlite.Exception {
        if (CmnUtil.IsNullOrEmpty(personId) || calculationDate == null || !CmnUtil.isCalcRouteEnabled()){
            return null;
        }
        String query = String.format("SELECT * FROM RouteData WHERE PersonId = '%s' AND PlanDate = '%s' ORDER BY RouteNumber", personId.replace("'", "''"), CmnUtil.DateToSQLString(calculationDate));
        return dbInitializer.getDatabase().get_mn_table(query);
    }

    /**
     * Returns null under the same guards as getRoutesForDate, and otherwise the rows flagged
     * IsCurrent = 1.
     */
    public DataTable getCurrentRouteForDate(String personId, Date planDate) throws jsqlite.Exception {
        DataTable dt = null;
        if (CmnUtil.IsNullOrEmpty(personId) || planDate == null || !CmnUtil.isCalcRouteEnabled()){
            return dt;
        }
        String query = String.format("SELECT * FROM RouteData WHERE PersonId = '%s' AND PlanDate = '%s' AND IsCurrent = 1", personId.replace("'", "''"), CmnUtil.DateToSQLString(planDate));
        dt = dbInitializer.getDatabase().get_mn_table(query);
        return dt;
    }

    /**
     * Returns 0 when a guard fails, when the result has no cell, or when the count is NULL.
     */
    public int getRoutesCountForDate(String personId, Date planDate) throws jsqlite.Exception {
        int result = 0;
        if (CmnUtil.IsNullOrEmpty(personId) || planDate == null || !CmnUtil.isCalcRouteEnabled()){
            return result;
        }
        String query = String.format("SELECT CAST(COUNT(*) AS INT) FROM RouteData WHERE PersonId = '%s' AND PlanDate = '%s'", personId.replace("'", "''"), CmnUtil.DateToSQLString(planDate));
        DataTable temp = dbInitializer.getDatabase().get_mn_table(query);
        if ((temp.Columns().size() == 0) || (temp.Rows().size() == 0)) {
            return result;
        }
        Integer routeCount = (Integer) temp.Rows().get(0).get(0);
        if (routeCount == null){
            routeCount = 0;
        }
        result =  routeCount;
        return  result;
    }

    /**
     * Clears IsCurrent on every route for the row's person and plan date, then sets it on the
     * row's RouteNumber, so this path leaves one current route per group. A Date PlanDate is
     * formatted with DateToSQLString; any other value uses toString.
     */
    public void saveCurrentRoute(DataRow row) throws jsqlite.Exception {
        if (row != null) {
            String query = "UPDATE RouteData SET IsCurrent = 0 WHERE PersonId = ? AND PlanDate = ?";
            Stmt stmt = dbInitializer.getDatabase().prepare(query);
            stmt.bind(1, row.getByName("PersonId").toString());
            String strPlanDate = null;
            Object value = row.getByName("PlanDate");
            // With a null PlanDate, neither update is executed.
            if (value != null) {
                if (value instanceof Date) {
                    strPlanDate = CmnUtil.DateToSQLString((Date) value);
                } else {
                    strPlanDate = value.toString();
                }
                stmt.bind(2, strPlanDate);
                execStatement(stmt);

                query = "UPDATE RouteData SET IsCurrent = 1 WHERE PersonId = ? AND PlanDate = ? AND RouteNumber = ?";
                stmt = dbInitializer.getDatabase().prepare(query);
                stmt.bind(1, row.getByName("PersonId").toString());
                stmt.bind(2, strPlanDate);
                stmt.bind(3, row.getByName("RouteNumber").toString());
                execStatement(stmt);
            }
        }
    }

    /**
     * Marks the row as the shown route of its group.
     */
    public void saveShownRoute(DataRow row) throws jsqlite.Exception {
        saveShownRoute(row, false);
    }

    /**
     * Clears IsShown for the whole group without setting it on any route.
     */
    public void hideCurrentRoute(DataRow row) throws jsqlite.Exception {
        saveShownRoute(row, true);
    }

    /**
     * Applies the same clear-then-set sequence as saveCurrentRoute to IsShown; when hide is true,
     * only the clear step runs.
     */
    private void saveShownRoute(DataRow row, boolean hide) throws jsqlite.Exception {
        if (row != null) {
            String query = "UPDATE RouteData SET IsShown = 0 WHERE PersonId = ? AND PlanDate = ?";
            Stmt stmt = dbInitializer.getDatabase().prepare(query);
            stmt.bind(1, row.getByName("PersonId").toString());
            String strPlanDate = null;
            Object value = row.getByName("PlanDate");
            if (value != null) {
                if (value instanceof Date) {
                    strPlanDate = CmnUtil.DateToSQLString((Date) value);
                } else {
                    strPlanDate = value.toString();
                }
                stmt.bind(2, strPlanDate);
                execStatement(stmt);

                if (!hide) {
                    query = "UPDATE RouteData SET IsShown = 1 WHERE PersonId = ? AND PlanDate = ? AND RouteNumber = ?";
                    stmt = dbInitializer.getDatabase().prepare(query);
                    stmt.bind(1, row.getByName("PersonId").toString());
                    stmt.bind(2, strPlanDate);
                    stmt.bind(3, row.getByName("RouteNumber").toString());
                    execStatement(stmt);
                }
            }
        }
    }

    public void deleteOldRoutes(Integer daysLimit) throws  jsqlite.Exception {
        // A null limit becomes 60, giving "DELETE FROM RouteData WHERE PlanDate < date('now', '-60
        // day')". SQLite's date() yields YYYY-MM-DD text, which is compared with the stored
        // PlanDate.
        String query = String.format("DELETE FROM RouteData WHERE PlanDate < date('now', '-%s day')", daysLimit == null ? DAYS_LIMIT : daysLimit);
        dbInitializer.getDatabase().exec(query, null);
    }

    /**
     * Returns without doing anything when personId is empty or the date is null.
     */
    public void deleteRoutesForDate(String personId, Date planDate) throws jsqlite.Exception {
        if (CmnUtil.IsNullOrEmpty(personId) || planDate == null){
            return;
        }
        String query = "DELETE FROM RouteData WHERE PersonId = ? AND PlanDate = ?";
        Stmt stmt = dbInitializer.getDatabase().prepare(query);
        stmt.bind(1, personId);
        stmt.bind(2, CmnUtil.DateToSQLString(planDate));
        execStatement(stmt);

    }


    /**
     * Steps until no row remains, then closes the statement even if a step throws.
     */
    private static void execStatement(Stmt stmt) throws jsqlite.Exception {
        try {
            //noinspection StatementWithEmptyBody
            while (stmt.step()) {
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * SQLite's CHANGES() gives the rows changed by the last completed INSERT, UPDATE or DELETE on
     * this connection; the method returns null when no cell comes back.
     */
    public Integer getAffectedRows() throws jsqlite.Exception {
        String query = "SELECT CHANGES()";
        DataTable temp = dbInitializer.getDatabase().get_mn_table(query);
        if ((temp.Columns().size() == 0) || (temp.Rows().size() == 0)) {
            return null;
        }
        return (Integer) temp.Rows().get(0).get(0);
    }

    /**
     * Copies the database file to the same name with "#" appended, then deletes the original so
     * init can recreate it. If either step throws, it logs the error and returns false.
     */
    private static boolean deleteCorruptedDB(){
        boolean ok = true;
        try{
            FileHelper.copy(MnGlobals.getInstance().Pars.GetRouteDatabaseName(), MnGlobals.getInstance().Pars.GetRouteDatabaseName() + "#");
            FileHelper.DeleteFile(MnGlobals.getInstance().Pars.GetRouteDatabaseName());
        }
        catch (Exception ex){
            LogHelper.ExceptionWrite(ex);
            ok = false;
        }
        return ok;
    }
}
