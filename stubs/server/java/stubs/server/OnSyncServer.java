// Stand-in for the OnSync online server that the app reaches through BradeRio (OnSyncHttpClient,
// OnSyncTransport). It is not the real server: a small JDK-only HTTP server for local runs and tests,
// written from the client's own code (CommandEx, TransferCommandBuilder/Parser, the callers that read
// the replies). Start (after mvn test-compile), on a copy of the sample data, since it writes there:
//   cp -r stubs/server/onsync-data /tmp/onsync && java -cp target/test-classes stubs.server.OnSyncServer 8091 /tmp/onsync
// and set OnlineServerUrl to http://127.0.0.1:8091/onsync
//
// Wire format (CommandEx): int32 LE total length, then values [int32 LE length][type 0 str|1 int|2 bin][data].
// Value 0 is the command name, value 1 the unique id. CMD_ONSYNC_COMMAND carries method, scheme,
// param count, then name / type code / bytes for each param. Replies: CMD_ONSYNC_COMMAND named after the
// request's method, CMD_ONSYNC_ERROR (message, details), CMD_ONSYNC_REDIRECT (url), CMD_CRASH_DUMP.
//
// Data folder (all optional):
//   methods/<Method>/<Param>.tsv  tables answered for <Method>. First line "Column[:int|text|real|date]"
//                                 cells, tab-separated; an empty cell is NULL. Rows are kept when every
//                                 request parameter that names a column holds the same value.
//   methods/<Method>/<Param>.txt  a string parameter of the reply.
//   methods/PlacePPCOrder/patch.sql  one statement with #OrderNumber#, returned as the Query column.
//   scheme.txt                    the only OnSync scheme accepted (otherwise any).
//   redirect.txt                  lines "Method=/path": requests for Method that arrive elsewhere are redirected.
// What it is sent, it keeps: received/NNNNNN-<name>.cmd (raw), received/log.txt, files/ (binary params),
// dumps/, photos/, visitphotos/, orders/, confirmed/, jobschedule.tsv.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OnSyncServer {

    static final int T_INT = 0, T_STRING = 1, T_DECIMAL = 2, T_DATETIME = 3, T_BYTES = 4,
            T_NULL = 5, T_DBNULL = 6, T_TABLE = 7, T_FILE = 8;

    /** Parameters that never filter rows and never form part of a stored key. */
    private static final Set<String> NOT_KEY = new HashSet<String>(Arrays.asList(
            "LogPersonId", "ImageIndex", "PhotoDataFileName", "ThumbPhotoDataFileName",
            "FileName", "FileExtension", "DescriptionImage", "ColumnId", "ImageType"));

    /** Methods that only deliver data: the reply acknowledges what was kept. */
    private static final Set<String> UPLOADS = new HashSet<String>(Arrays.asList(
            "PlaceMessage", "UploadTrackData", "UploadPersonFile"));

    private final HttpServer http;
    private final File data;
    private int counter;

    public OnSyncServer(int port, File dataFolder) throws IOException {
        this.data = dataFolder;
        data.mkdirs();
        File received = new File(data, "received");
        received.mkdirs();
        String[] old = received.list();
        counter = old == null ? 0 : old.length;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File folder = new File(args.length > 1 ? args[1] : "onsync-data");
        OnSyncServer server = new OnSyncServer(port, folder);
        server.start();
        System.out.println("OnSync stand-in on " + server.getUrl() + " data " + folder.getAbsolutePath());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/onsync";
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = new byte[0];
            } else {
                reply = answer(readAll(ex.getRequestBody()), ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            reply = error("Server failure: " + e, stackOf(e)).toBytes();
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    synchronized byte[] answer(byte[] body, String path) throws IOException {
        Cmd request;
        try {
            request = Cmd.parse(body);
        } catch (IllegalArgumentException e) {
            keep(body, "invalid", "invalid command: " + e.getMessage());
            return error("Invalid command", e.getMessage()).toBytes();
        }
        String name = request.name;
        if (name.equals("CMD_CRASH_DUMP")) {
            return crashDump(body, request).toBytes();
        }
        if (!name.equals("CMD_ONSYNC_COMMAND")) {
            keep(body, "unknown", "unknown command " + name);
            return error("Unknown command: " + name, "").toBytes();
        }
        Call call = Call.parse(request, 0);
        int seq = keep(body, call.method, call.describe());
        keepBinaryParams(seq, call);

        String target = redirects().get(call.method);
        if (target != null && !target.equals(path)) {
            Cmd r = new Cmd("CMD_ONSYNC_REDIRECT");
            r.addString("http://127.0.0.1:" + getPort() + target);
            return r.toBytes();
        }
        String scheme = readText(new File(data, "scheme.txt"));
        if (scheme != null && !scheme.trim().equals(call.scheme)) {
            return error("Unknown scheme: " + call.scheme, "Method " + call.method).toBytes();
        }
        return dispatch(call).toBytes();
    }

    private Cmd dispatch(Call call) throws IOException {
        String m = call.method;
        Reply reply = new Reply(m);
        switch (m) {
            case "ConfirmOfflineClientConfig":
                return confirmConfig(call, reply);
            case "UploadPhoto":
            case "UploadPhotoQA":
                return uploadPhoto(call, reply, m.endsWith("QA") ? "QA" : "Photo");
            case "GetImageIdList":
            case "GetImageIdListQA":
                return imageIdList(call, reply, m.endsWith("QA") ? "QA" : "Photo");
            case "GetImageById":
            case "GetImageByIdQA":
                return imageById(call, reply);
            case "UploadVisitPhoto":
            case "CacheNewPhoto":
                return uploadVisitPhoto(call, reply);
            case "DeleteVisitPhoto":
                return deleteVisitPhoto(call, reply);
            case "GetOutletsOnMapFilter":
                return outletsOnMap(call, reply);
            case "Search":
                return search(call, reply);
            case "AddCRMJobScheduleLine":
                return addJobScheduleLine(call, reply);
            case "PlacePPCOrder":
                return placeOrder(call, reply);
            default:
                break;
        }
        File folder = new File(new File(data, "methods"), m);
        if (folder.isDirectory()) {
            tablesFromFolder(folder, call, reply, Collections.<String>emptySet());
            return reply.cmd();
        }
        if (UPLOADS.contains(m) || call.hasBinary() || call.params.containsKey("DumpData")) {
            reply.addString("Result", "OK");
            reply.addInt("ReceivedParams", call.params.size());
            return reply.cmd();
        }
        byte[] image = visitPhotoFor(call);
        if (image != null) {
            reply.addBytes("Image", image);
            return reply.cmd();
        }
        return error("Unknown method: " + m, "The stand-in has no data for " + m);
    }

    // ------------------------------------------------------------------ methods

    private Cmd confirmConfig(Call call, Reply reply) throws IOException {
        String xml = call.string("ConfigConfirmData");
        String device = safe(call.string("DeviceId"));
        File dir = new File(data, "confirmed");
        dir.mkdirs();
        Files.write(new File(dir, device + ".xml").toPath(), (xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8));
        int count = xml == null ? 0 : xml.split("<ClientConfigParam>", -1).length - 1;
        reply.addString("Result", "OK");
        reply.addInt("ConfirmedCount", count);
        return reply.cmd();
    }

    private Cmd uploadPhoto(Call call, Reply reply, String kind) throws IOException {
        Param photo = call.params.get("PhotoData");
        Param thumb = call.params.get("ThumbPhotoData");
        if (photo == null || thumb == null) {
            return error("PhotoData and ThumbPhotoData are required", call.method);
        }
        File dir = new File(data, "photos");
        dir.mkdirs();
        Table index = Table.load(new File(dir, "index.tsv"), PHOTO_INDEX);
        int imageId = index.rows.size() * 2 + 1;
        int thumbId = imageId + 1;
        Files.write(new File(dir, imageId + ".bin").toPath(), photo.raw);
        Files.write(new File(dir, thumbId + ".bin").toPath(), thumb.raw);
        index.rows.add(new Object[]{kind, call.key(), imageId, call.string("PhotoDataFileName"),
                thumbId, call.string("ThumbPhotoDataFileName")});
        index.save(new File(dir, "index.tsv"));
        reply.addInt("ImageDataIntId", imageId);
        reply.addInt("ThumbnailDataIntId", thumbId);
        return reply.cmd();
    }

    private static final String[] PHOTO_INDEX = {"Kind", "Key", "ImageDataIntId:int", "ImageFileName",
            "ThumbnailDataIntId:int", "ThumbnailFileName"};

    private Cmd imageIdList(Call call, Reply reply, String kind) throws IOException {
        Table index = Table.load(new File(new File(data, "photos"), "index.tsv"), PHOTO_INDEX);
        Table list = Table.of("ThumbnailDataIntId:int", "ThumbnailFileName", "ImageDataIntId:int", "ImageFileName");
        for (Object[] row : index.rows) {
            if (kind.equals(row[0]) && keyContains((String) row[1], call)) {
                list.rows.add(new Object[]{row[4], row[5], row[2], row[3]});
            }
        }
        reply.addTable("ImageIdList", list);
        return reply.cmd();
    }

    private Cmd imageById(Call call, Reply reply) throws IOException {
        Object id = call.value("BSDataIntId");
        File dir = new File(data, "photos");
        Table index = Table.load(new File(dir, "index.tsv"), PHOTO_INDEX);
        for (Object[] row : index.rows) {
            for (int c : new int[]{2, 4}) {
                if (String.valueOf(row[c]).equals(String.valueOf(id))) {
                    reply.addBytes("BinaryData", Files.readAllBytes(new File(dir, row[c] + ".bin").toPath()));
                    reply.addString("FileName", (String) row[c + 1]);
                    return reply.cmd();
                }
            }
        }
        return error("Image not found: " + id, call.method);
    }

    private static final String[] VISIT_INDEX = {"Key", "ImageFile", "ThumbFile"};

    private Cmd uploadVisitPhoto(Call call, Reply reply) throws IOException {
        Param image = null;
        for (Param p : call.params.values()) {
            if (p.isBinary() && !p.name.equals("DescriptionImage")) {
                image = p;
            }
        }
        if (image == null) {
            return error("No image in " + call.method, "");
        }
        File dir = new File(data, "visitphotos");
        dir.mkdirs();
        Table index = Table.load(new File(dir, "index.tsv"), VISIT_INDEX);
        String base = "v" + (counter);
        Files.write(new File(dir, base + ".jpg").toPath(), image.raw);
        Param thumb = call.params.get("DescriptionImage");
        Files.write(new File(dir, base + "_t.jpg").toPath(), thumb != null ? thumb.raw : image.raw);
        index.rows.add(new Object[]{call.key(), base + ".jpg", base + "_t.jpg"});
        index.save(new File(dir, "index.tsv"));
        reply.addString("Result", "OK");
        if (call.method.equals("CacheNewPhoto")) {
            // the reply has the shape the app caches for an image key
            reply.addBytes("Image", image.raw);
        }
        return reply.cmd();
    }

    private Cmd deleteVisitPhoto(Call call, Reply reply) throws IOException {
        File dir = new File(data, "visitphotos");
        Table index = Table.load(new File(dir, "index.tsv"), VISIT_INDEX);
        int before = index.rows.size();
        index.rows.removeIf(row -> keyMatches((String) row[0], call));
        index.save(new File(dir, "index.tsv"));
        reply.addInt("Deleted", before - index.rows.size());
        return reply.cmd();
    }

    /** The last visit photo whose key agrees with the request; the thumbnail for ImageType=Thumbnail. */
    private byte[] visitPhotoFor(Call call) throws IOException {
        File dir = new File(data, "visitphotos");
        Table index = Table.load(new File(dir, "index.tsv"), VISIT_INDEX);
        for (int i = index.rows.size() - 1; i >= 0; i--) {
            Object[] row = index.rows.get(i);
            if (keyMatches((String) row[0], call)) {
                boolean thumb = "Thumbnail".equalsIgnoreCase(String.valueOf(call.value("ImageType")));
                return Files.readAllBytes(new File(dir, (String) row[thumb ? 2 : 1]).toPath());
            }
        }
        return null;
    }

    private Cmd outletsOnMap(Call call, Reply reply) throws IOException {
        File folder = new File(new File(data, "methods"), call.method);
        Table outlets = Table.load(new File(folder, "OutletData.tsv"), null);
        if (outlets == null) {
            return error("No outlets", "methods/" + call.method + "/OutletData.tsv is missing");
        }
        outlets = outlets.filter(call, Collections.<String>emptySet());
        if (call.params.containsKey("Latitude1")) {
            double[] lat = new double[4], lon = new double[4];
            for (int i = 0; i < 4; i++) {
                lat[i] = call.number("Latitude" + (i + 1));
                lon[i] = call.number("Longitude" + (i + 1));
            }
            Arrays.sort(lat);
            Arrays.sort(lon);
            int la = outlets.column("Latitude"), lo = outlets.column("Longitude");
            List<Object[]> kept = new ArrayList<Object[]>();
            for (Object[] row : outlets.rows) {
                double y = toDouble(row[la]), x = toDouble(row[lo]);
                if (y >= lat[0] && y <= lat[3] && x >= lon[0] && x <= lon[3]) {
                    kept.add(row);
                }
            }
            outlets.rows = kept;
        }
        reply.addTable("OutletData", outlets);
        return reply.cmd();
    }

    private Cmd search(Call call, Reply reply) throws IOException {
        File folder = new File(new File(data, "methods"), call.method);
        Table points = Table.load(new File(folder, "SearchResult.tsv"), null);
        if (points == null) {
            return error("No outlets to search", "methods/Search/SearchResult.tsv is missing");
        }
        String find = String.valueOf(call.value("FindVal")).toLowerCase(Locale.ROOT);
        int name = points.column("PointName"), address = points.column("PointAddressName");
        final int la = points.column("Latitude"), lo = points.column("Longitude");
        final double y = call.number("Latitude"), x = call.number("Longitude");
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] row : points.rows) {
            String text = (name >= 0 ? row[name] + " " : "") + (address >= 0 ? row[address] : "");
            if (text.toLowerCase(Locale.ROOT).contains(find)) {
                found.add(row);
            }
        }
        found.sort((a, b) -> Double.compare(distance(a, la, lo, y, x), distance(b, la, lo, y, x)));
        points.rows = found;
        reply.addTable("SearchResult", points);
        return reply.cmd();
    }

    private static double distance(Object[] row, int la, int lo, double y, double x) {
        double dy = toDouble(row[la]) - y, dx = toDouble(row[lo]) - x;
        return dy * dy + dx * dx;
    }

    private Cmd addJobScheduleLine(Call call, Reply reply) throws IOException {
        String address = call.string("ClientAddressId");
        if (address == null || address.isEmpty()) {
            return error("ClientAddressId is required", call.method);
        }
        File file = new File(data, "jobschedule.tsv");
        Table schedule = Table.load(file, new String[]{"ClientAddressId", "PersonId", "PlanDate", "CRMJobId"});
        schedule.rows.add(new Object[]{address, call.string("PersonId"), call.string("PlanDate"),
                call.string("CRMJobId")});
        schedule.save(file);
        Table result = Table.of("ClientAddressId");
        result.rows.add(new Object[]{address});
        reply.addTable("ResultData", result);
        return reply.cmd();
    }

    private Cmd placeOrder(Call call, Reply reply) throws IOException {
        Param orders = call.params.get("PPCOrder");
        if (orders == null || orders.table == null) {
            return error("PPCOrder table is required", call.method);
        }
        File dir = new File(data, "orders");
        dir.mkdirs();
        for (String part : new String[]{"PPCOrder", "PPCOrderLine", "PPCOrderOption"}) {
            Param p = call.params.get(part);
            if (p != null && p.table != null) {
                File file = new File(dir, part + ".tsv");
                Table all = Table.load(file, p.table.header());
                all.rows.addAll(p.table.rows);
                all.save(file);
            }
        }
        String template = readText(new File(new File(new File(data, "methods"), call.method), "patch.sql"));
        int number = orders.table.column("OrderNumber");
        Table result = template == null ? Table.of("OrderNumber") : Table.of("OrderNumber", "Query");
        for (Object[] row : orders.table.rows) {
            String orderNumber = number >= 0 && row[number] != null ? row[number].toString() : null;
            if (template == null) {
                result.rows.add(new Object[]{orderNumber});
            } else {
                String literal = "'" + String.valueOf(orderNumber).replace("'", "''") + "'";
                result.rows.add(new Object[]{orderNumber, template.trim().replace("#OrderNumber#", literal)});
            }
        }
        reply.addTable("OrderResult", result);
        return reply.cmd();
    }

    private Cmd crashDump(byte[] body, Cmd request) throws IOException {
        String text;
        if (request.values.size() == 1) {
            text = request.string(0);
        } else {
            Call call = Call.parse(request, 0);
            text = call.string("DumpData");
            keepBinaryParams(counter + 1, call);
        }
        int seq = keep(body, "CMD_CRASH_DUMP", "dump of " + (text == null ? 0 : text.length()) + " chars");
        File dir = new File(data, "dumps");
        dir.mkdirs();
        Files.write(new File(dir, String.format("%06d.txt", seq)).toPath(),
                (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        Cmd r = new Cmd("CMD_CRASH_DUMP");
        r.addString("OK");
        return r;
    }

    /** Every table file of the folder becomes a Table param, string files become String params. */
    private void tablesFromFolder(File folder, Call call, Reply reply, Set<String> noFilter) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (n.endsWith(".tsv")) {
                reply.addTable(n.substring(0, n.length() - 4), Table.load(f, null).filter(call, noFilter));
            } else if (n.endsWith(".txt")) {
                reply.addString(n.substring(0, n.length() - 4), readText(f).trim());
            }
        }
    }

    // ------------------------------------------------------------------ keeping

    private int keep(byte[] body, String method, String text) throws IOException {
        int seq = ++counter;
        File dir = new File(data, "received");
        Files.write(new File(dir, String.format("%06d-%s.cmd", seq, safe(method))).toPath(), body);
        String line = String.format("%06d\t%s\t%s%n", seq, method, text.replace('\n', ' '));
        Files.write(new File(data, "received.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return seq;
    }

    private void keepBinaryParams(int seq, Call call) throws IOException {
        File dir = new File(data, "files");
        for (Param p : call.params.values()) {
            if (p.isBinary()) {
                dir.mkdirs();
                String fileName = call.string("FileName");
                String ext = call.string("FileExtension");
                String suffix = fileName != null && (p.name.equals("FileData") || p.name.equals(call.string("FileDataParamName")))
                        ? fileName + (ext == null || fileName.endsWith(ext) ? "" : ext) : p.name;
                Files.write(new File(dir, String.format("%06d-%s", seq, safe(suffix))).toPath(), p.raw);
            }
        }
    }

    private Map<String, String> redirects() throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String text = readText(new File(data, "redirect.txt"));
        if (text != null) {
            for (String line : text.split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static boolean keyMatches(String storedKey, Call call) {
        Map<String, String> stored = Call.parseKey(storedKey);
        int common = 0;
        for (Map.Entry<String, String> e : stored.entrySet()) {
            Param p = call.params.get(e.getKey());
            if (p != null) {
                if (!e.getValue().equals(p.text())) {
                    return false;
                }
                common++;
            }
        }
        return common > 0;
    }

    /** True when every key parameter of the request is stored with the same value. */
    private static boolean keyContains(String storedKey, Call call) {
        Map<String, String> stored = Call.parseKey(storedKey);
        for (Param p : call.params.values()) {
            if (!NOT_KEY.contains(p.name) && !p.isBinary() && p.table == null
                    && !String.valueOf(p.text()).equals(stored.get(p.name))) {
                return false;
            }
        }
        return true;
    }

    static Cmd error(String message, String details) {
        Cmd r = new Cmd("CMD_ONSYNC_ERROR");
        r.addString(message);
        r.addString(details);
        return r;
    }

    private static String stackOf(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : e.getStackTrace()) {
            sb.append(el).append('\n');
        }
        return sb.toString();
    }

    static String safe(String s) {
        return s == null || s.isEmpty() ? "_" : s.replaceAll("[^A-Za-z0-9._ -]", "_");
    }

    static String readText(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    static double toDouble(Object o) {
        if (o == null) {
            return Double.NaN;
        }
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().replace(',', '.'));
    }

    static int le(byte[] b, int pos) {
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
    }

    static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }

    // ------------------------------------------------------------------ CommandEx

    /** A CommandEx: name, unique id and typed values. */
    static class Cmd {
        final String name;
        final List<byte[]> values = new ArrayList<byte[]>();
        final List<Integer> types = new ArrayList<Integer>();

        Cmd(String name) {
            this.name = name;
        }

        static Cmd parse(byte[] raw) {
            if (raw.length < 4) {
                throw new IllegalArgumentException("shorter than 4 bytes");
            }
            int total = le(raw, 0);
            if (total > raw.length || total < 4) {
                throw new IllegalArgumentException("bad total length " + total);
            }
            List<byte[]> vals = new ArrayList<byte[]>();
            List<Integer> typ = new ArrayList<Integer>();
            int pos = 4;
            while (pos < total) {
                if (total - pos < 5) {
                    throw new IllegalArgumentException("value header exceeds data");
                }
                int len = le(raw, pos);
                if (len < 0 || len > total - pos - 5) {
                    throw new IllegalArgumentException("value exceeds data");
                }
                typ.add(raw[pos + 4] & 0xFF);
                vals.add(Arrays.copyOfRange(raw, pos + 5, pos + 5 + len));
                pos += 5 + len;
            }
            if (vals.size() < 2) {
                throw new IllegalArgumentException("missing name and unique id");
            }
            Cmd c = new Cmd(new String(vals.get(0), StandardCharsets.UTF_8));
            c.values.addAll(vals.subList(2, vals.size()));
            c.types.addAll(typ.subList(2, typ.size()));
            return c;
        }

        String string(int i) {
            return new String(values.get(i), StandardCharsets.UTF_8);
        }

        int integer(int i) {
            return le(values.get(i), 0);
        }

        Cmd addString(String s) {
            return add(0, s.getBytes(StandardCharsets.UTF_8));
        }

        Cmd addInt(int v) {
            return add(1, le(v));
        }

        Cmd addBytes(byte[] b) {
            return add(2, b);
        }

        private Cmd add(int type, byte[] b) {
            types.add(type);
            values.add(b);
            return this;
        }

        byte[] toBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            writeValue(out, 0, name.getBytes(StandardCharsets.UTF_8));
            writeValue(out, 0, new byte[0]);
            for (int i = 0; i < values.size(); i++) {
                writeValue(out, types.get(i), values.get(i));
            }
            byte[] raw = out.toByteArray();
            System.arraycopy(le(raw.length), 0, raw, 0, 4);
            return raw;
        }

        private static void writeValue(ByteArrayOutputStream out, int type, byte[] b) {
            out.write(le(b.length), 0, 4);
            out.write(type);
            out.write(b, 0, b.length);
        }
    }

    /** One typed parameter of an OnSync command. */
    static class Param {
        final String name;
        final int type;
        final byte[] raw;
        final Table table;

        Param(String name, int type, byte[] raw) {
            this.name = name;
            this.type = type;
            this.raw = raw;
            this.table = type == T_TABLE ? Table.decode(raw) : null;
        }

        boolean isBinary() {
            return type == T_BYTES || type == T_FILE;
        }

        Object value() {
            switch (type) {
                case T_INT:
                    return le(raw, 0);
                case T_STRING:
                case T_DATETIME:
                    return new String(raw, StandardCharsets.UTF_8);
                case T_DECIMAL:
                    return Double.valueOf(new String(raw, StandardCharsets.UTF_8).replace(',', '.'));
                case T_TABLE:
                    return table;
                case T_NULL:
                case T_DBNULL:
                    return null;
                default:
                    return raw;
            }
        }

        /** Text form used to compare with table cells and stored keys. */
        String text() {
            Object v = value();
            if (type == T_DATETIME && v != null) {
                String s = (String) v;
                return s.substring(0, 10).replace(':', '-') + s.substring(10);
            }
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
                return String.valueOf(((Double) v).longValue());
            }
            return v == null || v instanceof byte[] ? null : v.toString();
        }
    }

    /** A CMD_ONSYNC_COMMAND request: method, scheme and params by name. */
    static class Call {
        String method;
        String scheme;
        final Map<String, Param> params = new LinkedHashMap<String, Param>();

        static Call parse(Cmd c, int start) {
            Call call = new Call();
            int pos = start;
            call.method = c.string(pos++);
            call.scheme = c.string(pos++);
            int count = c.integer(pos++);
            for (int i = 0; i < count; i++) {
                String name = c.string(pos++);
                int type = c.integer(pos++);
                byte[] raw = c.values.get(pos++);
                call.params.put(name, new Param(name, type, raw));
            }
            return call;
        }

        Object value(String name) {
            Param p = params.get(name);
            return p == null ? null : p.value();
        }

        String string(String name) {
            Param p = params.get(name);
            return p == null ? null : p.text();
        }

        double number(String name) {
            return toDouble(value(name));
        }

        boolean hasBinary() {
            for (Param p : params.values()) {
                if (p.isBinary()) {
                    return true;
                }
            }
            return false;
        }

        /** "name=value&..." of the scalar params that identify the data sent. */
        String key() {
            StringBuilder sb = new StringBuilder();
            for (Param p : params.values()) {
                if (!NOT_KEY.contains(p.name) && !p.isBinary() && p.table == null && p.text() != null) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(p.name).append('=').append(p.text().replace("&", "%26").replace("=", "%3D"));
                }
            }
            return sb.toString();
        }

        static Map<String, String> parseKey(String key) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (key != null && !key.isEmpty()) {
                for (String pair : key.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(pair.substring(0, eq), pair.substring(eq + 1).replace("%3D", "=").replace("%26", "&"));
                }
            }
            return map;
        }

        String describe() {
            StringBuilder sb = new StringBuilder("scheme=").append(scheme);
            for (Param p : params.values()) {
                sb.append(' ').append(p.name).append('=');
                if (p.isBinary()) {
                    sb.append('[').append(p.raw.length).append(" bytes]");
                } else if (p.table != null) {
                    sb.append("[table ").append(p.table.rows.size()).append(" rows]");
                } else {
                    sb.append(p.text());
                }
            }
            return sb.toString();
        }
    }

    /** Reply builder: a CMD_ONSYNC_COMMAND named after the request's method. */
    static class Reply {
        final String method;
        final List<Object[]> params = new ArrayList<Object[]>();

        Reply(String method) {
            this.method = method;
        }

        void addString(String name, String value) {
            params.add(new Object[]{name, T_STRING, value.getBytes(StandardCharsets.UTF_8)});
        }

        void addInt(String name, int value) {
            params.add(new Object[]{name, T_INT, le(value)});
        }

        void addBytes(String name, byte[] value) {
            params.add(new Object[]{name, T_BYTES, value});
        }

        void addTable(String name, Table table) {
            params.add(new Object[]{name, T_TABLE, table.encode()});
        }

        Cmd cmd() {
            Cmd c = new Cmd("CMD_ONSYNC_COMMAND");
            c.addString(method);
            c.addString("");
            c.addInt(params.size());
            for (Object[] p : params) {
                c.addString((String) p[0]);
                c.addInt((Integer) p[1]);
                c.addBytes((byte[]) p[2]);
            }
            return c;
        }
    }

    /** A table: column names, column type codes (0 int, 1 text, 2 real, 3 date) and rows. */
    static class Table {
        final List<String> names = new ArrayList<String>();
        final List<Integer> types = new ArrayList<Integer>();
        List<Object[]> rows = new ArrayList<Object[]>();

        static Table of(String... header) {
            Table t = new Table();
            for (String h : header) {
                int colon = h.indexOf(':');
                t.names.add(colon < 0 ? h : h.substring(0, colon));
                t.types.add(colon < 0 ? 1 : typeCode(h.substring(colon + 1)));
            }
            return t;
        }

        static int typeCode(String s) {
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "int":
                    return 0;
                case "real":
                    return 2;
                case "date":
                    return 3;
                default:
                    return 1;
            }
        }

        String[] header() {
            String[] h = new String[names.size()];
            String[] tn = {"int", "text", "real", "date"};
            for (int i = 0; i < h.length; i++) {
                int t = types.get(i);
                h[i] = names.get(i) + ":" + (t >= 0 && t < 4 ? tn[t] : "text");
            }
            return h;
        }

        int column(String name) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }

        /** Loads a .tsv file; a missing file gives an empty table with the default header, or null. */
        static Table load(File f, String[] defaultHeader) throws IOException {
            String text = readText(f);
            if (text == null || text.isEmpty()) {
                return defaultHeader == null ? null : of(defaultHeader);
            }
            String[] lines = text.split("\r?\n");
            Table t = of(lines[0].split("\t", -1));
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].isEmpty()) {
                    continue;
                }
                String[] cells = lines[i].split("\t", -1);
                Object[] row = new Object[t.names.size()];
                for (int c = 0; c < row.length && c < cells.length; c++) {
                    row[c] = cells[c].isEmpty() ? null : t.parse(c, unescape(cells[c]));
                }
                t.rows.add(row);
            }
            return t;
        }

        private Object parse(int c, String s) {
            switch (types.get(c)) {
                case 0:
                    return Integer.valueOf(s.trim());
                case 2:
                    return Double.valueOf(s.trim().replace(',', '.'));
                default:
                    return s;
            }
        }

        void save(File f) throws IOException {
            StringBuilder sb = new StringBuilder(String.join("\t", header())).append('\n');
            for (Object[] row : rows) {
                for (int c = 0; c < row.length; c++) {
                    if (c > 0) {
                        sb.append('\t');
                    }
                    sb.append(row[c] == null ? "" : escape(row[c].toString()));
                }
                sb.append('\n');
            }
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        static String escape(String s) {
            return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
        }

        static String unescape(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(++i);
                    sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }

        /** Keeps the rows whose columns named like a scalar request param hold the same value. */
        Table filter(Call call, Set<String> noFilter) {
            Table t = new Table();
            t.names.addAll(names);
            t.types.addAll(types);
            for (Object[] row : rows) {
                boolean keep = true;
                for (Param p : call.params.values()) {
                    int c = column(p.name);
                    if (c < 0 || NOT_KEY.contains(p.name) || noFilter.contains(p.name) || p.isBinary() || p.table != null) {
                        continue;
                    }
                    String want = p.text();
                    String have = row[c] == null ? null : cellText(row[c]);
                    if (want != null && !want.equalsIgnoreCase(have)) {
                        keep = false;
                        break;
                    }
                }
                if (keep) {
                    t.rows.add(row);
                }
            }
            return t;
        }

        private static String cellText(Object o) {
            if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
                return String.valueOf(((Double) o).longValue());
            }
            return o.toString();
        }

        static Table decode(byte[] raw) {
            Cmd c = Cmd.parse(raw);
            Table t = new Table();
            int pos = 0;
            int cols = c.integer(pos++);
            for (int i = 0; i < cols; i++) {
                t.names.add(c.string(pos++));
                pos++;
                t.types.add(c.integer(pos++));
            }
            int rows = c.integer(pos++);
            for (int r = 0; r < rows; r++) {
                Object[] row = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    int type = c.integer(pos++);
                    Param cell = new Param(null, type, c.values.get(pos++));
                    row[i] = type == T_DATETIME ? cell.text() : cell.value();
                }
                t.rows.add(row);
            }
            return t;
        }

        byte[] encode() {
            Cmd c = new Cmd("TABLE_CONTAINER");
            c.addInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                c.addString(names.get(i));
                c.addString(names.get(i));
                c.addInt(types.get(i));
            }
            c.addInt(rows.size());
            for (Object[] row : rows) {
                for (int i = 0; i < names.size(); i++) {
                    Object v = row[i];
                    if (v == null) {
                        c.addInt(T_DBNULL);
                        c.addBytes(new byte[0]);
                    } else if (v instanceof Integer) {
                        c.addInt(T_INT);
                        c.addBytes(le((Integer) v));
                    } else if (v instanceof Double) {
                        c.addInt(T_DECIMAL);
                        c.addBytes(v.toString().getBytes(StandardCharsets.UTF_8));
                    } else if (types.get(i) == 3) {
                        String s = v.toString();
                        c.addInt(T_DATETIME);
                        c.addBytes((s.substring(0, 10).replace('-', ':') + (s.length() > 10 ? s.substring(10) : " 00:00:00"))
                                .getBytes(StandardCharsets.UTF_8));
                    } else {
                        c.addInt(T_STRING);
                        c.addBytes(v.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return c.toBytes();
        }
    }
}
