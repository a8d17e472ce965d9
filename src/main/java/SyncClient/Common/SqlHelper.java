package SyncClient.Common;

import Common.CmnUtil;

import BradeRio.onSyncCommands.params.IOnSyncParam;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.DataItem.MADatabase;
import com.velbetra.agent.Helpers.MAException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import jsqlite.Stmt;
import jsqlite.TableResult;

public class SqlHelper {

    /**
     * These statement heads are passed as beginQueryMode, and each ends with a space so the quoted
     * table name can follow directly. PREFIX_TABLE marks parameter keys that name a table to fill.
     */
    public final static String PREFIX_TABLE = "TableData_",
            STR_INSERT_MODE = "insert into ",
            STR_REPLACE_MODE = "replace into ",
            STR_INSERT_OR_REPLACE_MODE = "insert or replace into ",
            STR_INSERT_OR_IGNORE_MODE = "insert or ignore into ";

    /**
     * Time in milliseconds of the last ExecuteMnQuery that succeeded. It stays -1 until one
     * completes, and a failed query leaves the previous value in place.
     */
    public static long lastQueryDuration = -1;

    public static String GetDBVersion() {
        return "01.00.0001.0001";
    }

    /**
     * isOpened drives the lazy Init in checkConnection; lastTranSuccess decides between COMMIT and
     * ROLLBACK in EndTransaction.
     */
    private static boolean isOpened = false, lastTranSuccess = false;
    private static MADatabase maDatabase;

    //region CONNECTION
    public static void Init() throws Exception {
        try {
            long start = System.currentTimeMillis();
            maDatabase = new MADatabase();
            // isOpened is set right after open so the catch block knows whether the connection
            // must be closed before the file is copied and deleted.
            maDatabase.open(MnGlobals.getInstance().Pars.GetDatabaseName(), 1);
            isOpened = true;
            // In SQLite these settings keep the journal and temporary data in memory, skip syncing
            // to disk, enlarge the page cache and turn off automatic indexes. Writes are faster
            // but less durable if the process or device stops mid-write.
            maDatabase.exec("PRAGMA journal_mode = MEMORY", null);
			maDatabase.exec("PRAGMA synchronous  = 0", null);
			maDatabase.exec("PRAGMA temp_store = 2", null);
			maDatabase.exec("PRAGMA cache_size = 6000", null);
            maDatabase.exec("PRAGMA automatic_index = false;",null);

            long diff = System.currentTimeMillis() - start;
            LogHelper.SqlWrite("Open database \"" + MnGlobals.getInstance().Pars.GetDatabaseName() + "\" ---> completed in (ms) " + diff);
        } catch (Exception ex) {
            // Only errors whose message mentions "malformed" or "encrypted" take the recovery
            // path. That path copies the file to its name plus "#", deletes the original and
            // throws an MAException carrying the localized corruption text plus the original
            // message. Any other failure is rethrown unchanged.
            if (ex.getMessage().contains("malformed") || ex.getMessage().contains("encrypted")) {
                if (isOpened) {
                    isOpened = false;
                    try {
                        // Closing first releases the file before it is copied and deleted. A close
                        // failure is only logged, so the recovery still goes ahead.
                        maDatabase.close();
                    } catch (Exception closeEx) {
                        LogHelper.ExceptionWrite(closeEx);
                    }
                }
                //База данных повреждена, пытаемся скопировать её
                FileHelper.copy(MnGlobals.getInstance().Pars.GetDatabaseName(), MnGlobals.getInstance().Pars.GetDatabaseName() + "#");
                //И удаляем повреждённую
                FileHelper.DeleteFile(MnGlobals.getInstance().Pars.GetDatabaseName());

                //TODO: уведомить пользователя о повреждении таблицы
                throw new MAException(MnGlobals.str("common_dbcorrupted") + ex.getMessage());
            }
            throw ex;
        }
    }

    public static void checkIntegrity() throws Exception, IOException {
        checkIntegrity(maDatabase);
    }

    private static void checkIntegrity(MADatabase maDatabase) throws Exception, IOException {

        long start = System.currentTimeMillis();
        try {
            DataTable t = maDatabase.get_mn_table("PRAGMA quick_check");
            if (t.Rows().size() > 0) {
                if (!t.Rows().get(0).get(0).equals("ok")) {
                    String resultStr = "";
                    for (int i = 0; i < t.Rows().size(); i++) {
                        for (int j = 0; j < t.Columns().size(); j++) {
                            resultStr += t.Rows().get(i).get(j) + " ";
                        }
                    }
                    resultStr += "\r\n";
                    throw new Exception(resultStr);
                }//else ok
            }

            long diff = System.currentTimeMillis() - start;
            LogHelper.SqlWrite("Integrity check ---> completed in (ms) " + diff);
        } catch (Exception ex) {
            LogHelper.SqlWrite("Integrity check ---> Failed with exception: " + ex.toString());
            throw ex;
        }
    }

    //Проверка работоспособности COLLATE NOCASE
    private static void CheckCollation() throws Exception, IOException {
        CheckCollation(maDatabase);
    }

    //Проверка работоспособности COLLATE NOCASE
    private static void CheckCollation(MADatabase maDatabase) throws Exception, IOException {
        // Probes non-ASCII case handling in a scratch table t1. Column 2 of the first row holds
        // UPPER('Ф') and is compared with a fixed expected string. Column 3 is the nocase
        // comparison and is expected to be "1". If LIKE matches no row, only that failure is
        // logged. Errors are logged and not rethrown.
        try {
            maDatabase.exec("CREATE TABLE t1(\n" +
                    "    a DateTime collate nocase\n" +
                    ");", null);
            maDatabase.exec("insert into t1(a) values ('ф')", null);
            TableResult res = maDatabase.get_table("select *, UPPER('a'), UPPER('Ф'),'ф'='Ф' collate nocase, cast(date('now') as DateTime), 1 from t1 where a LIKE 'Ф'");
            if (res.rows.size() > 0) {
                String check = "Upper:" + (res.rows.get(0)[2].equals("\u0420\u00a4") ? "OK" : "Wrong") + "\r\n";
                check += "Compare:" + (res.rows.get(0)[3].equals("1") ? "OK" : "Wrong") + "\r\n";
                LogHelper.SqlWrite("COLLATE CHECK\r\n"+check);
            } else {
                LogHelper.SqlWrite("COLLATE CHECK: Like FAILED");
            }
            maDatabase.exec("drop table t1", null);
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
        }
    }

    public static void CloseConnection() throws Exception, IOException {
        CloseConnection(maDatabase);
    }

    /**
     * Closes whichever database object it is given, but always logs the configured database name.
     */
    public static void CloseConnection(MADatabase maDatabase) throws Exception, IOException {
        try {
            long start = System.currentTimeMillis();
            // isOpened is cleared before close, so even if close throws, the next checkConnection
            // runs Init again.
            isOpened = false;
            maDatabase.close();

            long diff = System.currentTimeMillis() - start;
            LogHelper.SqlWrite("Close database \"" + MnGlobals.getInstance().Pars.GetDatabaseName() + "\" ---> completed in (ms) " + diff );
        } catch (Exception ex) {
            throw ex;
        }
    }
    //endregion

    //region REQUESTS
    public static DataTable ExecuteMnQuery(String sql, boolean wait) throws Exception, IOException {
        checkConnection();
        return ExecuteMnQuery(maDatabase, sql, wait);
    }

    /**
     * Query attributes are parsed from the SQL text before it runs. Each attribute is then handed
     * the result table in order, and that same table is returned. Failures are logged with the SQL
     * and rethrown.
     */
    public static DataTable ExecuteMnQuery(MADatabase maDatabase, String sql, boolean wait) throws Exception, IOException {
        long start = System.currentTimeMillis();
        try {
            ArrayList<QueryAttribute> attr = QueryAttribute.parseAttributes(sql);

            DataTable ret = maDatabase.get_mn_table(sql);

            for (QueryAttribute attr1: attr)
                attr1.process(ret);

            long diff = System.currentTimeMillis() - start;
            lastQueryDuration = diff;
            LogHelper.SqlWrite(sql + "\r\n ---> completed in (ms) " + diff);
            return ret;
        } catch (Exception ex) {
            LogHelper.SqlWrite(sql + "\r\n ---> Failed with exception: " + ex.toString());
            throw ex;
        }
    }

    // TODO: SQL: Сделать все запросы асинхронными
    public static void ExecuteNonQuery(String sql, boolean wait) throws Exception  {
        checkConnection();
        ExecuteNonQuery(maDatabase, sql, wait);
    }

    /**
     * exec is given no callback, so any rows the statement produces are discarded. Failures are
     * logged with the message and rethrown.
     */
    public static void ExecuteNonQuery(MADatabase maDatabase, String sql, boolean wait) throws Exception  {
        try {
            long start = System.currentTimeMillis();
            maDatabase.exec(sql, null);
            long diff = System.currentTimeMillis() - start;
            LogHelper.SqlWrite(sql + "\r\n ---> completed in (ms) " + diff);
        } catch (Exception ex) {
            LogHelper.SqlWrite(sql + "\r\n ---> Failed with exception: " + ex.getMessage());
            throw ex;
        }
    }

    public static Stmt CreateStatement(String sql) throws Exception  {
        checkConnection();
        return CreateStatement(maDatabase, sql);
    }

    /**
     * Every "#" is replaced before compiling, so "select a#b from t" becomes "select a_SHARP_b
     * from t". The returned Stmt is not closed here.
     */
    public static Stmt CreateStatement(MADatabase maDatabase, String sqlString) throws Exception {
        if(sqlString.contains("#")){
            sqlString = sqlString.replace("#","_SHARP_");
        }

        long start = System.currentTimeMillis();
        Stmt statement = maDatabase.prepare(sqlString);

        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite(sqlString + "\r\n ---> compiled in (ms) " + diff);

        return statement;
    }
    //endregion

    //region TRANSACTIONS
    public static void BeginTransaction() throws IOException, Exception  {
        checkConnection();
        BeginTransaction(maDatabase);
    }

    /**
     * Clearing the flag means a transaction that never reaches TransactionSuccess ends in
     * ROLLBACK.
     */
    public static void BeginTransaction(MADatabase maDatabase) throws IOException, Exception {
        long start = System.currentTimeMillis();
        lastTranSuccess = false;
        maDatabase.exec("BEGIN TRANSACTION;", null);
        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite("Begin transaction ---> completed in (ms) " + diff);
    }

    /**
     * Only sets the flag; nothing is written to the database until EndTransaction runs.
     */
    public static void TransactionSuccess() throws IOException {
        long start = System.currentTimeMillis();
        lastTranSuccess = true;
        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite("Transaction Successful ---> completed in (ms) " + diff);
    }

    public static void EndTransaction() throws IOException, Exception {
        EndTransaction(maDatabase);
    }

    /**
     * Commits when TransactionSuccess was called after the last BeginTransaction, and rolls back
     * otherwise. The static flag is read even when another database object is passed in.
     */
    public static void EndTransaction(MADatabase maDatabase) throws IOException, Exception {
        long start = System.currentTimeMillis();
        if(lastTranSuccess){
            maDatabase.exec("COMMIT;", null);
        }else{
            maDatabase.exec("ROLLBACK;", null);
        }
        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite("End transaction ---> completed in (ms) " + diff);
    }
    //endregion

    //region colInfo
    public static Hashtable<String, ColInfo> GetTableColumns(String table) throws IOException, Exception {
        checkConnection();
        return GetTableColumns(maDatabase, table);
    }

    public static Hashtable<String, ColInfo> GetTableColumns(MADatabase maDatabase, String table) throws IOException, Exception {
        long start = System.currentTimeMillis();
        Hashtable<String, ColInfo> cols = new Hashtable<String, ColInfo>();
        String sqlText = "PRAGMA table_info(" + quoteIdentifier(table) + ")";
        DataTable t = maDatabase.get_mn_table(sqlText);
        for (int i=0; i<t.Rows().size(); i++)
        {
            String colName = t.Rows().get(i).get(1).toString();
            int colIsNotNull = Integer.parseInt(t.Rows().get(i).get(3).toString());
            cols.put(colName, new ColInfo(colName, colIsNotNull));
        }
        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite("GetTableColumns ---> completed in (ms) " + diff);

        return cols;
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * NotNull holds the notnull value from table_info; a value above 0 means the column is
     * declared NOT NULL.
     */
    public static class ColInfo {
        final public String Name;
        final public int NotNull;

        public ColInfo(String name, int NotNull){
            this.Name = name;
            this.NotNull = NotNull;
        }
    }
    //endregion

    //region FOR RELOADER
    private static void checkConnection() throws Exception {
        // Opens the database on first use and again after CloseConnection has cleared isOpened.
        if(!isOpened) {
            Init();
        }
    }

    /**
     * Closes the connection, deletes the database file at the configured path and runs Init again
     * on that same path.
     */
    public static void DropDatabase() throws Exception {

        long start = System.currentTimeMillis();

        CloseConnection();

        File db = new File(MnGlobals.getInstance().Pars.GetDatabaseName());
        db.delete();

        Init();

        long diff = System.currentTimeMillis() - start;
        LogHelper.SqlWrite("Reset database ---> completed in (ms) " + diff);
    }

    /**
     * Checks only the file, without opening it: true when the file is missing or has zero bytes.
     */
    public static boolean IsEmptyDB() {
        File db = new File(MnGlobals.getInstance().Pars.GetDatabaseName());
        return !db.exists() || db.length() == 0;
    }
    //endregion

    private static ArrayList<ColInfo> getJointColumns(DataTable table,
                                                      Hashtable<String, ColInfo> tableColumnNames) {
        // Keeps the ColInfo of each DataTable column whose name matches a table column exactly, in
        // DataTable column order; the Hashtable lookup is case-sensitive. For example, DataTable
        // columns (id, extra, name) against a table with (id, name) give [id, name]. Returns null
        // when either input is null or the map is empty.
        ArrayList<ColInfo> jointColumnNames = null;
        if((table != null) && (tableColumnNames != null) && (tableColumnNames.size() != 0)) {
            // get the joint column names
            jointColumnNames = new ArrayList<>();
            for (int i = 0; i < table.Columns().size(); i++) {
                String columnName = table.Columns().getColumnName(i);
                if ((columnName != null) && (tableColumnNames.containsKey(columnName.toString()))) {

                    ColInfo column = tableColumnNames.get(columnName.toString());
                    jointColumnNames.add(column);
                }
            }
        }
        return jointColumnNames;
    }

    /**
     * For a mode of insert into "T" and columns a,b, this builds insert into "T" (a,b) values (?,
     * ?). The last column is appended outside the loop, so the list needs at least one entry.
     * Column names are not quoted.
     */
    public static String createInsertQuery(ArrayList<ColInfo> jointColumnNames, String beginQueryMode) {
        // create a query to prepare statement
        String query    = beginQueryMode + " (",
               bindParams  = "values (";
        for (int i = 0; i < jointColumnNames.size() - 1; i++) {
            query += jointColumnNames.get(i).Name + ",";
            bindParams += "?, ";
        }
        query += jointColumnNames.get(jointColumnNames.size()-1).Name;
        query += ") ";
        bindParams += "?)";

        return query + bindParams;
    }

    /**
     * Returns false for a null table, an empty name or mode, a table with no columns, or no shared
     * columns. It also returns false when any row fails, in which case the error is logged and
     * every row is rolled back.
     */
    public static boolean insertDataTableInDB(DataTable dataTable, String tableName, String beginQueryMode) throws Exception {
        boolean result = false;
        if((dataTable != null) && ! CmnUtil.IsNullOrEmpty(tableName) && ! CmnUtil.IsNullOrEmpty(beginQueryMode)) {
            checkConnection();
            Hashtable<String, ColInfo> tableColumnNames = GetTableColumns(maDatabase, tableName);
            if((tableColumnNames != null) && (tableColumnNames.size() != 0)) {
                ArrayList<ColInfo> jointColumnNames = getJointColumns(dataTable, tableColumnNames);
                if((jointColumnNames != null) && (jointColumnNames.size() != 0)) {
                    String query = beginQueryMode + quoteIdentifier(tableName);
                    query = createInsertQuery(jointColumnNames, query);

                    // The statement is prepared once and reset for each row. Bind indices are
                    // 1-based, so parameter j+1 matches column j of the query.
                    Stmt statement = maDatabase.prepare(query);
                    try {
                        BeginTransaction();

                        for (int i = 0; i < dataTable.Rows().size(); i++) {
                            statement.reset();
                            DataRow dataRow = dataTable.Rows().get(i);
                            for (int j = 0; j < jointColumnNames.size(); j++) {
                                Object value = dataRow.getByName(jointColumnNames.get(j).Name);
                                // A missing value for a NOT NULL column is bound as an empty
                                // string so the constraint holds; otherwise it is bound as SQL
                                // NULL. Dates go through DateToSQLString, and every other value is
                                // bound as text via toString.
                                if (value == null){
                                    if(jointColumnNames.get(j).NotNull > 0){
                                        statement.bind(j + 1, "");
                                    } else {
                                        statement.bind(j + 1);
                                    }
                                }
                                else if(value instanceof Date)
                                    statement.bind(j + 1, CmnUtil.DateToSQLString((Date)value));
                                else
                                    statement.bind(j + 1, value.toString());
                            }
                            // step is repeated until it returns false, which runs the insert to
                            // completion.
                            while (statement.step()) {
                            }
                        }

                        // Reached only when every row succeeded. An exception skips it, so
                        // EndTransaction rolls back the whole batch.
                        TransactionSuccess();
                        result = true;
                    } catch (Exception ex){
                        LogHelper.ExceptionWrite(ex);
                    } finally {
                        try {
                            // The nested finally closes the statement even when EndTransaction
                            // throws.
                            EndTransaction();
                        } finally {
                            if(statement != null)
                                statement.close();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each key starting with PREFIX_TABLE has its value cast to DataTable and inserted into the
     * table named by the rest of the key. For example, key "TableData_Outlets" fills table
     * "Outlets". Keys without the prefix and null values are skipped. Each table gets its own
     * transaction, and the boolean from insertDataTableInDB is ignored.
     */
    public static void parsAndInsertParamsDictionaryInDatabase(Map<String, IOnSyncParam> paramdictionary, String insertMode) throws Exception {
        if((paramdictionary.size() != 0) && ! CmnUtil.IsNullOrEmpty(insertMode)) {
            String[] arrayTableNames = new String[paramdictionary.size()];
            paramdictionary.keySet().toArray(arrayTableNames);
            for (String tableName : arrayTableNames) {
                if (tableName.startsWith(SqlHelper.PREFIX_TABLE) && paramdictionary.containsKey(tableName)) {
                    IOnSyncParam outletDataParam = paramdictionary.get(tableName);
                    if (outletDataParam != null) {
                        DataTable dataTable = (DataTable) outletDataParam.getObjectValue();
                        tableName = tableName.substring(SqlHelper.PREFIX_TABLE.length());
                        SqlHelper.insertDataTableInDB(dataTable, tableName, insertMode);
                    }
                }
            }
        }
    }
}
