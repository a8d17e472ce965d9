// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here.
package jsqlite;

import android.database.Cursor;

import java.util.Map;
import java.util.TreeMap;

/**
 * A prepared statement. Bound values stay until bound again, also across reset(); a step after the
 * last row runs the statement again, as SQLite's automatic reset does.
 */
public class Stmt {

    private final Database db;
    private final String sql;
    private final Map<Integer, Object> binds = new TreeMap<Integer, Object>();
    private Query running;
    private boolean onRow;
    private boolean closed;

    Stmt(Database db, String sql) {
        this.db = db;
        this.sql = sql;
    }

    public void bind(int pos) throws Exception {
        set(pos, null);
    }

    public void bind(int pos, int value) throws Exception {
        set(pos, Long.valueOf(value));
    }

    public void bind(int pos, double value) throws Exception {
        set(pos, Double.valueOf(value));
    }

    public void bind(int pos, String value) throws Exception {
        set(pos, value);
    }

    public void bind(int pos, byte[] value) throws Exception {
        set(pos, value);
    }

    private void set(int pos, Object value) throws Exception {
        checkOpen();
        if (pos < 1) {
            throw new Exception("parameter position out of bounds");
        }
        binds.put(pos, value);
    }

    /** Runs the statement up to its next row; false when it is done. */
    public boolean step() throws Exception {
        checkOpen();
        if (running == null) {
            running = new Query(db, sql, binds);
        }
        boolean row;
        try {
            row = running.next(null);
        } catch (Exception e) {
            reset();
            throw e;
        }
        onRow = row;
        if (!row) {
            reset();
        }
        return row;
    }

    /** The value in column col of the current row as bytes; null for NULL. */
    public byte[] column_bytes(int col) throws Exception {
        checkOpen();
        if (!onRow) {
            throw new Exception("no row available");
        }
        try {
            Cursor c = running.cursor();
            return c.isNull(col) ? null : c.getBlob(col);
        } catch (RuntimeException e) {
            throw Database.error(e);
        }
    }

    public void reset() throws Exception {
        onRow = false;
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public void close() throws Exception {
        reset();
        closed = true;
    }

    private void checkOpen() throws Exception {
        if (closed) {
            throw new Exception("stmt already closed");
        }
    }
}
