// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Only the members the app calls are here.
package jsqlite;

/** Error raised by every database call of this package. */
public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
