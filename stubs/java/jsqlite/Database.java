// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here. One Database is one SQLite file opened through
// SQLiteDatabase; statements run through cursors, so any statement can be run and its rows read.
package jsqlite;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

public class Database {

    private SQLiteDatabase db;
    private int lastError;

    public Database() {
    }

    /**
     * Opens the file for reading and writing, creating it when missing. mode is the file mode of
     * the older wrapper API and does not narrow that.
     */
    public void open(String filename, int mode) throws Exception {
        close();
        SQLiteDatabase.OpenParams params = new SQLiteDatabase.OpenParams.Builder()
                .setOpenFlags(SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                .setJournalMode("DELETE")
                // The platform's default handler deletes a damaged file; here the error is
                // left to the caller.
                .setErrorHandler(new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                    }
                })
                .build();
        try {
            db = SQLiteDatabase.openDatabase(new File(filename), params);
        } catch (RuntimeException e) {
            throw error(e);
        }
    }

    public void close() throws Exception {
        if (db != null) {
            SQLiteDatabase d = db;
            db = null;
            try {
                d.close();
            } catch (RuntimeException e) {
                throw error(e);
            }
        }
    }

    /** Always true: this is SQLite 3. */
    public boolean is3() {
        return true;
    }

    /** Runs every statement of sql; rows go to cb when it is not null. */
    public void exec(String sql, Callback cb) throws Exception {
        for (String statement : Sql.split(sql)) {
            Query q = new Query(this, statement, null);
            try {
                while (q.next(cb)) {
                }
            } finally {
                q.close();
            }
        }
    }

    /** As exec(sql, cb), after filling the %q / %Q args into sql. */
    public void exec(String sql, Callback cb, String[] args) throws Exception {
        exec(Sql.format(sql, args), cb);
    }

    public TableResult get_table(String sql) throws Exception {
        TableResult result = new TableResult();
        exec(sql, result);
        return result;
    }

    /** A Vm on the first statement of sql; Vm.compile() moves on to the next. */
    public Vm compile(String sql) throws Exception {
        Vm vm = new Vm(this, Sql.split(sql));
        vm.compile();
        return vm;
    }

    public Vm compile(String sql, String[] args) throws Exception {
        return compile(Sql.format(sql, args));
    }

    /** A prepared statement for the first statement of sql. */
    public Stmt prepare(String sql) throws Exception {
        List<String> statements = Sql.split(sql);
        String first = statements.isEmpty() ? sql : statements.get(0);
        try {
            // Compiling checks the statement now, as the native prepare does.
            handle().compileStatement(first).close();
        } catch (RuntimeException e) {
            throw error(e);
        }
        return new Stmt(this, first);
    }

    protected void set_last_error(int error_code) {
        lastError = error_code;
    }

    SQLiteDatabase handle() throws Exception {
        if (db == null) {
            throw new Exception("database not open");
        }
        return db;
    }

    /** The platform's message, without the " (code N ...): , while compiling: sql" it adds. */
    static Exception error(RuntimeException e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        int code = message.indexOf(" (code ");
        Exception ex = new Exception(code > 0 ? message.substring(0, code) : message);
        ex.initCause(e);
        return ex;
    }
}
