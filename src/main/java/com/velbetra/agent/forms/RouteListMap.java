package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.forms.GoogleRouteJSONParser.GoogleRouteRequestURLCreator;
import com.velbetra.agent.forms.GoogleRouteJSONParser.RouteOverlay;
import com.velbetra.agent.routestorage.RouteStorageHelper;

import java.util.Date;

/**
 * The manager's route form with the map, working on the local database: route outlets come from
 * the route lines, other outlets from the visible map area (ClientAddressGeoLocation.SearchCAbyGL)
 * and search runs locally. When route calculation is enabled, the driving route through the
 * route's outlets is calculated (RouteSettingsActivity, then the directions request), stored, and
 * drawn on the map with the lines numbered in its order.
 */
public class RouteListMap extends RouteListMapBase implements GoogleRouteRequestURLCreator.IOnGoogleDirectionListener {

	public static final int INT_ROUTE_SETTINGS_REQUEST_CODE = 9601;

	private RouteStorageHelper routeStorageHelper;
	private RouteOverlay routeOverlay;

	public RouteListMap() {
		super();
	}

	private RouteStorageHelper getRouteStorageHelper() {
		if (routeStorageHelper == null) {
			routeStorageHelper = new RouteStorageHelper();
		}
		return routeStorageHelper;
	}

	private String getPersonId() {
		Object personId = formContext.get("PersonId");
		return personId == null ? null : personId.toString();
	}

	/**
	 * Form callback: opens the route calculation settings; the route is calculated when they
	 * return OnCreateRoute = 1.
	 */
	public void onCalculateRoute(FormElement fe) {
		if (!CmnUtil.isCalcRouteEnabled())
			return;
		startActivityForResult(new Intent(this, RouteSettingsActivity.class), INT_ROUTE_SETTINGS_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INT_ROUTE_SETTINGS_REQUEST_CODE) {
			if (data != null && data.getIntExtra("OnCreateRoute", 0) == 1) {
				createRoute();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void createRoute() {
		if (linesGrid == null || linesGrid.getDataItem() == null)
			return;
		try {
			GoogleRouteRequestURLCreator creator = new GoogleRouteRequestURLCreator(linesGrid.getDataItem(),
					getPersonId(), (Date) formContext.get("PlanDate"), getRouteStorageHelper(), this,
					_outletController == null ? null : _outletController.getMyLocation(), this);
			creator.createRoute();
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.getMessage());
			LogHelper.ExceptionWrite(ex);
		}
	}

	@Override
	public void successCreateRoute(Boolean result) {
		showRoute(true);
	}

	@Override
	public void errorCreateRoute(String errorMessage) {
		// The parser hands on either a string key or a text; a text is shown as it is.
		CmnUtil.showAlertMessage(this, MnGlobals.str(errorMessage));
	}

	@Override
	protected void onPageChanged(int page) {
		super.onPageChanged(page);
		if (page == INT_MAP_PAGE) {
			showRoute(false);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean result = super.onNavigationItemSelected(itemPosition, itemId);
		if (viewPager != null && viewPager.getCurrentItem() == INT_MAP_PAGE) {
			showRoute(false);
		}
		return result;
	}

	/**
	 * Draws the stored route of the plan date on the map and numbers the route lines in its order.
	 * A stored route is drawn when it was left shown; a just calculated one (isNewRoute) is drawn
	 * even when none is marked current, then the first route is selected.
	 */
	protected void showRoute(boolean isNewRoute) {
		if (routeOverlay != null) {
			routeOverlay.hideCurrentRoute(false);
			routeOverlay = null;
		}
		GoogleMap map = getMap();
		Object planDate = formContext.get("PlanDate");
		if (map == null || !(planDate instanceof Date) || !CmnUtil.isCalcRouteEnabled())
			return;
		try {
			DataTable routes = getRouteStorageHelper().getRoutesForDate(getPersonId(), (Date) planDate);
			if (routes == null || routes.Rows().size() == 0)
				return;
			routeOverlay = new RouteOverlay(this, routes, Color.BLUE, getRouteStorageHelper());
			boolean isShown = routeOverlay.checkIsNeedShowAndSelectCurrentRoute();
			if (isNewRoute && !isShown) {
				// A single route is preselected without being parsed: selecting it parses it.
				routeOverlay.setSelectedRoute(Math.max(routeOverlay.getSelectedRouteNumber(), 0));
				isShown = true;
			}
			if (isShown) {
				routeOverlay.drawRoute(map, isNewRoute);
				if (linesGrid != null && linesGrid.getDataItem() != null) {
					routeOverlay.setGridRouteOrder(linesGrid.getDataItem());
					linesGrid.refreshView();
				}
			}
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}
}
