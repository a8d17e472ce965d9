/*
 * Turns a Google Directions-style JSON response into route data, either storing each route's raw
 * JSON through RouteStorageHelper (saveRoutes) or building Route, Segment and RouteStep objects
 * from it (parseRoutes and the parseRoute overloads). Both paths read the stream to a string,
 * check the top-level "status", then walk the "routes" array. Parsing goes route, then legs as
 * segments, then steps, and the steps add to the instance's distance and duration totals, so one
 * parser should handle one route at a time. Failures are reported through getError rather than
 * exceptions.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.velbetra.agent.routestorage.RouteStorageHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleRouteParser {

    /**
     * Null after a successful status check; otherwise either an unresolved message key such as
     * "dbr_routeError_notFound", or, in saveRoutes' catch blocks, text already resolved through
     * MnGlobals.str.
     */
    private String error;
    /**
     * Running totals in metres and seconds, reset by parseRoute(JSONObject) and increased by every
     * parseStep call.
     */
    private int distance;
    private int duration;
    private String _personId;
    private Date _planDate;
    private RouteStorageHelper _routeStorageHelper;


    /**
     * Leaves person id, plan date and storage helper null; saveRoutes then creates a helper but
     * stores routes with null person and date.
     */
    public GoogleRouteParser() {

    }

    public GoogleRouteParser(String personId, Date planDate, RouteStorageHelper routeStorageHelper) {
        _personId = personId;
        _planDate = planDate;
        _routeStorageHelper = routeStorageHelper;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns true only when the status is OK, at least one route exists, the database check
     * passes and every route was stored.
     */
    public boolean saveRoutes(InputStream input, String waypointsId) {
        if (_routeStorageHelper == null) {
            _routeStorageHelper = new RouteStorageHelper();
        }
        // convertStreamToString returns null only for a null stream, so this branch is the
        // null-input case.
        String googleRoute = convertStreamToString(input);
        if (googleRoute == null) {
            error = "dbr_routeError_errorSendRequest";
            return false;
        } else {
            try {
                JSONObject respObj = new JSONObject(googleRoute);
                error = checkRouteStatus(getStringFromJSONObject("status", respObj));
                if (error != null) {
                    return false;
                }
                JSONArray jRoutes = respObj.getJSONArray("routes");
                // Если массив маршрутов пустой - не найден подходящий маршрут
                if (jRoutes.length() == 0) {
                    // No routes with an OK status returns false while error stays null, so callers
                    // cannot tell this apart from a null error.
                    return false;
                } else {
                    if (!_routeStorageHelper.checkDataBase()) {
                       error = "dbr_routeError_databaseNotExists";
                        return false;
                    }
                    // One timestamp is taken for the whole batch, so every route saved from one
                    // response shares the same time and name suffix.
                    Date routeNow = CmnUtil.getNow();
                    String r = MnGlobals.str("dbr_routeCreate_defaultRouteName");
                    r = r + " ";
                    for (int i = 0; i< jRoutes.length(); i++) {
                        JSONObject item = jRoutes.getJSONObject(i);
                        // The route is stored as its raw JSON text, not parsed. If the resolved
                        // default name were "Route", the second route would be named "Route 2 "
                        // plus the SQL date string with any 'T' replaced by a space.
                        _routeStorageHelper.saveJSONRoute(_personId, _planDate, item.toString(), r + (i+1)+ " " + CmnUtil.DateToSQLString(routeNow).replace("T", " "), routeNow, waypointsId);

                    }
                    return true;
                }
            } catch (JSONException e) {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException(googleRoute);
                error = MnGlobals.str("dbr_routeError_errorRequest") + " \r\n" +
                        "ServerError: " + googleRoute;
                return false;
            } catch (Exception e) {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException(googleRoute);
                error = MnGlobals.str("dbr_routeError_errorRequest");
                return false;
            }
        }
    }

    /**
     * Returns an empty list for a null or unreadable stream, null for a non-OK status or an empty
     * "routes" array, and the routes parsed so far if a JSONException occurs.
     */
    public ArrayList<Route> parseRoutes(InputStream input) {
        ArrayList<Route> result = new ArrayList<>();

        if (input == null)
            return result;


        String googleRoute = convertStreamToString(input);
        if (googleRoute == null) {
            error = "dbr_routeError_errorSendRequest";
            return result;
        } else {
            try {
                JSONObject respObj = new JSONObject(googleRoute);
                error = checkRouteStatus(getStringFromJSONObject("status", respObj));
                if (error != null) {
                    return null;
                }
                JSONArray jRoutes = respObj.getJSONArray("routes");
                // Если массив маршрутов пустой - не найден подходящий маршрут
                if (jRoutes.length() == 0) {
                    return null;
                }
                for (int i = 0; i< jRoutes.length(); i++) {
                    JSONObject item = jRoutes.getJSONObject(i);
                    Route r = parseRoute(item);
                    if (r != null) {
                        result.add(r);
                    }
                }
                return result;
            } catch (JSONException e) {
                LogHelper.ExceptionWrite(e);
                // Unlike saveRoutes, the key is stored unresolved here.
                error = "dbr_routeError_errorRequest";
            }

        }
        return result;
    }

    public Route parseRoute(String googleRoute) throws JSONException {
        JSONObject respObj = new JSONObject(googleRoute);
        return parseRoute(respObj);
    }

    /**
     * The counters must be reset before the legs are parsed, because parseStep adds to them. The
     * totals are summed from step values, not from leg distances, and are copied to the route only
     * when there is at least one leg.
     */
    public Route parseRoute(JSONObject route) throws JSONException {
        Route result = new Route();
        distance = 0;
        duration = 0;

        result.setCopyright(getStringFromJSONObject("copyrights", route));
        // getJSONArray throws when "warnings", "waypoint_order" or "legs" is missing, so a route
        // without them fails as a whole.
        JSONArray warnings = route.getJSONArray("warnings");
        for (int i = 0; i < warnings.length(); i++) {
            if (!warnings.isNull(i)) {
                result.addWarning(warnings.getString(i));
            }
        }
        // The optimized visiting order of the intermediate waypoints is copied as given, without
        // checking it.
        JSONArray jWaypointOrder = route.getJSONArray("waypoint_order");
        int[] wOrder = new int[jWaypointOrder.length()];
        for (int i = 0; i < jWaypointOrder.length(); i++) {
            wOrder[i] = jWaypointOrder.getInt(i);
        }
        result.setWaypointOrder(wOrder);
        //Перебираем ноги с сегментами путешествия
        JSONArray jLegs = route.getJSONArray("legs");
        if (jLegs.length() != 0) {

            //Цикл по сегментам пути, то есть точка старта - waypoint-1 - waypoint-2 - .... waypoint-n - точка финиша
            for (int i =0; i< jLegs.length(); i++) {
                JSONObject item = jLegs.getJSONObject(i);
                Segment s = parseSegment(item);
                if (s != null) {
                    result.addSegment(s);
                }
            }
            result.setLength(distance);
            result.setDuration(duration);
        }

        return result;
    }

    public Segment parseSegment(JSONObject leg) throws JSONException {
        Segment s = new Segment();
        s.setName(getStringFromJSONObject("start_address", leg) + " to " + //start wpt address
                getStringFromJSONObject("end_address", leg)); //end wpt address

        // A missing or malformed leg distance is logged and skipped, so the segment keeps its
        // default length and parsing continues.
        try {
            int routeDistance = leg.getJSONObject("distance").getInt("value"); //путь в метрах.
            s.setLength(routeDistance);
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
        }

        //сохраняем точку старта сегмента
        JSONObject JStartPoint = leg.getJSONObject("start_location");
        LatLng startPoint = new LatLng(JStartPoint.getDouble("lat"), JStartPoint.getDouble("lng"));
        s.saveStartPoint(startPoint);

        JSONArray jSteps = leg.getJSONArray("steps"); //список шагов
        int stepsCount = jSteps.length();
        for (int i = 0; i < stepsCount; i++) {
            JSONObject item = jSteps.getJSONObject(i);
            RouteStep step = parseStep(item);
            if (step != null) {
                s.addStep(step);
            }
        }
        return s;
    }

    /**
     * Step distance is required and throws if absent, while duration is optional: a missing object
     * adds nothing, and a missing "value" adds 0 through optInt.
     */
    public RouteStep parseStep(JSONObject step) throws JSONException {
        RouteStep s = new RouteStep();
        int routeDistance = step.getJSONObject("distance").getInt("value"); //путь в метрах.
        s.setDistance(routeDistance);
        distance = distance + routeDistance;
        JSONObject stepDuration = step.optJSONObject("duration"); //время в пути, секунды.
        if (stepDuration != null) {
            duration = duration + stepDuration.optInt("value");
        }
        //Убрать из текста html-теги, они не нужны
        String instruction = getStringFromJSONObject("html_instructions", step);
        if (instruction != null) {
            // Removes anything between '<' and '>', for example "Turn <b>left</b>" becomes "Turn
            // left".
            instruction = instruction.replaceAll("<(.*?)*>", "");
        }
        s.setInstruction(instruction);
        JSONObject polyObject = step.getJSONObject("polyline");
        // Both the decoded points and the encoded string are kept, so the polyline can be stored
        // compactly and drawn without decoding it again.
        s.addPoints(decodePolyLine(getStringFromJSONObject("points", polyObject)));
        s.setPolyline(getStringFromJSONObject("points", polyObject));
        return s;
    }

    /**
     * Line breaks are dropped when lines are joined, which is fine for JSON. On an IOException the
     * text read so far is returned, and the stream is always closed here, so callers must not
     * reuse it.
     */
    private static String convertStreamToString(InputStream is) {
        if (is == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(e.getMessage(), "Google parser, stream2string");
            LogHelper.ExceptionWrite(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), "Google parser, stream2string");
                LogHelper.ExceptionWrite(e);
            }
        }
        return sb.toString();
    }

    /**
     * Method to decode polyline points
     */
    private List<LatLng> decodePolyLine(final String poly) {
        if (poly == null) return new ArrayList<>();
        int len = poly.length();

        // Decodes the standard encoded polyline format, in which each point is stored as latitude
        // and longitude deltas from the previous point.
        int index = 0;
        List<LatLng> decoded = new ArrayList<>();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            // Each character minus 63 yields 5 data bits plus a continuation flag (0x20). Chunks
            // are joined low bits first until a chunk without the flag appears. For example, 'A'
            // (65) gives b = 2, which has no flag, so result is 2.
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. A result of 2 gives a delta of +1, and a result of 3
            // gives ~1 = -2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The coordinates are stored scaled by 1e5, so an accumulated lat of 1 means 0.00001
            // degrees.
            decoded.add(new LatLng(lat / 100000.0, lng / 100000.0));
        }
        return decoded;
    }

    /**
     * An empty or null status gives its own key, OK gives null, and any status not listed maps to
     * the unknown-error key, the same as UNKNOWN_ERROR.
     */
    private String checkRouteStatus(String status) {
        if (CmnUtil.IsNullOrEmpty(status)) return "dbr_routeError_emptyStatus";
        if (status.equals("OK")) return null;
        else if (status.equals("NOT_FOUND")) return "dbr_routeError_notFound";
        else if (status.equals("ZERO_RESULTS")) return "dbr_routeError_zeroResults";
        else if (status.equals("MAX_WAYPOINTS_EXCEEDED")) return "dbr_routeError_maxWaypointsExceeded";
        else if (status.equals("INVALID_REQUEST")) return "dbr_routeError_invalidRequest";
        else if (status.equals("OVER_QUERY_LIMIT")) return "dbr_routeError_overQueryLimit";
        else if (status.equals("REQUEST_DENIED")) return "dbr_routeError_requestDenied";
        else if (status.equals("UNKNOWN_ERROR")) return "dbr_routeError_unknownError";
        else return "dbr_routeError_unknownError";
    }

    /**
     * Returns null instead of throwing when the key is missing, so callers such as the instruction
     * stripping must handle null.
     */
    private String getStringFromJSONObject(final String nameParam, final JSONObject jsonObject) {
        try {
            if (CmnUtil.IsNullOrEmpty(nameParam) || jsonObject == null) return null;
            return jsonObject.getString(nameParam);
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
            return null;
        }
    }
}
