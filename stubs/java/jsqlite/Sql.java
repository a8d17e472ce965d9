// Stand-in for the javasqlite/jsqlite native SQLite wrapper, running on android.database.sqlite.
// Text helpers: split SQL into statements the way sqlite3_complete() sees them, and fill '%q' args.
package jsqlite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Sql {

    private Sql() {
    }

    private static final int SEMI = 0, WS = 1, OTHER = 2, EXPLAIN = 3, CREATE = 4, TEMP = 5,
            TRIGGER = 6, END = 7;

    // States: 0 invalid, 1 start, 2 normal, 3 explain, 4 create, 5 trigger, 6 semi, 7 end
    // (the state table of sqlite3_complete()). A ';' that leads to state 1 ends a statement.
    private static final int[][] TRANS = {
            {1, 0, 2, 3, 4, 2, 2, 2},
            {1, 1, 2, 3, 4, 2, 2, 2},
            {1, 2, 2, 2, 2, 2, 2, 2},
            {1, 3, 3, 2, 4, 2, 2, 2},
            {1, 4, 2, 2, 2, 4, 5, 2},
            {6, 5, 5, 5, 5, 5, 5, 5},
            {6, 6, 5, 5, 5, 5, 5, 7},
            {1, 7, 5, 5, 5, 5, 5, 5},
    };

    /**
     * The statements of sql in order, each without its ';' and leading blanks or comments;
     * statements holding nothing but blanks and comments are left out.
     */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<String>();
        int state = 0, start = -1, i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int token, next;
            if (c == ';') {
                token = SEMI;
                next = i + 1;
            } else if (Character.isWhitespace(c)) {
                token = WS;
                next = i + 1;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                token = WS;
                int eol = sql.indexOf('\n', i);
                next = eol < 0 ? n : eol + 1;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                token = WS;
                int close = sql.indexOf("*/", i + 2);
                next = close < 0 ? n : close + 2;
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                token = OTHER;
                char closing = c == '[' ? ']' : c;
                int j = i + 1;
                while (true) {
                    int k = sql.indexOf(closing, j);
                    if (k < 0) {
                        j = n;
                        break;
                    }
                    if (closing != ']' && k + 1 < n && sql.charAt(k + 1) == closing) {
                        j = k + 2;
                        continue;
                    }
                    j = k + 1;
                    break;
                }
                next = j;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'
                        || sql.charAt(j) == '$')) {
                    j++;
                }
                token = keyword(sql.substring(i, j));
                next = j;
            } else {
                token = OTHER;
                next = i + 1;
            }
            if (token == SEMI) {
                state = TRANS[state][SEMI];
                if (state == 1) {
                    if (start >= 0) {
                        out.add(sql.substring(start, i));
                    }
                    start = -1;
                }
            } else {
                if (token != WS && start < 0) {
                    start = i;
                }
                state = TRANS[state][token];
            }
            i = next;
        }
        // Trailing text with no closing ';' is still returned as a statement, although
        // sqlite3_complete() would report such text as incomplete.
        if (start >= 0) {
            out.add(sql.substring(start));
        }
        return out;
    }

    private static int keyword(String word) {
        String w = word.toUpperCase(Locale.ROOT);
        switch (w) {
            case "EXPLAIN":
                return EXPLAIN;
            case "CREATE":
                return CREATE;
            case "TEMP":
            case "TEMPORARY":
                return TEMP;
            case "TRIGGER":
                return TRIGGER;
            case "END":
                return END;
            default:
                return OTHER;
        }
    }

    /** The first word of a statement, upper case. */
    static String firstWord(String statement) {
        int j = 0;
        while (j < statement.length() && Character.isLetter(statement.charAt(j))) {
            j++;
        }
        return statement.substring(0, j).toUpperCase(Locale.ROOT);
    }

    /**
     * Fills the format args: each %q takes the next arg with its quotes doubled, each %Q the next
     * arg quoted (NULL for null), and %% gives %.
     */
    static String format(String sql, String[] args) {
        if (args == null) {
            return sql;
        }
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Only %%, %q and %Q are expanded here. Any other conversion, such as %s or %d, is
            // copied unchanged, unlike sqlite3_mprintf(), which substitutes an argument for it.
            if (c == '%' && i + 1 < sql.length()) {
                char f = sql.charAt(i + 1);
                if (f == '%') {
                    sb.append('%');
                    i++;
                    continue;
                }
                if ((f == 'q' || f == 'Q') && arg < args.length) {
                    String a = args[arg++];
                    if (f == 'Q') {
                        sb.append(a == null ? "NULL" : "'" + a.replace("'", "''") + "'");
                    } else {
                        sb.append(a == null ? "(NULL)" : a.replace("'", "''"));
                    }
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
