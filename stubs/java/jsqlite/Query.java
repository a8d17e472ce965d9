// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// One statement run through a cursor, with typed bind values, giving its rows as the native
// wrapper gives them to a Callback.
package jsqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.Map;

final class Query {

    private final Database owner;
    private final String sql;
    private final Cursor cursor;
    private boolean header;

    /** binds maps 1-based positions to Long, Double, String, byte[] or null. */
    Query(Database owner, String sql, final Map<Integer, Object> binds) throws Exception {
        this.owner = owner;
        this.sql = sql;
        try {
            cursor = owner.handle().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                        SQLiteQuery query) {
                    if (binds != null) {
                        for (Map.Entry<Integer, Object> b : binds.entrySet()) {
                            Object v = b.getValue();
                            int pos = b.getKey();
                            if (v == null) {
                                query.bindNull(pos);
                            } else if (v instanceof Long) {
                                query.bindLong(pos, (Long) v);
                            } else if (v instanceof Double) {
                                query.bindDouble(pos, (Double) v);
                            } else if (v instanceof byte[]) {
                                query.bindBlob(pos, (byte[]) v);
                            } else {
                                query.bindString(pos, v.toString());
                            }
                        }
                    }
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null);
        } catch (RuntimeException e) {
            throw Database.error(e);
        }
    }

    /**
     * Steps to the next row (the first call runs the statement). The first row, or the end of a
     * statement with columns but no rows, first gives cb the column names and types.
     */
    boolean next(Callback cb) throws Exception {
        boolean row;
        try {
            row = cursor.moveToNext();
            if (cb != null && !header) {
                header = true;
                String[] names = cursor.getColumnNames();
                if (names.length > 0) {
                    cb.columns(names.clone());
                    cb.types(types(row));
                }
            }
            if (row && cb != null) {
                String[] cells = new String[cursor.getColumnCount()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = text(i);
                }
                if (cb.newrow(cells)) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            throw Database.error(e);
        }
        return row;
    }

    Cursor cursor() {
        return cursor;
    }

    void close() {
        cursor.close();
    }

    /** The declared type of each column, else the type of its value in the current row. */
    private String[] types(boolean row) throws Exception {
        String[] types = declaredTypes(cursor.getColumnCount());
        for (int i = 0; i < types.length; i++) {
            if (types[i] == null) {
                types[i] = row ? valueType(cursor.getType(i)) : "null";
            }
        }
        return types;
    }

    private static String valueType(int fieldType) {
        switch (fieldType) {
            case Cursor.FIELD_TYPE_INTEGER:
                return "integer";
            case Cursor.FIELD_TYPE_FLOAT:
                return "double";
            case Cursor.FIELD_TYPE_BLOB:
                return "blob";
            case Cursor.FIELD_TYPE_NULL:
                return "null";
            default:
                return "text";
        }
    }

    /**
     * The platform API gives no declared column types, so the query is put into a temporary view,
     * whose table_info holds them. Columns made by expressions come back with a bare affinity
     * name and count as undeclared.
     */
    private String[] declaredTypes(int count) throws Exception {
        String[] types = new String[count];
        String word = Sql.firstWord(sql);
        if (!word.equals("SELECT") && !word.equals("WITH") && !word.equals("VALUES")) {
            return types;
        }
        SQLiteDatabase db = owner.handle();
        String view = "jsqlite_decltype_" + Thread.currentThread().getId();
        try {
            db.execSQL("CREATE TEMP VIEW " + view + " AS " + sql);
            try {
                Cursor info = db.rawQuery("PRAGMA temp.table_info(" + view + ")", null);
                try {
                    while (info.moveToNext()) {
                        int cid = info.getInt(0);
                        String type = info.getString(2);
                        if (cid < count && type != null && !isAffinityName(type)) {
                            types[cid] = type;
                        }
                    }
                } finally {
                    info.close();
                }
            } finally {
                db.execSQL("DROP VIEW IF EXISTS temp." + view);
            }
        } catch (RuntimeException e) {
            // No view for this query (e.g. it has bound parameters): value types are used.
        }
        return types;
    }

    private static boolean isAffinityName(String type) {
        String t = type.trim().toUpperCase(Locale.ROOT);
        return t.isEmpty() || t.equals("BLOB") || t.equals("NUM") || t.equals("ANY");
    }

    /** A cell as sqlite3_column_text() gives it; blobs as X'hex', NULL as null. */
    private String text(int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return Long.toString(cursor.getLong(i));
            case Cursor.FIELD_TYPE_FLOAT:
                return realText(cursor.getDouble(i));
            case Cursor.FIELD_TYPE_BLOB: {
                byte[] b = cursor.getBlob(i);
                StringBuilder sb = new StringBuilder(b.length * 2 + 3).append("X'");
                for (byte x : b) {
                    sb.append(String.format("%02X", x & 0xff));
                }
                return sb.append('\'').toString();
            }
            default:
                return cursor.getString(i);
        }
    }

    /** SQLite's text for a REAL: 15 significant digits, with ".0" on whole numbers. */
    static String realText(double d) {
        if (Double.isNaN(d)) {
            return null;
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "Inf" : "-Inf";
        }
        if (d == 0) {
            return "0.0";
        }
        BigDecimal b = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
        int exp = b.precision() - b.scale() - 1;
        if (exp < -4 || exp >= 15) {
            String digits = b.unscaledValue().abs().toString();
            String mantissa = digits.substring(0, 1) + "." + (digits.length() > 1 ? digits.substring(1) : "0");
            return (d < 0 ? "-" : "") + mantissa + "e" + (exp < 0 ? "-" : "+")
                    + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
        }
        String s = b.toPlainString();
        return s.indexOf('.') < 0 ? s + ".0" : s;
    }
}
