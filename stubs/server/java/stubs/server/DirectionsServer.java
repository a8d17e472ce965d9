// Stand-in for the directions web service that the route map's calculation asks
// (GoogleRouteRequestURLCreator). It is not that service: a small JDK-only HTTP server for local
// runs and tests, written from the request that createUrl builds and the JSON that GoogleRouteParser
// reads. Start (after mvn test-compile):
//   java -cp target/test-classes stubs.server.DirectionsServer 8093
// and set the app's DirectionsUrl to http://127.0.0.1:8093/maps/api/directions/json
//
// Request (query, any method): origin=lat,lng destination=lat,lng waypoints=[optimize:true|]lat,lng|...
// mode=driving|walking|bicycling|transit alternatives=true|false avoid=tolls|highways; client and
// signature are taken as they come. The route runs straight from point to point: one leg a pair,
// one step a leg, distances along the great circle, durations at the mode's speed, and each step's
// line as an encoded polyline. optimize:true visits the waypoints nearest first; alternatives=true
// adds the route in the order given when that differs. Every request is logged to requests.log of
// the folder given as second argument, if any.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsServer {
    /** The most waypoints that one request may carry. */
    static final int MAX_WAYPOINTS = 23;
    /** Metres a second for each travel mode. */
    private static final Map<String, Double> SPEED = new HashMap<>();

    static {
        SPEED.put("driving", 40 / 3.6);
        SPEED.put("walking", 5 / 3.6);
        SPEED.put("bicycling", 15 / 3.6);
        SPEED.put("transit", 25 / 3.6);
    }

    private final HttpServer http;
    private final File log;

    public DirectionsServer(int port, File folder) throws IOException {
        log = folder == null ? null : new File(folder, "requests.log");
        if (folder != null) folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        DirectionsServer server = new DirectionsServer(port, args.length > 1 ? new File(args[1]) : null);
        server.start();
        System.out.println("Directions stand-in on " + server.getUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/api/directions/json";
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (log != null)
            Files.write(log.toPath(), (query + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        byte[] bytes;
        try {
            bytes = answer(query == null ? "" : query).toString(2).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The directions answer for a query string. */
    static JSONObject answer(String query) throws JSONException {
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        double[] origin = point(q.get("origin")), destination = point(q.get("destination"));
        String mode = q.getOrDefault("mode", "driving");
        List<double[]> waypoints = new ArrayList<>();
        boolean optimize = false;
        String w = q.getOrDefault("waypoints", "");
        for (String part : w.split("\\|")) {
            if (part.equals("optimize:true")) optimize = true;
            else if (!part.isEmpty()) waypoints.add(point(part));
        }
        if (origin == null || destination == null || waypoints.contains(null) || !SPEED.containsKey(mode))
            return status("INVALID_REQUEST");
        if (waypoints.size() > MAX_WAYPOINTS) return status("MAX_WAYPOINTS_EXCEEDED");

        int[] given = new int[waypoints.size()];
        for (int i = 0; i < given.length; i++) given[i] = i;
        int[] order = optimize ? nearestFirst(origin, waypoints) : given;
        JSONArray routes = new JSONArray();
        routes.put(route(origin, destination, waypoints, order, SPEED.get(mode), q.get("avoid")));
        if ("true".equals(q.get("alternatives")) && !java.util.Arrays.equals(order, given))
            routes.put(route(origin, destination, waypoints, given, SPEED.get(mode), q.get("avoid")));
        JSONObject answer = status("OK");
        answer.put("routes", routes);
        return answer;
    }

    private static JSONObject status(String status) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("routes", new JSONArray());
        return o;
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] point(String text) {
        if (text == null) return null;
        String[] ll = text.split(",");
        try {
            return ll.length == 2 ? new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The waypoints' order when each next one is the nearest not yet visited. */
    static int[] nearestFirst(double[] from, List<double[]> waypoints) {
        int[] order = new int[waypoints.size()];
        boolean[] used = new boolean[waypoints.size()];
        double[] at = from;
        for (int k = 0; k < order.length; k++) {
            int best = -1;
            for (int i = 0; i < waypoints.size(); i++)
                if (!used[i] && (best < 0 || metres(at, waypoints.get(i)) < metres(at, waypoints.get(best)))) best = i;
            used[best] = true;
            order[k] = best;
            at = waypoints.get(best);
        }
        return order;
    }

    private static JSONObject route(double[] origin, double[] destination, List<double[]> waypoints, int[] order,
                                    double speed, String avoid) throws JSONException {
        List<double[]> stops = new ArrayList<>();
        stops.add(origin);
        for (int i : order) stops.add(waypoints.get(i));
        stops.add(destination);
        JSONArray legs = new JSONArray(), orderJson = new JSONArray(), warnings = new JSONArray();
        for (int i : order) orderJson.put(i);
        if (avoid != null) warnings.put("Route avoids " + avoid);
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] a = stops.get(i), b = stops.get(i + 1);
            int distance = (int) Math.round(metres(a, b));
            int duration = (int) Math.round(distance / speed);
            JSONObject step = new JSONObject();
            step.put("distance", amount(distance, String.format(Locale.ROOT, "%.1f km", distance / 1000.0)));
            step.put("duration", amount(duration, (duration + 59) / 60 + " min"));
            step.put("start_location", latLng(a));
            step.put("end_location", latLng(b));
            step.put("html_instructions", "Head to <b>" + String.format(Locale.ROOT, "%.5f,%.5f", b[0], b[1]) + "</b>");
            step.put("polyline", new JSONObject().put("points", encode(a, b)));
            JSONObject leg = new JSONObject();
            leg.put("distance", step.get("distance"));
            leg.put("duration", step.get("duration"));
            leg.put("start_location", latLng(a));
            leg.put("end_location", latLng(b));
            leg.put("start_address", String.format(Locale.ROOT, "%.5f,%.5f", a[0], a[1]));
            leg.put("end_address", String.format(Locale.ROOT, "%.5f,%.5f", b[0], b[1]));
            leg.put("steps", new JSONArray().put(step));
            legs.put(leg);
        }
        JSONObject route = new JSONObject();
        route.put("summary", "Stand-in route");
        route.put("copyrights", "Directions stand-in");
        route.put("warnings", warnings);
        route.put("waypoint_order", orderJson);
        route.put("legs", legs);
        route.put("overview_polyline", new JSONObject().put("points", encode(stops.toArray(new double[0][]))));
        return route;
    }

    private static JSONObject amount(int value, String text) throws JSONException {
        return new JSONObject().put("value", value).put("text", text);
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double r = 6371000, la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double dLat = la2 - la1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: deltas of 1e-5 degrees, 5-bit chunks offset by 63. */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            chunk(sb, lat - lastLat);
            chunk(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void chunk(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
