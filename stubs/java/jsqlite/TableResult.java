// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here.
package jsqlite;

import java.util.Vector;

/** Callback that keeps a whole result set in memory. */
public class TableResult implements Callback {

    /** Column names. */
    public String[] column = new String[0];

    /** Declared (or, lacking a declaration, value) types of the columns. */
    public String[] types;

    /** The rows, each cell as text (null for NULL). */
    public Vector<String[]> rows = new Vector<String[]>();

    public TableResult() {
    }

    @Override
    public void columns(String[] coldata) {
        column = coldata;
    }

    @Override
    public void types(String[] types) {
        this.types = types;
    }

    @Override
    public boolean newrow(String[] rowdata) {
        if (rowdata != null) {
            rows.addElement(rowdata);
        }
        return false;
    }
}
