// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here.
package jsqlite;

/**
 * Receives a result set: columns() and types() once per statement (also when it has no rows),
 * then newrow() for each row. Returning true from newrow() stops the statement.
 */
public interface Callback {

    void columns(String[] coldata);

    void types(String[] types);

    boolean newrow(String[] rowdata);
}
