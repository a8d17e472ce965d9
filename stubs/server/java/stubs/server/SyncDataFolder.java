// The data folder of the sync stand-in (SyncServer): what it sends for each sync mode and where it
// keeps what the app sends back. Written from the command XML that the app's SyncCommand reads and
// the result XML that its ResultItem / ResultSet write.
//
// Layout:
//   schema.sql            CREATE statements, each ending with ';' at the end of a line
//   methods/<Name>.sql    the SQL of one stored method; becomes the SQLQuery row (SelectId, SelectStmt)
//   tables/<Table>.sql    the rows of one table as INSERT INTO <Table> (columns) VALUES (...); statements
//   agents/<ClientId>/tables/<Table>.sql  the rows that one agent (ManagerId) gets instead of tables/<Table>.sql
//   files/                files sent by SetupUpdate and DownloadFile
//   modes/<Mode>.txt      the command list of a sync mode (Short, Standard, Full, Copy, WOnly)
//   clients.txt           optional: the ClientIds (ManagerId) served, one a line; others are refused
//   received/             written here: every result set (<session>.<n>.xml), uploaded rows
//                         (<Table>.sql, as INSERT statements after a "-- ClientId <id>" line; an agent's
//                         rows are sent with its tables, each in place of the row of the same key),
//                         files sent back (<session>/<file>),
//                         sync.log and the sessions served (sessions.sql: SyncSession rows, sent
//                         after the rows of tables/SyncSession.sql)
//
// Command list lines ('#' starts a comment):
//   ResetDatabase | GetDatabase | GetConfiguration | GetLastSessionState | GetOfflineResults
//   BeginCriticalSection | EndCriticalSection
//   Schema                       Download of every statement of schema.sql
//   Download <Table>|*           rows of the table (or of every table that has rows), old rows deleted
//   Sql <statement>              Download running one statement
//   Upload <Table> [WHERE ...]   the app sends the table's rows back
//   Delete <Table> [WHERE ...]
//   DatabaseUpdate <statement>
//   SetupUpdate <file>           a file of files/ for ext/VelbetraAgent/Updates
//   DownloadFile <file> <path>   a file of files/ written under the app folder at <path>
//   Packet                       the following commands go in a new RunCommands packet
//   Offline                      the following commands go in a new packet the app runs after the session
package stubs.server;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class SyncDataFolder {
    private final File folder;
    private String clientId = "";

    /** One RunCommands packet: a command set and whether the app stores it to run offline. */
    public static class Packet {
        public final boolean offline;
        public String text;
        public int commands;
        private final StringBuilder sb = new StringBuilder();

        Packet(boolean offline) {
            this.offline = offline;
        }
    }

    public SyncDataFolder(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    public File getReceived() {
        return new File(folder, "received");
    }

    /** Why a session is refused, or null when it is served. */
    String refusal(String clientId, String mode) throws IOException {
        File clients = new File(folder, "clients.txt");
        if (clients.exists() && !Files.readAllLines(clients.toPath()).stream().map(String::trim).anyMatch(clientId::equals))
            return "Client " + clientId + " is not served";
        if (!new File(folder, "modes/" + mode + ".txt").exists()) return "Sync mode " + mode + " is not served";
        return null;
    }

    /** The packets of a sync mode, built from its command list. */
    /** The packets of a sync mode for one agent, whose own tables stand in agents/<clientId>/tables. */
    public List<Packet> packets(String mode, String clientId) throws IOException {
        this.clientId = clientId;
        List<Packet> packets = new ArrayList<>();
        Packet current = new Packet(false);
        packets.add(current);
        int index = 0;
        for (String raw : read(new File(folder, "modes/" + mode + ".txt")).split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            if (w[0].equals("Packet") || w[0].equals("Offline")) {
                current = new Packet(w[0].equals("Offline"));
                packets.add(current);
                continue;
            }
            for (String command : commands(w[0], arg)) {
                current.sb.append(command.replace("ci=\"#\"", "ci=\"" + (++index) + "\""));
                current.commands++;
            }
        }
        packets.removeIf(p -> p.commands == 0);
        for (Packet p : packets) p.text = "<cs>" + p.sb + "</cs>";
        return packets;
    }

    private List<String> commands(String name, String arg) throws IOException {
        List<String> list = new ArrayList<>();
        String[] a = arg.split("\\s+", 2);
        switch (name) {
            case "Schema":
                StringBuilder q = new StringBuilder();
                for (String statement : statements(read(new File(folder, "schema.sql")))) q.append(query(statement));
                list.add(sc("Download", "DataControl", "", "None", "<p>" + q + "</p>"));
                break;
            case "Download":
                if (arg.equals("*")) {
                    for (String table : tablesWithRows()) list.add(download(table));
                } else {
                    list.add(download(arg));
                }
                break;
            case "Sql":
                list.add(sc("Download", "DataControl", "", "None", "<p>" + query(arg) + "</p>"));
                break;
            case "Upload":
                list.add(sc("Upload", "DataControl", a[0], "Xml", "<p>" + query("SELECT * FROM " + arg) + "</p>"));
                break;
            case "Delete":
                list.add(sc("Delete", "DataControl", a[0], "None", "<p>" + query("DELETE FROM " + arg) + "</p>"));
                break;
            case "DatabaseUpdate":
                list.add(sc(name, "DataControl", "", "None", arg.isEmpty() ? "" : "<p>" + query(arg) + "</p>"));
                break;
            case "SetupUpdate":
                list.add(file(name, a[0], ""));
                break;
            case "DownloadFile":
                list.add(file("Download", a[0], " applicationPath=\"" + esc(a.length > 1 ? a[1] : "") + "\""));
                break;
            case "ResetDatabase":
            case "BeginCriticalSection":
            case "EndCriticalSection":
                list.add(sc(name, "SessionControl", "", "None", ""));
                break;
            case "GetDatabase":
            case "GetConfiguration":
            case "GetLastSessionState":
            case "GetOfflineResults":
                list.add(sc(name, "DataControl", "", "None", ""));
                break;
            default:
                throw new IOException("Unknown command in the mode list: " + name);
        }
        return list;
    }

    private static String sc(String cn, String ct, String on, String df, String body) {
        return "<sc cn=\"" + cn + "\" ct=\"" + ct + "\" ci=\"#\" ot=\"SqlObject\" on=\"" + esc(on) + "\" id=\"\" df=\"" + df
                + "\" split=\"0\" number=\"1\">" + body + "</sc>";
    }

    private static String query(String sql) {
        return "<q>" + esc(sql) + "</q>";
    }

    /** A file as BinaryFile data: gzip of its bytes in the MnZip alphabet, without a length prefix. */
    private String file(String cn, String name, String pathAttr) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(folder, "files/" + name).toPath());
        String text = SyncServer.MnZipCodec.encode(SyncServer.MnZipCodec.gzip(bytes));
        return "<sc cn=\"" + cn + "\" ct=\"DataControl\" ci=\"#\" ot=\"BinaryFile\" on=\"" + esc(name)
                + "\" id=\"\" df=\"DataFile\" split=\"0\" number=\"1\"><d><o fileName=\"" + esc(name) + "\"" + pathAttr + ">"
                + text + "</o></d></sc>";
    }

    /** Rows as df="Xml" data with an auto insert, after deleting the table's old rows. */
    private String download(String table) throws IOException {
        Map<String, String> types = columnTypes(table);
        List<Map<String, String>> rows = rows(table);
        StringBuilder d = new StringBuilder("<d><s>");
        for (Map.Entry<String, String> c : types.entrySet())
            d.append("<f name=\"").append(esc(c.getKey())).append("\" type=\"").append(c.getValue()).append("\"/>");
        d.append("</s><o>");
        for (Map<String, String> row : rows) {
            d.append("<r>");
            for (String column : types.keySet()) {
                String v = row.get(column);
                // An empty <f></f> would take the next field's text: null and "" go as IsNull.
                if (v == null || v.isEmpty()) d.append("<f IsNull=\"1\"/>");
                else d.append("<f>").append(esc(v)).append("</f>");
            }
            d.append("</r>");
        }
        d.append("</o></d>");
        return sc("Download", "DataControl", table, "Xml",
                "<i>" + query("DELETE FROM " + table) + "</i><p type=\"auto\"/>" + d);
    }

    /** Column name to the type that DataXML reads (INTEGER, DECIMAL, DATE, else text). */
    Map<String, String> columnTypes(String table) throws IOException {
        Map<String, String> types = null;
        for (String statement : statements(read(new File(folder, "schema.sql")))) {
            // Columns added later (ALTER TABLE t ADD COLUMN c type) are sent as well.
            Matcher a = Pattern.compile("(?is)^ALTER\\s+TABLE\\s+\\[?(\\w+)\\]?\\s+ADD\\s+(?:COLUMN\\s+)?(.*)$").matcher(statement.trim());
            if (types != null && a.find() && a.group(1).equalsIgnoreCase(table)) addColumnType(types, a.group(2));
            List<String> defs = definitions(statement, table);
            if (defs == null) continue;
            types = new LinkedHashMap<>();
            for (String def : defs) addColumnType(types, def);
        }
        if (types != null) return types;
        throw new IOException("Table " + table + " is not in schema.sql");
    }

    /** The column and key definitions of a statement that creates the table; null for any other statement. */
    private static List<String> definitions(String statement, String table) {
        Matcher m = Pattern.compile("(?is)^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\\[?(\\w+)\\]?\\s*\\((.*)\\)\\s*$").matcher(statement.trim());
        return m.find() && m.group(1).equalsIgnoreCase(table) ? splitTopLevel(m.group(2)) : null;
    }

    private static void addColumnType(Map<String, String> types, String def) {
        String[] w = def.trim().split("\\s+");
        String col = w[0].replaceAll("[\\[\\]\"]", "");
        if (col.equalsIgnoreCase("PRIMARY") || col.equalsIgnoreCase("UNIQUE") || col.equalsIgnoreCase("CONSTRAINT")) return;
        String type = w.length > 1 ? w[1].toUpperCase() : "";
        types.put(col, type.contains("INT") ? "INTEGER"
                : type.matches(".*(REAL|DECIM|FLOA|DOUB|MONEY|NUMERIC).*") ? "DECIMAL"
                : type.contains("DATE") ? "DATE" : "STRING");
    }

    /** Tables of schema.sql, in its order, that have rows here (SQLQuery when methods/ has files). */
    List<String> tablesWithRows() throws IOException {
        List<String> tables = new ArrayList<>();
        for (String statement : statements(read(new File(folder, "schema.sql")))) {
            Matcher m = Pattern.compile("(?is)^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\\[?(\\w+)").matcher(statement.trim());
            if (!m.find()) continue;
            String t = m.group(1);
            boolean methods = t.equalsIgnoreCase("SQLQuery") && new File(folder, "methods").isDirectory();
            if (methods || tableFile(t).exists() || !received(t).isEmpty()) tables.add(t);
        }
        return tables;
    }

    /** The rows of a table: SQLQuery from methods/, others from tables/<Table>.sql (SyncSession also from received/sessions.sql). */
    List<Map<String, String>> rows(String table) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        if (table.equalsIgnoreCase("SQLQuery")) {
            File[] files = new File(folder, "methods").listFiles((d, n) -> n.endsWith(".sql"));
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("SelectId", f.getName().substring(0, f.getName().length() - 4));
                    row.put("SelectStmt", read(f).trim());
                    rows.add(row);
                }
            }
        }
        rows.addAll(rows(tableFile(table)));
        if (table.equalsIgnoreCase("SyncSession")) rows.addAll(rows(new File(getReceived(), "sessions.sql")));
        List<String> key = keyColumns(table);
        for (Map<String, String> row : received(table)) {
            List<String> columns = key.isEmpty() ? new ArrayList<>(row.keySet()) : key;
            rows.removeIf(r -> columns.stream().allMatch(c -> java.util.Objects.equals(r.get(c), row.get(c))));
            rows.add(row);
        }
        return rows;
    }

    /** The rows that the agent uploaded to a table (received/<Table>.sql), oldest first. */
    private List<Map<String, String>> received(String table) throws IOException {
        File f = new File(getReceived(), table + ".sql");
        if (!f.exists()) return new ArrayList<>();
        StringBuilder own = new StringBuilder();
        boolean mine = false;
        for (String line : read(f).split("\n")) {
            if (line.startsWith("-- ClientId ")) mine = line.substring(12).trim().equals(clientId);
            else if (mine) own.append(line).append('\n');
        }
        return rows(own.toString(), f);
    }

    /** The PRIMARY KEY columns of a table in schema.sql; none when it has no key. */
    private List<String> keyColumns(String table) throws IOException {
        List<String> key = new ArrayList<>();
        for (String statement : statements(read(new File(folder, "schema.sql")))) {
            List<String> defs = definitions(statement, table);
            if (defs == null) continue;
            for (String def : defs) {
                Matcher pk = Pattern.compile("(?is)^PRIMARY\\s+KEY\\s*\\((.*)\\)").matcher(def.trim());
                if (pk.find()) for (String c : pk.group(1).split(",")) key.add(c.trim());
                else if (def.toUpperCase().contains("PRIMARY KEY")) key.add(def.trim().split("\\s+")[0]);
            }
        }
        return key;
    }

    private List<Map<String, String>> rows(File f) throws IOException {
        return f.exists() ? rows(read(f), f) : new ArrayList<>();
    }

    private List<Map<String, String>> rows(String text, File f) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String statement : statements(text)) {
            Matcher m = Pattern.compile("(?is)^INSERT\\s+INTO\\s+\\[?\\w+\\]?\\s*\\((.*?)\\)\\s*VALUES\\s*\\((.*)\\)\\s*$").matcher(statement.trim());
            if (!m.find()) throw new IOException("Not an INSERT statement in " + f + ": " + statement);
            List<String> columns = splitTopLevel(m.group(1));
            List<String> values = splitTopLevel(m.group(2));
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) row.put(columns.get(i).trim().replaceAll("[\\[\\]\"]", ""), literal(values.get(i).trim()));
            rows.add(row);
        }
        return rows;
    }

    /** The rows file of a table: the agent's own, else the shared one. */
    private File tableFile(String table) {
        File own = new File(folder, "agents/" + clientId + "/tables/" + table + ".sql");
        return !clientId.isEmpty() && own.exists() ? own : new File(folder, "tables/" + table + ".sql");
    }

    /** A SQL literal as text: 'x''y' gives x'y, NULL gives null, numbers stay as written. */
    private static String literal(String v) {
        if (v.equalsIgnoreCase("NULL")) return null;
        if (v.startsWith("'") && v.endsWith("'") && v.length() >= 2) return v.substring(1, v.length() - 1).replace("''", "'");
        return v;
    }

    /** Splits at commas that are outside quotes and brackets. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Statements of a SQL file: each ends with ';' at the end of a line; "--" lines are comments. */
    static List<String> statements(String text) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n")) {
            if (sb.toString().trim().isEmpty() && line.trim().startsWith("--")) continue;
            String t = line.replaceAll("\\s+$", "");
            if (t.endsWith(";")) {
                sb.append(t, 0, t.length() - 1);
                if (sb.toString().trim().length() > 0) list.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(line).append('\n');
            }
        }
        if (sb.toString().trim().length() > 0) list.add(sb.toString().trim());
        return list;
    }

    /**
     * Keeps one result set (<rs split number>...</rs>) and appends the rows of Upload results to
     * received/<Table>.sql. Returns the split status of the result set.
     */
    int saveResults(String sessionId, String clientId, int number, String rs) throws IOException {
        File received = getReceived();
        received.mkdirs();
        Files.write(new File(received, sessionId + "." + number + ".xml").toPath(), rs.getBytes(StandardCharsets.UTF_8));
        Matcher split = Pattern.compile("^\\s*<rs\\s+split=\"\\s*(\\d)").matcher(rs);
        int status = split.find() ? Integer.parseInt(split.group(1)) : 0;
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(rs.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log(sessionId, "result set " + number + " is not well-formed XML: " + e.getMessage());
            return status;
        }
        NodeList items = doc.getElementsByTagName("sr");
        for (int i = 0; i < items.getLength(); i++) {
            Element sr = (Element) items.item(i);
            String cn = sr.getAttribute("cn"), on = sr.getAttribute("on");
            if ("1".equals(sr.getAttribute("ec"))) {
                NodeList info = sr.getElementsByTagName("exceptionInfo");
                log(sessionId, "command " + sr.getAttribute("ci") + " " + cn + " " + on + " failed: "
                        + (info.getLength() > 0 ? ((Element) info.item(0)).getAttribute("description") : ""));
            } else if (cn.equals("Upload")) {
                keepUploadedRows(clientId, on, sr);
            } else {
                keepFiles(sessionId, sr);
            }
        }
        return status;
    }

    /** Files sent back (GetDatabase, GetConfiguration) go to received/<session>/<fileName>. */
    private void keepFiles(String sessionId, Element sr) throws IOException {
        NodeList files = sr.getElementsByTagName("o");
        for (int i = 0; i < files.getLength(); i++) {
            Element o = (Element) files.item(i);
            if (o.getAttribute("fileName").isEmpty()) continue;
            byte[] gz = SyncServer.MnZipCodec.decode(o.getTextContent());
            File dir = new File(getReceived(), sessionId);
            dir.mkdirs();
            Files.write(new File(dir, new File(o.getAttribute("fileName")).getName()).toPath(),
                    SyncServer.MnZipCodec.gunzip(new ByteArrayInputStream(gz)));
        }
    }

    private void keepUploadedRows(String clientId, String table, Element sr) throws IOException {
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        NodeList s = sr.getElementsByTagName("s");
        if (s.getLength() == 0) return;
        NodeList fields = ((Element) s.item(0)).getElementsByTagName("f");
        for (int i = 0; i < fields.getLength(); i++) {
            names.add(((Element) fields.item(i)).getAttribute("name"));
            types.add(((Element) fields.item(i)).getAttribute("type"));
        }
        StringBuilder sql = new StringBuilder("-- ClientId " + clientId + "\n");
        NodeList rows = sr.getElementsByTagName("r");
        for (int i = 0; i < rows.getLength(); i++) {
            NodeList values = ((Element) rows.item(i)).getElementsByTagName("f");
            List<String> literals = new ArrayList<>();
            for (int j = 0; j < values.getLength(); j++) {
                Element v = (Element) values.item(j);
                String t = types.get(j);
                literals.add("1".equals(v.getAttribute("IsNull")) ? "NULL"
                        : t.equals("Integer") || t.equals("Decimal") ? v.getTextContent()
                        : "'" + v.getTextContent().replace("'", "''") + "'");
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", names)).append(") VALUES (")
                    .append(String.join(", ", literals)).append(");\n");
        }
        Files.write(new File(getReceived(), table + ".sql").toPath(), sql.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Keeps a served session as a SyncSession row (bytes as the app counts them: what it received, what it sent). */
    void recordSession(String sessionId, String clientId, String mode, String status, String error, long sent, long received,
                       long started) throws IOException {
        this.clientId = clientId;
        String name = "Агент " + clientId;
        for (Map<String, String> pars : rows("Pars"))
            if (clientId.equals(pars.get("PersonId"))) name = pars.get("PersonName");
        String row = "INSERT INTO SyncSession (SessionId, PersonId, PersonName, SessionDate, SessionMode, Status, ErrorInfo, IncomingBytes,"
                + " OutgoingBytes) VALUES (" + String.join(", ", sqlText(sessionId), clientId.matches("\\d+") ? clientId : "NULL", sqlText(name),
                sqlText(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(started))), sqlText(mode),
                sqlText(status), error == null || error.isEmpty() ? "NULL" : sqlText(error), String.valueOf(sent), String.valueOf(received)) + ");\n";
        getReceived().mkdirs();
        Files.write(new File(getReceived(), "sessions.sql").toPath(), row.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String sqlText(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    void log(String sessionId, String text) throws IOException {
        getReceived().mkdirs();
        Files.write(new File(getReceived(), "sync.log").toPath(), (sessionId + " " + text + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
