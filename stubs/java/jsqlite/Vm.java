// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here.
package jsqlite;

import java.util.LinkedList;
import java.util.List;

/** Runs a list of statements one at a time, a row per step. */
public class Vm {

    /** Result code of the last step or compile: 0 when it went well. */
    public int error_code;

    private final Database db;
    private final LinkedList<String> pending;
    private Query current;

    Vm(Database db, List<String> statements) {
        this.db = db;
        this.pending = new LinkedList<String>(statements);
    }

    /** Moves on to the next statement; false when there is none left. */
    public boolean compile() throws Exception {
        closeCurrent();
        if (pending.isEmpty()) {
            return false;
        }
        try {
            current = new Query(db, pending.removeFirst(), null);
        } catch (Exception e) {
            error_code = 1;
            throw e;
        }
        error_code = 0;
        return true;
    }

    /** Delivers the next row of the current statement to cb; false when it is done. */
    public boolean step(Callback cb) throws Exception {
        if (current == null) {
            return false;
        }
        boolean row;
        try {
            row = current.next(cb);
        } catch (Exception e) {
            error_code = 1;
            closeCurrent();
            throw e;
        }
        error_code = 0;
        if (!row) {
            closeCurrent();
        }
        return row;
    }

    /** Releases the statement; later steps return false. */
    @Override
    public void finalize() {
        closeCurrent();
        pending.clear();
    }

    private void closeCurrent() {
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
