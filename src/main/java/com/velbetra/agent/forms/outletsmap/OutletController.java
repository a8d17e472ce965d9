/*
 * Coordinates the outlet map screen by linking the hosting route-list activity, the Google map
 * controller, the filter and search fragments, a marker cache and a tracker of pending outlet-info
 * requests. Filter buttons, camera moves and search selections lead to updateMap and
 * updateOutlets. These load outlets either through the sync data service on the audit screen or
 * from the local database on the route map screen, and pass the rows to the marker creator, which
 * fills the shared cache. Sync replies arrive in commandReceived and are dispatched by command
 * name. Results from the action and details screens return through onActionWithOutlet and
 * onReturnFromOutletDetails, which update the job schedule and then rebuild or re-show the
 * affected marker.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.AuditWorksite.MapAuditFragment;
import com.velbetra.agent.forms.GeoService.GeoInfo;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;
import com.velbetra.agent.forms.RouteListAudit;
import com.velbetra.agent.forms.RouteListMap;
import com.velbetra.agent.forms.RouteListMapBase;
import com.velbetra.agent.forms.RouteListMapSV;
import com.velbetra.agent.forms.dataServices.OutletOnMapDataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OutletController implements
        OnSyncDirectConnector.OnSyncClientDirect,
        IOutletMarkersController{


    public static final String LOG_TAG = "OutletController";
    /**
     * Request code passed to startActivityForResult in onActionButtonClick; onActionWithOutlet
     * ignores any result that carries a different code.
     */
    public static final int INT_OUTLET_CONTROLLER_REQUEST_CODE = 9503;
    /**
     * Stays null until setMap runs; methods that touch the map either check it for null or expect
     * setMap to have been called first.
     */
    private GmapController _mapController;
    private OutletMarkerCreator _markerCreator;
    private final OutletOnMapDataService _outletOnMapDataService;
    private final OutletInfoQueryChecker _queryChecker;
    private RouteListMapBase mapActivity;
    private MapAuditFragment.OutletFilterPanel filterPanel;
    private MapAuditFragment mapFragment;
    private SearchResultFragment searchResultFragment;
    /**
     * ClientAddressId chosen in the search results; the next GetOutletsOnMapFilter reply that
     * brings this outlet into the cache opens its info window and resets this field to null.
     */
    private String infoWindowId;
    private DataItem routeDataItem;
    /**
     * Shared with the marker creator; it holds the outlets currently drawn, keyed by
     * ClientAddressId, with at most 1000 entries.
     */
    private OutletsOnMapLRUCache outletMemoryCache;
    /**
     * Outlet whose action window was opened most recently; onActionWithOutlet reads it when that
     * window returns, so it must be set before the result arrives.
     */
    private OutletDescription _lastActionDescription = null;
    /**
     * Set when an add action targets an outlet already stored locally; it is passed as isExists
     * when the AddCRMJobScheduleLine reply is handled, and any command error clears it.
     */
    public boolean isExistsOutletInDB = false;

    public OutletController(RouteListMapBase activityContext) {
        mapActivity = activityContext;

        // The connector sends sync replies back to this controller through the direct-client
        // interface.
        OnSyncDirectConnector _onSyncConnector = new OnSyncDirectConnector(mapActivity);
        outletMemoryCache = new OutletsOnMapLRUCache(1000);
        _outletOnMapDataService = new OutletOnMapDataService(_onSyncConnector);
        _queryChecker = new OutletInfoQueryChecker();
        // _mapController is still null at this point; setMap hands the real controller to the
        // creator once the map exists.
        _markerCreator = new OutletMarkerCreator(outletMemoryCache, _mapController, this);
    }

    public void setMapFragment(MapAuditFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public void setSearchResultFragment(SearchResultFragment searchResultFragment) {
        this.searchResultFragment = searchResultFragment;
    }

    public void setMap(GoogleMap gMap, MapWrapperLayout mapWrapperLayout){
        _mapController = new GmapController(gMap,
                mapActivity,
                this,
                mapWrapperLayout,
                mapActivity);

        if(_markerCreator != null){
            _markerCreator.setMapController(_mapController);
        }
    }

    public boolean isMapCreated(){
        // The map counts as ready only when the controller exists and the fragment reports that it
        // is initialised; isAllFragmentsInitialize adds the filter panel and the search fragment
        // to this check.
        return _mapController != null && mapFragment != null && mapFragment.isInit;
    }

    public boolean isAllFragmentsInitialize(){
        return isMapCreated() &&
                filterPanel != null &&
                searchResultFragment != null;
    }

    public GeoInfo getMyLocation(){
        return _mapController == null ? null : _mapController.getMyGeoInfoLocation();
    }

    public boolean isAllOutletFilterSelected(){
        // Returns false when no panel is set, so the callers treat a missing panel like a partial
        // filter: they clear the cache and skip loading by map bounds.
        return filterPanel != null && filterPanel.isAllOutletFilterSelected();
    }

    public void setFilterPanel(MapAuditFragment.OutletFilterPanel filterPanel) {
        this.filterPanel = filterPanel;

        if(this.filterPanel != null){
            // The left button reloads the map and recentres it on the route; the right button
            // reloads the map without moving the camera.
            this.filterPanel.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateMap(true);
                }
            });

            this.filterPanel.setRightButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateMap(false);
                }
            });
        }
    }

    public Activity getActivity(){
        return mapActivity;
    }

    public void clearOutletCache(){
        if(outletMemoryCache != null){
            outletMemoryCache.clearCache();
        }
    }

    public Point getMapScreenOffset(){
        int[] location = new int[2];
        // Requires the fragment and its view to exist; the result is the top-left corner of the
        // map view in screen pixels.
        mapFragment.getView().getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    public OutletOnMapDataService getOutletOnMapDataService(){
        return _outletOnMapDataService;
    }

    public void setRoute(DataItem dataItem) {
        routeDataItem = dataItem;
    }

    public void loadFilteredOutletsFromDataItem(DataItem dataItem) throws Exception {
        _markerCreator.loadFilteredOutletsFromDataItem(dataItem);
    }

    @Override
    public OutletDescription getOutletDescriptionByMarkerId(String markerId) {
        return outletMemoryCache.getByMarkerId(markerId);
    }

    @Override
    public void onOutletInfoClick(OutletDescription description) {
        // An outlet already stored locally opens its details at once; otherwise the click is
        // recorded, so the GetOutletInfo reply opens the details instead of adding the outlet.
        if (description != null) {
            if (mapActivity.isOutletExists(description.ClientAddressId)) {
                mapActivity.navigateToOutletDetails(description);
            } else {
                _queryChecker.addInfoOutletClick(description.ClientAddressId, true);
            }
        }
    }

    @Override
    public void onActionButtonClick(OutletDescription description) {
        if (description != null) {
            _lastActionDescription = description;

            Intent intent = new Intent(mapActivity, ActionWindowForOutlet.class);
            intent.putExtra("ClientAddressId", description.ClientAddressId);
            // PlanDate is sent as an SQL date string and PersonId as text; each is null when the
            // form context lacks it.
            intent.putExtra("PlanDate", mapActivity.getFormContext().get("PlanDate") == null ? null : CmnUtil.DateToSQLString((Date) mapActivity.getFormContext().get("PlanDate")));
            intent.putExtra("PersonId", (mapActivity.getFormContext().get("PersonId") == null) ? null : mapActivity.getFormContext().get("PersonId").toString());
            // 1 asks the action window for a deletion and 0 for an addition.
            intent.putExtra("ActionCode", description.isDeleteAction() ? 1 : 0);
            String formName = CmnUtil.EmptyString;
            // The first matching activity type names the form; any other activity sends the empty
            // string.
            if(mapActivity instanceof RouteListAudit){
                formName = RouteListAudit.class.getSimpleName();
            } else if(mapActivity instanceof RouteListMapSV){
                formName = RouteListMapSV.class.getSimpleName();
            } else if(mapActivity instanceof RouteListMap){
                formName = RouteListMap.class.getSimpleName();
            }
            intent.putExtra("FormName",formName);

            mapActivity.startActivityForResult(intent, INT_OUTLET_CONTROLLER_REQUEST_CODE);
        }
    }

    public void onActionWithOutlet(int requestCode, int resultCode, Intent resultData) {
        // Cancelled results, and results for other request codes, leave the map untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == INT_OUTLET_CONTROLLER_REQUEST_CODE) {
            if (_lastActionDescription.isDeleteAction()) {
                // The info window state is read before the change, because recreating the outlet
                // replaces its marker.
                boolean isInfoWindowShow = _lastActionDescription.Marker.isInfoWindowShown();
                boolean isDeleted = mapActivity.deleteOutletFromJobSchedule(_lastActionDescription.ClientAddressId, resultData != null ? resultData.getExtras() : null);
                // With all filters selected, the deleted outlet stays visible, so it is redrawn as
                // an ordinary outlet rather than removed; the route map screen refreshes its
                // description from the database instead.
                if (isDeleted && isAllOutletFilterSelected()) {

                    if(mapActivity instanceof RouteListMap){
                        updateOutletInfoByOutletId(_lastActionDescription.ClientAddressId);
                    }else{
                        _markerCreator.recreateOutletInCacheWithNewPointType(_lastActionDescription, OutletMarkerCreator.INT_POINTTYPE_OUTLET);
                    }

                    OutletDescription newDescription = outletMemoryCache.getByClientId(_lastActionDescription.ClientAddressId);
                    if (newDescription != null) {
                        if (isInfoWindowShow) {
                            newDescription.Marker.showInfoWindow();
                        }
                    }
                } else if (isDeleted) {
                    // With a partial filter, the outlet is removed from the cache, which also
                    // removes its marker. The route outlets are then reloaded, and the info window
                    // reopens only if the reloaded outlet keeps its earlier point type.
                    _mapController.resetLastInfoWindowMarker();
                    outletMemoryCache.remove(_lastActionDescription.ClientAddressId);
                    try {
                    if(mapActivity instanceof RouteListMap){
                        updateOutletInfoByOutletId(_lastActionDescription.ClientAddressId);
                    }else{
                        _markerCreator.loadMAINRouteOutletsInEndCacheFromDataItem(routeDataItem);
                    }
                    } catch (Exception ex) {
                        LogHelper.ExceptionWrite(ex);
                    }

                    OutletDescription newDescription = outletMemoryCache.getByClientId(_lastActionDescription.ClientAddressId);
                    if (newDescription != null) {
                        if (newDescription.PointType == _lastActionDescription.PointType) {
                            newDescription.Marker.showInfoWindow();
                        }
                    }
                }
            } else {
                // Add branch: an outlet stored locally is added at once, and a failed add closes
                // the progress dialog. An outlet that is not stored locally is left to the sync
                // reply flow.
                boolean isInfoWindowShow = _lastActionDescription.Marker.isInfoWindowShown();

                if (mapActivity.isOutletExists(_lastActionDescription.ClientAddressId)) {
                    isExistsOutletInDB = true;
                    if (!mapActivity.addOutlet(_lastActionDescription.ClientAddressId, resultData != null ? resultData.getExtras() : null)) {
                        mapActivity.dismissProgressDialog();
                    }
                }

                OutletDescription newDescription = outletMemoryCache.getByClientId(_lastActionDescription.ClientAddressId);
                if (newDescription != null) {
                    if (isInfoWindowShow) {
                        newDescription.Marker.showInfoWindow();
                    }
                }
            }
        }
    }

    protected void onReturnFromOutletDetails(Intent resultData){
        // retrieves ClientAddressId and IsClaimCreated from returned intent:
        String pointId = resultData.getStringExtra("ClientAddressId");
        boolean bIsClaimCreated = resultData.getBooleanExtra("IsClaimCreated", false);

        // if claim created - refreshing outlet info:
        if(bIsClaimCreated && !CmnUtil.IsNullOrEmpty(pointId)){
            // The refresh reply returns through commandReceived, because this controller is passed
            // as the client.
            _outletOnMapDataService.refreshDataForPoint(pointId , this);
        }
    }

    public void doSearchRequest(String searchString){
        if(searchResultFragment != null){
            // When a search result is picked, its id is remembered for the next
            // GetOutletsOnMapFilter reply, and the camera moves to it with a circle drawn on the
            // spot.
            SearchResultFragment.OnSearchResultSelected onSearchResultSelected = new SearchResultFragment.OnSearchResultSelected() {
                @Override
                public void changePosition(LatLng latLng, String clientAddressId) {
                    infoWindowId = clientAddressId;
                    _mapController.navigateBounds(latLng, 0.005, 0.002);
                    _mapController.ShowCircle(latLng);
                }
            };

            // The audit screen searches around the current map centre; the other screens run a
            // local search with a LIKE-style pattern.
            if(mapActivity instanceof  RouteListAudit){
                LatLng mapCenter = _mapController.getMapCenter();
                searchResultFragment.doSearchForString(searchString, mapCenter, onSearchResultSelected);
            }else{
                searchResultFragment.doLocalSearchForString(createSearchString(searchString), onSearchResultSelected);
            }
        }
    }

    /**
     * Builds a pattern from the input. For example, "ab  c%d" becomes "ab  c\%d", then " ab  c\%d
     * ", then " ab c\%d ", and finally "%ab%c\%d%". A null or empty input returns null.
     */
    private String createSearchString(String inputString) {
        if (CmnUtil.IsNullOrEmpty(inputString)) {
            return null;
        }

        String result = inputString;

        if (inputString.contains("%")) {
            // Literal percent signs are escaped before spaces turn into '%', so they are not read
            // as wildcards.
            result = result.replace("%", "\\%");
        }

        // Padding with spaces makes the pattern start and end with '%', which matches the text
        // anywhere in a value.
        result = " " + result + " ";

        // Runs of spaces collapse to one, so each gap between words becomes a single '%'.
        while(result.contains("  ")){
            result = result.replace("  ", " ");
        }

        result = result.replace(" ", "%");

        return result;
    }

    public void hideSearchResult(){
        if(searchResultFragment != null) {
            searchResultFragment.hide();
        }

        if(_mapController != null) {
            _mapController.hideSearchCircle();
        }
    }

    public void hideLastOpenedInfoWindow(){
        if(_mapController != null && _mapController.isAnyInfoWindowShown()) {
            _mapController.hideLastOpenedInfoWindow();
        }
    }

    /**
     * The steps run in order: clear the cache under a partial filter, close the open info window,
     * reload local outlets, request the outlets in the visible bounds, and load the main route
     * outlets into the cache last. The camera recentres only when asked and when the search
     * drawers are hidden.
     */
    public void updateMap(boolean onMoveScreenInCenterRoute) {
        try {
            if (!isAllOutletFilterSelected()) {
                outletMemoryCache.clearCache();
            }

            hideLastOpenedInfoWindow();

            mapActivity.loadOutletsFromLocalDataBase();
            updateOutlets();
            _markerCreator.loadMAINRouteOutletsInEndCacheFromDataItem(routeDataItem);
            if (onMoveScreenInCenterRoute) {
                if(searchResultFragment != null && !searchResultFragment.isDrawersVisible()) {
                    if (routeDataItem != null) {
                        // With a route set, the camera centres on that route; without one, it
                        // centres on all route outlets in the cache.
                        _mapController.navigateMapScreenOnCenterRoute(routeDataItem, outletMemoryCache);
                    } else {
                        _mapController.navigateMapScreenOnCenterRoutes(outletMemoryCache);
                    }
                }
            }
        } catch (Exception ex) {
            // Any load failure is shown to the user and logged instead of propagating to the click
            // handler.
            CmnUtil.showAlertMessage(mapActivity, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    /**
     * Turns each outlet of the current route back into an ordinary outlet marker. It runs only
     * when a route is set and all fragments are ready, and a partial filter clears the cache
     * first.
     */
    public void addPointsFromOldRouteInCache(){
        if(routeDataItem != null &&  isAllFragmentsInitialize()){
            if (!isAllOutletFilterSelected()) {
                outletMemoryCache.clearCache();
            }

            for(int i = 0; i < routeDataItem.getRowsCount(); i++){
                DataRow currentRow = routeDataItem.getDataRow(i);
                // Rows without a ClientAddressId are skipped.
                if(!CmnUtil.IsNullOrEmpty(currentRow.getByName("ClientAddressId"))){
                    String clientId = (String)currentRow.getByName("ClientAddressId");
                    _markerCreator.recreateOutletInCacheWithNewPointType(clientId, OutletMarkerCreator.INT_POINTTYPE_OUTLET);
                }
            }
        }
    }

    public void recreateAllCacheOutletsInNoRouteType(){
        _markerCreator.recreateAllCacheOutletsInNoRouteType();
    }

    /**
     * Runs a full reload without recentring, then moves the camera to the outlet and opens its
     * info window, provided the outlet is in the cache after the reload.
     */
    public void moveInClickedOutlet(String clientAddressId){
        if(_mapController != null){
            updateMap(false);

            OutletDescription description = outletMemoryCache.getByClientId(clientAddressId);
            if(description != null){
                _mapController.navigateMap(new LatLng(description.Latitude, description.Longitude));
                description.Marker.showInfoWindow();
            }
        }
    }

    public void cameraChange() {
        updateOutlets();
    }

    /**
     * Loads by map bounds only when the map exists and all filters are selected. The audit screen
     * asks the sync service, whose reply arrives as GetOutletsOnMapFilter. The route map screen
     * reads the local database directly. Other activity types load nothing here.
     */
    private void updateOutlets() {
        try {
            if(_mapController != null && isAllOutletFilterSelected()) {
                LatLngBounds bounds = _mapController.getVisibleBounds();
                Log.d("OutletController", "Updating outlets in bounds: " + bounds);

                if (mapActivity instanceof RouteListAudit) {
                    _outletOnMapDataService.updateOutletsInMapBounds(bounds, filterPanel.getFilterData(), this);
                } else if (mapActivity instanceof RouteListMap) {
                    getOutletsFromDataBase(bounds);
                }
            }
        } catch (Exception ex) {
            LogHelper.ExceptionWrite(ex);
            // Errors are logged only, since this also runs on every camera change.
            Log.e("OutletController", "Error online command", ex);
        }
    }

    /**
     * Closes the search drawer if it is open, otherwise the open info window; returns true only
     * when something was closed.
     */
    public boolean checkDrawers(){
        if(searchResultFragment != null && searchResultFragment.isDrawersVisible()){
            searchResultFragment.hide();
            return true;
        }else if(_mapController != null && _mapController.isAnyInfoWindowShown()){
            _mapController.hideLastOpenedInfoWindow();
            return true;
        }

        return false;
    }
    public void mapClick(LatLng latLng) {

    }

    public void mapLongClick(LatLng latLng) {

    }

    public boolean markerClick(Marker marker) {
        return false;
    }

    /**
     * Registers a pending outlet-info request and makes it the last one added.
     */
    public void addOutletInQueryChecker(String clientAddressId){
        _queryChecker.add(clientAddressId);
    }

    /**
     * The skip mark means the reply for the last request is still stored in the database but
     * causes no navigation or add.
     */
    public void skippedLastQueryOutletInfo(){
        _queryChecker.setSkipLastOutlet();
    }

    public void deleteLastQueryOutletInfo(){
        _queryChecker.removeLastOutlet();
    }

    /**
     * Acts only when the key holds a non-null ClientAddressId, and treats the outlet as already
     * known.
     */
    public void addOutletInJobSchedule(DataKey dataKey) {
        if(dataKey != null &&
                dataKey.containsKey("ClientAddressId") &&
                dataKey.getValue("ClientAddressId") != null){
            String clientAddressId = dataKey.getValue("ClientAddressId").toString();

            addOutletInJobSchedule(clientAddressId, dataKey, true);
        }
    }

    /**
     * When isExists is true, the cached outlet is promoted to a route point, its description is
     * refreshed, and its info window reopens if it was open. When isExists is false, the outlet is
     * promoted only if it is cached.
     */
    private void addOutletInJobSchedule(String clientAddressId, DataKey dataKey, boolean isExists) {
        if (isExists) {

            OutletDescription description = outletMemoryCache.getByClientId(clientAddressId);

            boolean isInfoWindowShow;
            if (description == null) {
                isInfoWindowShow = false;
            } else {
                isInfoWindowShow = description.Marker.isInfoWindowShown();
            }

            // The activity's add result decides whether the marker changes; on failure, the info
            // window is still reopened on the existing description.
            if (mapActivity.addOutletInJobSchedule(clientAddressId, dataKey)) {
                if (description != null) {
                    // The flags are set on the cached description before it is passed to the
                    // recreation call.
                    description.IsMainPersonRouteOutlet = true;
                    description.MarkerAction = 1;
                }

                _markerCreator.recreateOutletInCacheWithNewPointType(description, OutletMarkerCreator.INT_POINTTYPE_ROUTE_POINT);
                updateOutletInfoByOutletId(clientAddressId);
            }
            if (description != null) {
                OutletDescription newDescription = outletMemoryCache.getByClientId(description.ClientAddressId);

                if (newDescription != null && isInfoWindowShow) {
                    newDescription.Marker.showInfoWindow();
                }
            }
        } else {
            if (mapActivity.addOutletInJobSchedule(clientAddressId, dataKey)) {
                OutletDescription description = outletMemoryCache.getByClientId(clientAddressId);
                if (description != null) {
                    _markerCreator.recreateOutletInCacheWithNewPointType(description, OutletMarkerCreator.INT_POINTTYPE_ROUTE_POINT);
                }
            }
        }
    }

    private void showMessageAboutFailedAddJobScheduleLine() {
        if(mapActivity != null) {
            CmnUtil.showAlertMessage(mapActivity, MnGlobals.str("dbr_Audit_IsFailedAddJobScheduleLine"));
        }
    }

    /**
     * Handles a GetOutletInfo reply. Every table in the reply is written to the local database
     * with "insert or ignore", so rows that already exist are kept. An id is taken only when the
     * ClientAddress table has exactly one row.
     */
    private void parsOutletMoreInfoReplyCommand(Map<String, IOnSyncParam> paramsDictionary) {
        String id = null;
        mapActivity.dismissProgressDialog();

        mapActivity.progressDialog = new ProgressDialog(mapActivity);
        mapActivity.progressDialog.setMessage(mapActivity.getFormManager().str("dbr_Audit_pdSaveDataMessage"));
        mapActivity.progressDialog.setCancelable(false);

        try{
            SqlHelper.parsAndInsertParamsDictionaryInDatabase(paramsDictionary, "insert or ignore into ");

            // Returning inside the try still runs the finally block, so the dialog is dismissed
            // and id stays null.
            if (!paramsDictionary.containsKey("TableData_ClientAddress"))
                return;

            IOnSyncParam outletDataParam = paramsDictionary.get("TableData_ClientAddress");
            if (outletDataParam == null) {
                return;
            }

            DataTable dataTable = (DataTable) outletDataParam.getObjectValue();
            if (dataTable.Rows().size() == 1) {
                id = (String) dataTable.Rows().get(0).getByName("ClientAddressId");
            }
        }catch(Exception ex){
            CmnUtil.showAlertMessage(mapActivity, ex.toString());
            LogHelper.ExceptionWrite(ex);
            mapActivity.dismissProgressDialog();
        }finally{
            mapActivity.dismissProgressDialog();
        }

        // Skipped or unregistered ids are only forgotten. An info click opens the details, from
        // the cached description if present or else by id. Any other request adds the outlet. Each
        // path except the skip then removes the id from the tracker.
        if(id != null){
            if(_queryChecker.isSkipped(id)){
                _queryChecker.remove(id);
            } else{
                if(_queryChecker.isOutletInfoClick(id)) {
                    OutletDescription description = outletMemoryCache.getByClientId(id);
                    if(description != null) {
                        mapActivity.navigateToOutletDetails(description);
                    } else {
                        mapActivity.navigateToOutletDetails(id);
                    }
                }else{
                    if(!mapActivity.addOutlet(id, null)) {
                        mapActivity.dismissProgressDialog();
                    }
                }

                _queryChecker.remove(id);
            }
        }
    }

    /**
     * Runs only when the ClientAddress.DescribeCA method is available; it reads one outlet's
     * description and reloads its marker from the rows.
     */
    private void updateOutletInfoByOutletId(String clientAddressId){
        if(CmnUtil.isMethodExists("ClientAddress.DescribeCA")){
            MADataContext localContext = new MADataContext();
            localContext.set("ClientAddressId", clientAddressId);
            localContext.set("PlanDate", mapActivity.getFormContext().get("PlanDate"));

            if(mapActivity instanceof RouteListMapSV){
                // The supervisor screen passes its person regions; other screens wrap the PersonId
                // in commas, so 42 becomes ",42,".
                localContext.set("PersonRegion", ((RouteListMapSV)mapActivity).getPersonRegions(false));
            }else{
                Object value = mapActivity.getFormContext().get("PersonId");
                if(!CmnUtil.IsNullOrEmpty(value)) {
                    localContext.set("PersonRegion", ","+value.toString()+",");
                }
            }

            DataItem dataItem = localContext.getDataItem("ClientAddress.DescribeCA");

            try {
                dataItem.refresh();
                _markerCreator.loadOutletDescribe(clientAddressId, dataItem);
            } catch (Exception ex) {
                CmnUtil.showAlertMessage(mapActivity, ex.getMessage());
                LogHelper.ExceptionWrite(ex);
            }
        }
    }

    /**
     * Queries the local database for outlets around the visible bounds, widened by half the
     * visible span on each side. For example, a latitude span of 0.02 gains 0.01 below and above,
     * so the query covers 0.04 degrees.
     */
    private void getOutletsFromDataBase(LatLngBounds mapBounds){
        double coeffIncreaseMapBounce = 0.5d;

        double longDelta = coeffIncreaseMapBounce * Math.abs(mapBounds.northeast.longitude - mapBounds.southwest.longitude);
        double latDelta = coeffIncreaseMapBounce * Math.abs(mapBounds.northeast.latitude - mapBounds.southwest.latitude);
        MADataContext localContext = new MADataContext();

        localContext.set("Latitude1", mapBounds.southwest.latitude - latDelta);
        localContext.set("Longitude1", mapBounds.northeast.longitude + longDelta);
        localContext.set("Latitude2", mapBounds.northeast.latitude + latDelta);
        localContext.set("Longitude2", mapBounds.northeast.longitude + longDelta);
        localContext.set("Latitude3", mapBounds.southwest.latitude - latDelta);
        localContext.set("Longitude3", mapBounds.southwest.longitude - longDelta);
        localContext.set("Latitude4", mapBounds.northeast.latitude + latDelta);
        localContext.set("Longitude4", mapBounds.southwest.longitude - longDelta);

        // On screens other than the supervisor screen, the region stays null when the form has no
        // PersonId.
        String personRegion = null;
        if(mapActivity instanceof RouteListMapSV){
            localContext.set("PersonRegion", ((RouteListMapSV)mapActivity).getPersonRegions(false));
        }else if(mapActivity != null){
            if(!CmnUtil.IsNullOrEmpty(mapActivity.getFormContext().get("PersonId"))){
                personRegion = "," + mapActivity.getFormContext().get("PersonId").toString() + ",";
            }
            localContext.set("PersonRegion", personRegion);
        }

        DataItem dataItem = localContext.getDataItem("ClientAddressGeoLocation.SearchCAbyGL");
        try {
            dataItem.refresh();
            // An empty result leaves the current markers as they are.
            if(dataItem.getRowsCount() != 0) {
                _markerCreator.loadOutletsFromDataItem(dataItem);
            }
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(mapActivity, ex.getMessage());
            LogHelper.ExceptionWrite(ex);
        }
    }

    @Override
    public void commandReceived(OnSyncCommand command) {
        if(command != null && command.getParamsDictionary() != null){
            Map<String, IOnSyncParam> paramsDictionary = command.getParamsDictionary();

            if(command.getName().equals("GetOutletInfo")){
                parsOutletMoreInfoReplyCommand(paramsDictionary);
            }else if(command.getName().equals("GetOutletsOnMapFilter")) {
                if(paramsDictionary.containsKey("OutletData")) {

                    IOnSyncParam outletDataParam = paramsDictionary.get("OutletData");
                    if (outletDataParam == null) {
                        return;
                    }

                    DataTable outletData = (DataTable) outletDataParam.getObjectValue();
                    try {
                        _markerCreator.loadOutletsFromDataTable(outletData);
                    } catch (Exception ex) {
                        LogHelper.ExceptionWrite(ex);
                    }

                    // A pending search selection opens once its outlet is in the cache; if the
                    // outlet is not there yet, the id is kept for a later reply.
                    if (infoWindowId != null) {
                        OutletDescription description = outletMemoryCache.getByClientId(infoWindowId);
                        if (description != null) {
                            if (description.Marker != null) {
                                description.Marker.showInfoWindow();
                                infoWindowId = null;
                            }
                        }
                    }
                }
            }else if(command.getName().equals("AddCRMJobScheduleLine")) {
                // The dialog closes first. Each missing table, row or id shows the same failure
                // message, and a valid id is passed on together with the isExistsOutletInDB flag
                // set by the earlier add.
                mapActivity.dismissProgressDialog();

                if(!paramsDictionary.containsKey("ResultData")){
                    showMessageAboutFailedAddJobScheduleLine();
                }else{
                    IOnSyncParam resultData = paramsDictionary.get("ResultData");
                    if (resultData == null) {
                        showMessageAboutFailedAddJobScheduleLine();
                    }else {
                        DataTable resultTable = (DataTable)resultData.getObjectValue();

                        if(resultTable != null && resultTable.Rows().size() != 0){
                            DataRow row = resultTable.Rows().get(0);

                            if(row == null){
                                showMessageAboutFailedAddJobScheduleLine();
                            }else{
                                String clientAddressId = (String)row.getByName("ClientAddressId");

                                if(CmnUtil.IsNullOrEmpty(clientAddressId)) {
                                    showMessageAboutFailedAddJobScheduleLine();
                                }else {
                                    addOutletInJobSchedule(clientAddressId, null, isExistsOutletInDB);
                                }
                            }
                        }else{
                            showMessageAboutFailedAddJobScheduleLine();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void commandError(Object key, Exception exception) {
        // Clears the pending-add flag, so a later AddCRMJobScheduleLine reply is handled as an
        // outlet that is not stored locally.
        isExistsOutletInDB = false;
        if(mapActivity != null) {
            mapActivity.dismissProgressDialog();
            CmnUtil.showAlertMessage(mapActivity, exception.getMessage());
        }
    }

    @Override
    public void progressCurrent(Long value) {

    }

    @Override
    public void progressMax(Long value) {

    }

    /**
     * LRU cache of drawn outlets keyed by ClientAddressId, with a second index keyed by marker id
     * so that marker callbacks can find their outlet.
     */
    public final class OutletsOnMapLRUCache extends LruCache<String, OutletDescription> {

        /**
         * Index by marker id; entryRemoved keeps it in step with the LRU entries.
         */
        private HashMap<String, OutletDescription> _mapDescriptionByMarkerId = new HashMap<String, OutletDescription>();

        public OutletsOnMapLRUCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Rejects a null description, an empty id or a missing marker; returns true only when the
         * outlet was stored in both maps.
         */
        public boolean putOutletMarker(OutletDescription outletDescription){
            if(outletDescription == null || CmnUtil.IsNullOrEmpty(outletDescription.ClientAddressId) || outletDescription.Marker == null) {
                return false;
            }

            put(outletDescription.ClientAddressId, outletDescription);
            _mapDescriptionByMarkerId.put(outletDescription.MarkerId, outletDescription);
            return true;
        }

        public OutletDescription getByMarkerId(String markerId){
            return _mapDescriptionByMarkerId.get(markerId);
        }

        public OutletDescription getByClientId(String clientId){
            return get(clientId);
        }

        /**
         * Returns a new list built from the marker index, so callers can modify it without
         * touching the cache.
         */
        public ArrayList<OutletDescription> getAllOutletsDescription(){
            return new ArrayList<OutletDescription>(_mapDescriptionByMarkerId.values());
        }

        @Override
        protected void entryRemoved(boolean evicted,
                                    String key,
                                    OutletDescription oldValue,
                                    OutletDescription newValue){
            // A null newValue means eviction or removal rather than replacement, so the marker is
            // taken off the map and dropped from the index.
            if(newValue == null){
                if(oldValue.Marker != null) {
                    oldValue.Marker.remove();
                }

                // The index is already empty when this is called from clearCache, so the check
                // skips a useless remove.
                if(_mapDescriptionByMarkerId.size() != 0) {
                    _mapDescriptionByMarkerId.remove(oldValue.MarkerId);
                }
            }
        }

        /**
         * The index is cleared first; evictAll then passes each entry through entryRemoved, which
         * removes its marker from the map.
         */
        public void clearCache(){
            _mapDescriptionByMarkerId.clear();
            evictAll();
        }
    }

    /**
     * Tracks outlet-info requests sent to the sync service, so each GetOutletInfo reply can be
     * matched with what triggered it.
     */
    public class OutletInfoQueryChecker{
        /**
         * Maps a ClientAddressId to its skip flag, where true means the reply should be ignored.
         */
        private HashMap<String, Boolean> _mapQuery = new HashMap<String, Boolean>();
        /**
         * Maps a ClientAddressId to true when the request came from an info-window click.
         */
        private HashMap<String, Boolean> _mapClickInfoOrAction = new HashMap<String, Boolean>();
        /**
         * Id of the most recent add; setSkipLastOutlet and removeLastOutlet act on it.
         */
        private String _lastAddOutlet = null;

        public boolean isSkipped(String key){
            // Unknown ids count as skipped, so a reply for an outlet never registered through add
            // is only forgotten.
            if(_mapQuery == null || _mapQuery.size() == 0 || !_mapQuery.containsKey(key)){
                return true;
            }else{
                return _mapQuery.get(key);
            }
        }

        public boolean isOutletInfoClick(String key){
            if(_mapClickInfoOrAction == null || _mapClickInfoOrAction.size() == 0 || !_mapClickInfoOrAction.containsKey(key)){
                return false;
            }else{
                return _mapClickInfoOrAction.get(key);
            }
        }

        public void add(String key){
            if(_mapQuery == null){
                _mapQuery = new HashMap<String, Boolean>();
            }
            _lastAddOutlet = key;
            // Both flags reset to false for the id, so addInfoOutletClick must run after add for
            // the click mark to survive.
            _mapQuery.put(key, false);
            _mapClickInfoOrAction.put(key, false);
        }

        public void addInfoOutletClick(String key, boolean isClick){
            if(_mapClickInfoOrAction == null){
                _mapClickInfoOrAction = new HashMap<String, Boolean>();
            }

            _mapClickInfoOrAction.put(key, isClick);
        }

        public void setSkipLastOutlet(){
            if(_mapQuery != null) {
                _mapQuery.put(_lastAddOutlet, true);
            }
        }

        public void removeLastOutlet(){
            remove(_lastAddOutlet);
        }

        public void remove(String key){
            if(_mapQuery != null) {
                _mapQuery.remove(key);
            }

            if(_mapClickInfoOrAction != null){
                _mapClickInfoOrAction.remove(key);
            }
        }

        public void clear(){
            if(_mapQuery != null) {
                _mapQuery.clear();
            }

            if(_mapClickInfoOrAction != null){
                _mapClickInfoOrAction.clear();
            }
        }
    }
}
