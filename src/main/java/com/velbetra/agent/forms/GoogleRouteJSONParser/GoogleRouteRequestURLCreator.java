/*
 * Builds a directions request URL from a table of route points, signs it, then fetches and stores
 * the resulting routes in the background. createRoute filters the rows into validDataRowList, and
 * createUrl then appends origin, destination and waypoints in that order. The order matters
 * because addOrigin and addDestination set isIgnoreFirstPoint, isIgnoreLastPoint and
 * lastPointPosition, which addWaypoints reads. addWaypoints also records _waypointsIdList, the
 * client address ids in route order. The inner AsyncTask passes that list, with the HTTP response,
 * to GoogleRouteParser.saveRoutes and reports the outcome through IOnGoogleDirectionListener on
 * the UI thread.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.GeoService.GeoInfo;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.routestorage.RouteStorageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleRouteRequestURLCreator
{
    private GoogleDirectionAsyncTask googleDirectionAsyncTask;
    private Context _context;
    private DataItem _routePoints;
    private String _personId;
    private Date _planDate;
    private GeoInfo _myLocation;
    /**
     * Set by addOrigin and addDestination when the first or last valid row already serves as
     * origin or destination, so addWaypoints leaves that row out of the waypoint list.
     */
    private boolean isIgnoreFirstPoint = false;
    private boolean isIgnoreLastPoint = false;
    /**
     * Semicolon-separated client address ids, read by the background task. It holds an origin slot
     * (empty when the origin is a location), one id per emitted waypoint, then the destination
     * row's id when a row is the destination.
     */
    private String _waypointsIdList;
    private RouteStorageHelper _routeStorageHelper;
    /**
     * Filled by createValidDataRowList in visible-row order; addOrigin, addDestination and
     * addWaypoints all index into it.
     */
    private ArrayList<DataRow> validDataRowList = new ArrayList<DataRow>();
    /**
     * Index of the destination row in validDataRowList; it is set and read only when
     * isIgnoreLastPoint is true.
     */
    private int lastPointPosition;
    private IOnGoogleDirectionListener onGoogleDirectionListener;
    private String urlMain;

    public GoogleRouteRequestURLCreator(
            DataItem routePoints,
            String personId,
            Date planDate,
            RouteStorageHelper routeStorageHelper,
            Context context,
            GeoInfo myLocation,
            IOnGoogleDirectionListener onGoogleDirectionListener)
    {
        _context = context;
        this.onGoogleDirectionListener = onGoogleDirectionListener;

        _routePoints = routePoints;
        _personId = personId;
        _planDate = planDate;
        _routeStorageHelper = routeStorageHelper;
        _myLocation = myLocation;
    }

    /**
     * Returns false when there are no rows, no coordinate columns, every row is completed or no
     * row passes the filter. Returns true once a URL has been built and handed to signing, but a
     * signing failure is only shown and logged, so true does not prove the request was sent. The
     * route itself arrives later through the listener. Throws when origin or destination
     * coordinates are empty.
     */
    public boolean createRoute() throws Exception
    {
        boolean result = false;

        if (_routePoints != null && _routePoints.getRowsCount() != 0)
        {
            if (_routePoints.isColumnExist("Longitude") && _routePoints.isColumnExist("Latitude"))
            {
                if (isPointsExistsInRoute(_routePoints))
                {
                    createValidDataRowList(_routePoints);

                    if (validDataRowList != null && validDataRowList.size() != 0)
                    {
                        String url = createUrl(validDataRowList);
                        urlMain = url;

                        // Signing may start the background request at once or from its callback;
                        // see addClientAndSignature.
                        addClientAndSignature(url);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Отбирает точки с координатами, без повторов ClientAddressId и без выполненных
     */
    private void createValidDataRowList(DataItem routePoints)
    {
        if (routePoints != null && routePoints.getRowsCount() != 0)
        {
            if (routePoints.isColumnExist("Longitude") && routePoints.isColumnExist("Latitude"))
            {
                ArrayList<String> lngLatList = new ArrayList<String>();

                // Walks only visible rows and drops rows with an empty ClientAddressId. The id is
                // recorded before the completion check, so a completed row also hides any later
                // row with the same id. For ids 5, 5, 7 where the first 5 is completed, only the 7
                // row is kept.
                for (int i = 0; i < routePoints.getVisibleRowsCount(); i++)
                {
                    DataRow currentDataRow = routePoints.getVisibleDataRow(i);

                    if(currentDataRow.getByName("Longitude") != null && currentDataRow.getByName("Latitude") != null)
                    {
                        Object clientAddressId = currentDataRow.getByName("ClientAddressId");
                        if(!CmnUtil.IsNullOrEmpty(clientAddressId) && !lngLatList.contains(clientAddressId.toString()))
                        {
                            //сохраняем в списке id адреса клиента
                            lngLatList.add(clientAddressId.toString());
                            // A row counts as completed only when CompletedRowLtVis reads exactly
                            // "1"; null or any other value keeps it.
                            Object valCompleted = currentDataRow.getByName("CompletedRowLtVis");
                            if(valCompleted == null || !valCompleted.toString().equals("1"))
                            {
                                validDataRowList.add(currentDataRow);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The order of the three add calls matters: addWaypoints relies on the flags and on
     * lastPointPosition, which addOrigin and addDestination set.
     */
    private String createUrl(ArrayList<DataRow> validDataRowList) throws Exception
    {
        StringBuilder urlString = new StringBuilder();
        urlString.append(MnGlobals.parameters().DirectionsUrl);

        addOrigin(urlString, validDataRowList);

        addDestination(urlString, validDataRowList);

        addWaypoints(urlString, validDataRowList, isIgnoreFirstPoint, isIgnoreLastPoint);

        // sensor is always sent as true; mode, alternatives, avoid and region come from the global
        // parameters.
        urlString.append("&sensor=");
        urlString.append(true);

        urlString.append("&mode=");
        urlString.append(getRouteMode());

        urlString.append("&alternatives=");
        urlString.append(getAlternatives());

        addAvoid(urlString);

        urlString.append("&region=");
        urlString.append(MnGlobals.parameters().Language);

        return urlString.toString();
    }

    private String getGPSSensorAvailable()
    {
        boolean isGpsAvailable = _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        return Boolean.toString(isGpsAvailable);
    }

    private String getRouteMode()
    {
        return MnGlobals.parameters().RouteCalcMode;
    }

    private String getAlternatives()
    {
        return Boolean.toString(MnGlobals.parameters().CalcAdditionalRoutes);
    }

    /**
     * @return - routeData содержит невыполненные точки или все выполнены
     */
    private boolean isPointsExistsInRoute(DataItem routeData)
    {
        boolean result = false;

        if (routeData != null && routeData.getRowsCount() != 0)
        {
            // Unlike createValidDataRowList, this checks every row, visible or not. It returns
            // true at the first row whose CompletedRowLtVis is empty or not "1", and false when
            // all rows are completed or there are none.
            for (int i=0; i < routeData.getRowsCount(); i++)
            {
                Object clientAddressId = routeData.getDataRow(i).getByName("CompletedRowLtVis");

                if (CmnUtil.IsNullOrEmpty(clientAddressId) || !clientAddressId.toString().equals("1"))
                {
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * Adds at most one avoid parameter; an empty setting, "none" or any unlisted value adds
     * nothing.
     */
    private void addAvoid(StringBuilder urlString)
    {
        String avoidInRoute = MnGlobals.parameters().AvoidInRoute;
        if (!CmnUtil.IsNullOrEmpty(avoidInRoute) && !avoidInRoute.equals("none"))
        {
            // The setting value "tools" is sent as the request value tolls.
            if (avoidInRoute.equals("tools"))
            {
                urlString.append("&avoid=tolls");
            }
            else if (avoidInRoute.equals("highways"))
            {
                urlString.append("&avoid=highways");
            }
        }
    }

    /**
     * Appends the pipe-separated lat,lng list of intermediate points and rebuilds
     * _waypointsIdList. Example with rows A, B, C, no device location and no fixed destination:
     * origin is A, destination is C and the loop runs for i = 1 only. The URL gets B's coordinates
     * and the id list is "A;B;C;". With a device location the loop runs for i = 0 and 1, and the
     * list is ";A;B;C;".
     */
    private void addWaypoints(StringBuilder urlString, ArrayList<DataRow> validDataRowList, boolean isIgnoreFirstPoint, boolean isIgnoreLastPoint)
    {
        if (validDataRowList != null && validDataRowList.size() != 0)
        {
            if (validDataRowList.get(0).isColumnExists("Longitude") && validDataRowList.get(0).isColumnExists("Latitude"))
            {
                //Id адресов клиентов в порядке точек маршрута
                StringBuilder idClientAddressList = new StringBuilder();

                // The parameter is written even when no waypoint follows, for example when two
                // rows serve as origin and destination.
                urlString.append("&waypoints=");

                // если создается оптимальный маршрут
                if(MnGlobals.parameters().IsOptimalRoute)
                {
                    urlString.append("optimize:true");
                    // %7C is the URL-encoded pipe that separates entries, here placed after the
                    // optimize flag.
                    urlString.append("%7C");
                }

                // When isIgnoreLastPoint is true, the loop stops before lastPointPosition, the
                // last index, so the destination row is not repeated as a waypoint.
                int position = isIgnoreFirstPoint ? 1 : 0;

                int size = isIgnoreLastPoint ? lastPointPosition : validDataRowList.size();

                boolean isFirstElement = true;

                //добавление Id клиента
                if(isIgnoreFirstPoint)
                {
                    // The first slot of the id list names the origin row; when the device location
                    // is the origin, the slot stays empty and only ";" is written.
                    Object clientAddressId = validDataRowList.get(0).getByName("ClientAddressId");
                    if(!CmnUtil.IsNullOrEmpty(clientAddressId))
                    {
                        idClientAddressList.append(clientAddressId.toString());
                        idClientAddressList.append(";");
                    }
                }
                else
                {
                    idClientAddressList.append(";");
                }

                for (int i = position; i < size; i++)
                {
                    DataRow row = validDataRowList.get(i);

                    //повторная проверка на выполненность
                    Object rowCompletedObj = row.getByName("CompletedRowLtVis");
                    // Same completion rule as the filter; a skipped row adds neither coordinates
                    // nor an id.
                    boolean rowCompleted = !CmnUtil.IsNullOrEmpty(rowCompletedObj) &&  rowCompletedObj.toString().equals("1");
                    if(rowCompleted)
                    {
                        continue;
                    }

                    Object valLat = row.getByName("Latitude");
                    Object valLng = row.getByName("Longitude");

                    // Rows with empty coordinates are skipped entirely, so each emitted waypoint
                    // matches exactly one id slot.
                    if(!CmnUtil.IsNullOrEmpty(valLat) && !CmnUtil.IsNullOrEmpty(valLng))
                    {
                        Object clientAddressId = row.getByName("ClientAddressId");
                        if(!CmnUtil.IsNullOrEmpty(clientAddressId))
                        {
                            idClientAddressList.append(clientAddressId.toString());
                        }
                        idClientAddressList.append(";");

                        // The separator goes before every entry but the first, so no trailing pipe
                        // is left.
                        if (!isFirstElement)
                        {
                            urlString.append("%7C");
                        }

                        urlString.append(valLat.toString());
                        urlString.append(",");
                        urlString.append(valLng.toString());

                        isFirstElement = false;
                    }

                }
                //добавление Id клиента
                if(isIgnoreLastPoint)
                {
                    // When the last row is the destination, its id closes the list; a fixed
                    // destination from the settings adds no slot.
                    Object clientAddressId = validDataRowList.get(lastPointPosition).getByName("ClientAddressId");
                    if(!CmnUtil.IsNullOrEmpty(clientAddressId))
                    {
                        idClientAddressList.append(clientAddressId.toString());
                        idClientAddressList.append(";");
                    }
                }

                // Stored for the background task, which runs after this method has returned.
                _waypointsIdList = idClientAddressList.toString();
            }
        }
    }

    /**
     * Picks the origin: the location given to the constructor, else the last GPS fix from the
     * application's geo manager, else the first valid row. Throws when the chosen coordinates are
     * empty.
     */
    private void addOrigin(StringBuilder urlString, ArrayList<DataRow> validDataRowList) throws Exception
    {
        if (validDataRowList != null && validDataRowList.size() != 0)
        {
            if (validDataRowList.get(0).isColumnExists("Longitude") && validDataRowList.get(0).isColumnExists("Latitude"))
            {
                Object latitude = null;
                Object longitude = null;
                GeoInfo myLocation = _myLocation;

                if (_myLocation == null)
                {
                    try
                    {
                        // A failure to read the last fix is only logged, and the code falls back
                        // to the first row.
                        myLocation = VelbetraApplication.Current().getGeoManager().getLastReceivedGPSLocation();
                    }
                    catch (Exception e)
                    {
                        LogHelper.ExceptionWrite(e);
                    }
                }

                urlString.append("?origin=");

                if (myLocation != null)
                {
                    latitude = myLocation.Latitude;
                    longitude = myLocation.Longitude;
                    // With a location as origin, the first row still has to be visited, so it
                    // stays in the waypoint loop.
                    isIgnoreFirstPoint = false;
                }
                else
                {
                    DataRow row = validDataRowList.get(0);

                    latitude = row.getByName("Latitude");
                    longitude = row.getByName("Longitude");

                    isIgnoreFirstPoint = true;
                }

                if (CmnUtil.IsNullOrEmpty(latitude) || CmnUtil.IsNullOrEmpty(longitude))
                {
                    throw new Exception("Empty origin waypoint");
                }

                urlString.append(latitude.toString());
                urlString.append(",");
                urlString.append(longitude.toString());
            }
        }
    }

    /**
     * Picks the destination: fixed coordinates from the settings unless LastRoutePoint is "route",
     * else the last valid row, whose index becomes lastPointPosition.
     */
    private void addDestination(StringBuilder urlString, ArrayList<DataRow> validDataRowList) throws Exception
    {
        if (validDataRowList != null && validDataRowList.size() != 0)
        {
            if (validDataRowList.get(0).isColumnExists("Longitude") && validDataRowList.get(0).isColumnExists("Latitude"))
            {
                Object latitude = null;
                Object longitude = null;

                int size = validDataRowList.size();

                urlString.append("&destination=");

                if (!MnGlobals.parameters().LastRoutePoint.equals("route")
                        && !CmnUtil.IsNullOrEmpty(MnGlobals.parameters().LastRoutePointCoordinates))
                {
                    // Coordinates are stored as "lat/lng"; for example "10.5/20.25" gives latitude
                    // "10.5" and longitude "20.25". Any other number of parts falls back to the
                    // last row.
                    String[] coord = MnGlobals.parameters().LastRoutePointCoordinates.split("/");

                    if (coord.length == 2)
                    {
                        latitude = coord[0];
                        longitude = coord[1];
                        isIgnoreLastPoint = false;
                    }
                }

                // Reached when the setting is "route", or the coordinates are empty or do not
                // split into two parts.
                if (latitude == null || longitude == null)
                {
                    DataRow row = validDataRowList.get(size - 1);

                    latitude = row.getByName("Latitude");
                    longitude = row.getByName("Longitude");
                    lastPointPosition = size - 1;

                    isIgnoreLastPoint = true;
                }

                if (CmnUtil.IsNullOrEmpty(latitude) || CmnUtil.IsNullOrEmpty(longitude))
                {
                    throw new Exception("Empty destination waypoint");
                }

                urlString.append(latitude.toString());
                urlString.append(",");
                urlString.append(longitude.toString());
            }
        }
    }

    /**
     * The signed URL can reach GoogleDirectionAsyncTask by two paths: returned directly by
     * getUrlWithSignature when not null, or passed later to onResultURL. Each path starts its own
     * task.
     */
    private void  addClientAndSignature(String urlString)
    {
        URLSigner urlSigner = new URLSigner(_context, new OnSyncDirectConnector(_context), new URLSigner.IOnURLSignListener()
        {
            @Override
            public void onResultURL(String resultUrl)
            {
                googleDirectionAsyncTask = new GoogleDirectionAsyncTask(resultUrl, _context, onGoogleDirectionListener);
                googleDirectionAsyncTask.execute();
            }
        });

        try
        {
            String url = urlSigner.getUrlWithSignature(urlString);

            if (url != null)
            {
                googleDirectionAsyncTask = new GoogleDirectionAsyncTask(url, _context, onGoogleDirectionListener);
                googleDirectionAsyncTask.execute();
            }
        }
        catch (Exception e)
        {
            // Signing errors are shown to the user and logged, not rethrown, so createRoute still
            // returns true.
            CmnUtil.showAlertMessage(_context, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * Non-static inner class: doInBackground reads _personId, _planDate, _routeStorageHelper and
     * _waypointsIdList from the enclosing object, so these must be set before execute.
     */
    private class GoogleDirectionAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        private String errorMessage = null;
        private String _url;
        private Context _context;
        private IOnGoogleDirectionListener _listener;
        private ProgressDialog progressDialog;

        public GoogleDirectionAsyncTask(String url, Context context, IOnGoogleDirectionListener listener)
        {
            _url = url;
            _context = context;
            _listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the UI thread before the background work; the indeterminate dialog stays up
            // until onPostExecute.
            progressDialog = new ProgressDialog(_context);
            progressDialog.setMessage(MnGlobals.str("dbr_routeCreate_loadMessage"));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            GoogleRouteParser jParser = new GoogleRouteParser(_personId, _planDate, _routeStorageHelper);

            // The response stream is null when the request failed; the parser gets it as is,
            // together with _waypointsIdList.
            boolean saveRouteResult = jParser.saveRoutes(getInputStreamFromUrl(_url), _waypointsIdList);

            // A non-null parser error turns the result into a failure in onPostExecute, even when
            // saveRoutes returned true.
            errorMessage = jParser.getError();

            return saveRouteResult;
        }

        /**
         * Sends the request as an HTTP POST with no body and returns the response content. Any
         * exception is logged with the URL, and null is returned.
         */
        public InputStream getInputStreamFromUrl(String url)
        {
            InputStream content = null;

            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                content = entity.getContent();

            }
            catch (UnsupportedEncodingException e)
            {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException("Error request. Url: " + url);
                e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException("Error request. Url: " + url);
                e.printStackTrace();
            }
            catch (IOException e)
            {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException("Error request. Url: " + url);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                LogHelper.ExceptionWrite(e);
                LogHelper.ErrorWriteWithoutResultException("Error request. Url: " + url);
                e.printStackTrace();
            }

            return content;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }

            if(_listener != null)
            {
                // Success needs both a true result and no parser error. Otherwise the listener
                // gets the parser's message, or a localized default when there is none.
                if(errorMessage == null && result)
                {
                    _listener.successCreateRoute(result);
                }
                else
                {
                    _listener.errorCreateRoute(errorMessage == null ? MnGlobals.str("dbr_errorRoute_noRouteInResult") : errorMessage);
                }
            }
        }
    }

    /**
     * Called from onPostExecute on the UI thread, and only when a listener was supplied.
     */
    public interface IOnGoogleDirectionListener
    {
        void successCreateRoute(Boolean result);
        void errorCreateRoute(String errorMessage);
    }
}
