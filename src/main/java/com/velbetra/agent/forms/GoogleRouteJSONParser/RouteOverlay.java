/*
 * Keeps a table of stored routes, selects one row by index, parses that row's JSON into a Route
 * and draws it on a GoogleMap as a polyline. Selecting through setSelectedRoute or
 * checkIsNeedShowAndSelectCurrentRoute parses and caches _currentRoute and removes the previous
 * polyline, but draws nothing; drawRoute then draws the cached route. Current, shown and hidden
 * states go to RouteStorageHelper, whose errors become an alert plus a log entry.
 * setGridRouteOrder combines the row's WaypointsId list with the route's waypoint order to write
 * each grid row's visiting position.
 */
package com.velbetra.agent.forms.GoogleRouteJSONParser;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.routestorage.RouteStorageHelper;

public class RouteOverlay {
	
	/**
	 * Used for toasts and error alerts.
	 */
	private Context _context;
	private DataTable _routesTable;
	private int _color;
	/**
	 * Row index into _routesTable, or -1 when nothing is selected.
	 */
	private int selectedRouteNumber;
	private GoogleRouteParser _googleRouteParser;

	private RouteStorageHelper _routeStorageHelper;
	
	/**
	 * Parsed route of the selected row; null when the index is out of range, the row has no
	 * JSONString, or parsing fails or throws.
	 */
	private Route _currentRoute;
	/**
	 * Polyline added by the last redrawPath; hideCurrentRoute removes it from the map.
	 */
	private Polyline currentPolyline;
	
	/**
	 * True when the first WaypointsId entry is empty, so no id sits in the origin slot and
	 * positions need no shift for it.
	 */
	private boolean bFirstPointMyLocation = false;

	/**
	 * WaypointsId split on ';', in request order with the origin at index 0.
	 */
	private String[] clientAddressIdRouteList;
	
	/**
	 * A null storage helper is replaced by a new one, so the save methods have a helper to call.
	 */
	public RouteOverlay(Context context, DataTable routes, int defaultColor, RouteStorageHelper routeStorageHelper){
		selectedRouteNumber = -1;
		_context = context;
		_routesTable = routes;
		_color = defaultColor;
		_googleRouteParser = new GoogleRouteParser();	
		
		_routeStorageHelper = routeStorageHelper;
		if (_routeStorageHelper == null) {
			_routeStorageHelper = new RouteStorageHelper();
		}
		
		// A lone route gets index 0 here, but _currentRoute stays null until a select call parses
		// it.
		if ((_routesTable != null) && (_routesTable.Rows().size() == 1)) {
			selectedRouteNumber = 0;
		}
	}
	
	public int getCountRoutes(){
		return _routesTable != null ? _routesTable.Rows().size() : 0;
	}
	
	public int getSelectedRouteNumber(){
		return selectedRouteNumber;
	}
	
	public  void setColor(int color) {
		this._color = color;
	}
	
	/**
	 * No bounds check here: an out-of-range index leaves _currentRoute null, and the save is then
	 * skipped.
	 */
	public void setSelectedRoute(int selectedRoute){
		selectedRouteNumber = selectedRoute;
		
		_currentRoute = getSelectedRoute();
		
		saveCurrentInDB();
	}
	
	/**
	 * Internal callers pass false so that switching or redrawing does not mark the route as hidden
	 * in storage.
	 */
	public void hideCurrentRoute(boolean bSavehide){
		if (currentPolyline != null){
			currentPolyline.remove();	
			currentPolyline.getPoints().clear();
		}
		
		if (_currentRoute != null){
			_currentRoute.setVisible(false);
		}
		
		if (bSavehide)
			saveHideRouteInDB();
	}
	
	/**
	 * The first row whose IsCurrent is "1" becomes selected; the result is true only when that
	 * row's IsShown is "1". Example: rows [IsCurrent 0], [IsCurrent 1, IsShown 1] select index 1
	 * and return true. It returns false for an empty table or when no row is current, and it
	 * stores nothing.
	 */
	public boolean checkIsNeedShowAndSelectCurrentRoute() {
		boolean result = false;
		
		if (_routesTable != null && _routesTable.Rows().size() != 0) {
			for (int i=0; i< _routesTable.Rows().size(); i++) {
				DataRow row = _routesTable.Rows().get(i);
				Object objValue = row.getByName("IsCurrent");
				if (!CmnUtil.IsNullOrEmpty(objValue)) {
					if (objValue.toString().equals("1")) {
						selectedRouteNumber = i;
						_currentRoute = getSelectedRoute();
						
						objValue = row.getByName("IsShown");
						if (!CmnUtil.IsNullOrEmpty(objValue)) {
							if (objValue.toString().equals("1")) {
								result = true;
							} else {
								result = false;
							}
						}
						
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	public Route getCurrentRoute() {
		return _currentRoute;
	} 
	
	/**
	 * Hides the old polyline first, so any change of selection removes what was drawn.
	 */
	private Route getSelectedRoute(){
		Route route = null;
		
		hideCurrentRoute(false);
		
		try {
			if ((selectedRouteNumber < 0) || (selectedRouteNumber >= _routesTable.Rows().size())) {
				return null;
			}
			
			DataRow selectedRouteRow = _routesTable.Rows().get(selectedRouteNumber);
			Object objjsonString = selectedRouteRow.getByName("JSONString");
			if (!CmnUtil.IsNullOrEmpty(objjsonString)) {
				String strjsonString =  objjsonString.toString();
				route = _googleRouteParser.parseRoute(strjsonString);
				if (route == null) {
					return null;
				}
				
				// сохраняем номер маршрута
				Object objRouteNumber = selectedRouteRow.getByName("RouteNumber");
				if (!CmnUtil.IsNullOrEmpty(objRouteNumber)) {
					// Parsed as a double, so "3.0" and "3" both give 3.
					Double routeNumber = Double.parseDouble(objRouteNumber.toString());				
					route.RouteNumberInDB = routeNumber.intValue();
				}
				
				// сохраняем ClientAddressId в List 
				Object objWaypointsId = selectedRouteRow.getByName("WaypointsId");
				clientAddressIdRouteList = null;
				bFirstPointMyLocation = false;
				// Java's split keeps a leading empty entry, so ";12;15" gives ["", "12", "15"] and
				// sets the flag.
				if (!CmnUtil.IsNullOrEmpty(objWaypointsId)) {
				    clientAddressIdRouteList = objWaypointsId.toString().split(";");
				    if (clientAddressIdRouteList != null && clientAddressIdRouteList.length > 0) {
				    	if (CmnUtil.IsNullOrEmpty(clientAddressIdRouteList[0])) {
				    		bFirstPointMyLocation = true;
				    	}
				    }
				}
				
				route.setDataRow(selectedRouteRow);
			} else {
				return null;
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);

			route = null;
		}
    		
		return route;
	}

	/**
	 * Maps a ClientAddressId to its visiting position. Unknown or empty ids give -1. Example
	 * without a device-location start: ids {A, B, C, D} with waypoint order {1, 0}. A is the
	 * origin and gives 0. C has index 2, shifted to 1, found at order position 0, and gives 1. B
	 * has index 1, shifted to 0, found at position 1, and gives 2. D, the destination, gives 3.
	 */
	private int getItemOrderedNumber(String itemId) {
		int itemNumber = -1;
		int i = 0;
		
		if (CmnUtil.IsNullOrEmpty(itemId)) {
			return itemNumber;
		}
		
		// Linear search; the first equal id wins.
		for (i=0; i < clientAddressIdRouteList.length; i++) {
			String clientAddressId = clientAddressIdRouteList[i];
			if (clientAddressId.equals(itemId)) {
				itemNumber = i;
				break;
			}
		}
		
		if (itemNumber != -1) {
			int[] wayPointOrder = _currentRoute.getWaypointOrder();
			
			// Index 0 is the origin only when the list holds more ids than the waypoint order.
			// With an empty first entry, empty ids were already rejected above, so index 0 never
			// matches.
			if ((clientAddressIdRouteList.length > wayPointOrder.length) 
					&& (itemNumber == 0) 
					&& (!bFirstPointMyLocation)) {
				// первая точка - начало маршрута, она не входит в порядок промежуточных точек
				return itemNumber;
			}

			// сдвигаем, так как первая точка маршрута не входит в порядок промежуточных точек
			itemNumber--;
						
			// Example with an empty first entry: ids {"", B, C, D}, order {1, 0}. C becomes 1 and
			// is found at position 0, giving 0; B gives 1; D becomes 2 and is not found, giving 2.
			for (i=0; i<wayPointOrder.length; i++) {
				if (wayPointOrder[i] == itemNumber) {
					if (bFirstPointMyLocation) {
						itemNumber = i;
					} else {
						itemNumber = i + 1;
					}
					return itemNumber;
				}
			}
			// The destination is not among the intermediate points: it keeps its place, last.
			return bFirstPointMyLocation ? itemNumber : itemNumber + 1;
		}
		
		return itemNumber;
	}
	
	/**
	 * Ids missing from the list, and null ids, get RouteOrder -1; all rows are changed first and
	 * then committed once.
	 */
	public void setGridRouteOrder(DataItem dataItem) {
		if ((clientAddressIdRouteList == null) 
				|| (_currentRoute == null) 
				|| (_currentRoute.getWaypointOrder() == null)) {

			return;
		}
		
		if (dataItem == null) {
			return;
		}
		
		if (!dataItem.isColumnExist("ClientAddressId") || !dataItem.isColumnExist("RouteOrder")) {
			return;
		}

		int i = 0;
		for (i = 0; i < dataItem.getRowsCount(); i++) {
			DataRow dataRow = dataItem.getDataRow(i);
			Object objjobplanGo_Id = dataRow.getByName("ClientAddressId");

			String jobplanGo_Id = null;
			if (objjobplanGo_Id != null) {
				jobplanGo_Id = objjobplanGo_Id.toString();
			}
			
			int rowOrderNumber = getItemOrderedNumber(jobplanGo_Id);
			dataItem.setField("RouteOrder", i, Integer.valueOf(rowOrderNumber));
		}
		
		dataItem.commit();		
	}

	/**
	 * Hiding first keeps repeated calls from stacking polylines. The shown state is saved whenever
	 * a route is selected, even if the map was null and nothing was drawn.
	 */
	public void drawRoute(GoogleMap map, boolean bShowInfo){
		hideCurrentRoute(false);
		redrawPath(map, bShowInfo);
		
		saveShownRouteInDB();
	}
	
	/**
	 * Names are indexed like the table rows, so a chosen index can be passed to setSelectedRoute;
	 * a missing Name gives an empty string.
	 */
	public String[] getRoutesNames(){
		String[] routesNames = new String[_routesTable.Rows().size()];

		for(int i=0; i<_routesTable.Rows().size(); i++){
			Object objName = _routesTable.Rows().get(i).getByName("Name");
			
			String strName = CmnUtil.EmptyString; 
			if (objName != null) {
				strName = objName.toString();
			}
			
			routesNames[i] = strName;
		}
		
		return routesNames;
	}
	
	private void redrawPath(GoogleMap map, boolean bShowInfo){
		if ((map != null) && (_currentRoute != null)) {
			_currentRoute.setVisible(true);			
			
			if (bShowInfo) {
				showInfo();
			}
			
			// 5-pixel geodesic line in the current colour.
			PolylineOptions polyOptions = new PolylineOptions();
			polyOptions.addAll(_currentRoute.getPoints());
			polyOptions.color(_color);
			polyOptions.width(5.0F);
			polyOptions.geodesic(true);	
			
			currentPolyline = map.addPolyline(polyOptions);
		}
	}
	
	public void drawRouteStepByStep(GoogleMap map) {
		
	}

	public void showInfo() {
		// Length is divided by 1000 and seconds are rounded up to minutes: 12345 and 61 show
		// 12.345 and 2.
		if (_currentRoute != null) {
			// The route's length and time on the way, in km and whole minutes.
			Toast.makeText(_context, String.format(MnGlobals.str("dbr_routeCreate_routeInfo"),
					_currentRoute.getLength() / 1000.0, (_currentRoute.getDuration() + 59) / 60), Toast.LENGTH_LONG).show();

			if (_currentRoute.getCopyright() != null) {
				Toast.makeText(_context, _currentRoute.getCopyright(), 
						Toast.LENGTH_SHORT).show();  		
			}
			
			if (_currentRoute.getWarning() != null) {
				Toast.makeText(_context, _currentRoute.getWarning(), 
						Toast.LENGTH_SHORT).show();  		
			}
		}
	}
	
	/**
	 * The three save methods report failures through an alert and the log and never rethrow.
	 */
	private void saveCurrentInDB() {
		try {
			if ((_routeStorageHelper != null) && (_currentRoute != null)) {
				_routeStorageHelper.saveCurrentRoute(_currentRoute.getDataRow());
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);
		}		
	}
	
	private void saveShownRouteInDB() {
		try {
			if ((_routeStorageHelper != null) && (_currentRoute != null)) {
				_routeStorageHelper.saveShownRoute(_currentRoute.getDataRow());
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);
		}		
	}
	
	private void saveHideRouteInDB() {
		try {
			if ((_routeStorageHelper != null) && (_currentRoute != null)) {
				_routeStorageHelper.hideCurrentRoute(_currentRoute.getDataRow());
			}
		} catch (Exception e) {
			CmnUtil.showAlertMessage(_context, e.toString());
			LogHelper.ExceptionWrite(e);
		}		
	}
	
}
