package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.Controls.GridControls.Common.OnGridCheckChangeViewRow;
import com.velbetra.agent.Controls.GridControls.CustomGrid.CustomGrid;
import com.velbetra.agent.Controls.MnViewPager;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.AuditWorksite.MapAuditFragment;
import com.velbetra.agent.forms.AuditWorksite.NavigationComboDataAdapter;
import com.velbetra.agent.forms.AuditWorksite.RouteLinesFragment;
import com.velbetra.agent.forms.outletsmap.MapWrapperLayout;
import com.velbetra.agent.forms.outletsmap.OutletController;
import com.velbetra.agent.forms.outletsmap.OutletDescription;
import com.velbetra.agent.forms.outletsmap.SearchResultFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Route form with two pages: the route lines (page 0) and the outlets on a map (page 1). The route
 * date is chosen in the action bar, which mirrors the date combo of the lines page. Outlets are
 * added to or removed from the route from the map's info window (through ActionWindowForOutlet)
 * or from a line of the route.
 */
public class RouteListMapBase extends MnBaseForm implements ActionBar.OnNavigationListener, OnGridCheckChangeViewRow {

	public static final int INT_LINES_PAGE = 0;
	public static final int INT_MAP_PAGE = 1;

	/**
	 * SQL format of the PlanDate extra that ActionWindowForOutlet returns.
	 */
	private static final String STR_PLAN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public ProgressDialog progressDialog;

	public OutletController _outletController;

	// Form elements: the form engine binds its elements to these fields by name.
	protected ComboBox dateComboBox;
	protected ComboBox cbPersonSourceCombo;
	protected TextView tbSourceRouteLabel;
	protected TextView tbPersonSourceLabel;
	protected CustomGrid linesGrid;

	protected MnViewPager viewPager;

	/**
	 * Set when the next page or date change must not reload the map, because its outlets were
	 * just updated by other means.
	 */
	protected boolean isSkipMapUpdate = false;

	/**
	 * Whether a completed visit-location task refreshes the route lines of this form.
	 */
	protected boolean isNeedRowDescribe = true;

	/**
	 * Row layout of the lines grid; subclasses may replace it in their constructor.
	 */
	protected int linesGridLineLayoutId = R.layout.route_list_map_line;

	private RouteLinesFragment linesFragment;
	private MapAuditFragment mapFragment;
	private SearchResultFragment searchResultFragment;
	private MapWrapperLayout mapWrapperLayout;
	private NavigationComboDataAdapter navigationAdapter;
	private boolean isMapInitialized = false;

	public RouteListMapBase() {
		layoutId = R.layout.route_list_map;
	}

	@Override
	protected void onResolveView() {
		super.onResolveView();

		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_wrapper);
		viewPager = (MnViewPager) findViewById(R.id.route_map_pager);

		// The lines page is built now, so the form engine finds its controls when it binds the
		// elements; the map page builds its view when the pager first shows it.
		linesFragment = new RouteLinesFragment();
		linesFragment.initLayout(getLayoutInflater());
		linesGrid = linesFragment._linesGrid;
		dateComboBox = linesFragment._cbSourceRouteCombo;
		cbPersonSourceCombo = linesFragment._cbPersonSourceCombo;
		tbSourceRouteLabel = linesFragment._tbSourceRouteLabel;
		tbPersonSourceLabel = linesFragment._tbPersonSourceLabel;

		if (linesGrid != null) {
			if (linesGridLineLayoutId == R.layout.route_list_map_line) {
				// The row view holds the layouts in reverse order: the main view, listed first, is
				// its last (shown) child; the action view (delete) is reached from the side.
				ArrayList<Integer> layouts = new ArrayList<Integer>();
				layouts.add(linesGridLineLayoutId);
				layouts.add(R.layout.route_list_map_line_action);
				linesGrid.setRowLayoutList(layouts, 48);
			} else {
				linesGrid.setRowLayout(linesGridLineLayoutId, 48);
			}
			linesGrid.setOnGridCheckChangeViewRow(this);
		}

		mapFragment = MapAuditFragment.getInstance();

		searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentById(R.id.search_result_fragment);

		_outletController = new OutletController(this);
		_outletController.setMapFragment(mapFragment);
		_outletController.setSearchResultFragment(searchResultFragment);

		if (viewPager != null) {
			viewPager.setAdapter(new RouteMapPagerAdapter(getSupportFragmentManager()));
			// Both pages stay alive: the form holds the lines grid and the map for its whole life.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					onPageChanged(position);
				}
			});
			formContext.set("CurrentPage", viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onCreated() {
		super.onCreated();

		if (linesGrid != null && _outletController != null) {
			_outletController.setRoute(linesGrid.getDataItem());
		}

		// The person selector is shown only on forms that bind it.
		if (cbPersonSourceCombo != null && cbPersonSourceCombo.getDataItem() != null && linesFragment._personSourceLayout != null) {
			linesFragment._personSourceLayout.setVisibility(View.VISIBLE);
		}

		if (dateComboBox != null) {
			// The date is chosen in the action bar; the combo of the lines page only holds the
			// list and the selection.
			if (linesFragment._sourceRouteLayout != null) {
				linesFragment._sourceRouteLayout.setVisibility(View.GONE);
			}
			navigationAdapter = new NavigationComboDataAdapter(this, dateComboBox);
			formActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			formActionBar.setDisplayShowTitleEnabled(false);
			formActionBar.setListNavigationCallbacks(navigationAdapter, this);
			selectNavigationItem();

			dateComboBox.setOnAfterItemSelectedListener(new ComboBox.IOnAfterSelectedItem() {
				@Override
				public void onAfterSelected() {
					selectNavigationItem();
				}
			});
		}

		describeSavedVisit();
	}

	private void selectNavigationItem() {
		if (navigationAdapter == null || dateComboBox == null)
			return;
		navigationAdapter.notifyDataSetChanged();
		int index = dateComboBox.getSelectedIndex();
		if (index >= 0 && index < navigationAdapter.getCount() && formActionBar.getSelectedNavigationIndex() != index) {
			formActionBar.setSelectedNavigationItem(index);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMapIfNeeded();
		describeSavedVisit();
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * A visit location saved while another screen was shown is left in the application context;
	 * its route line is refreshed once this form is back.
	 */
	private void describeSavedVisit() {
		try {
			if (!isNeedRowDescribe())
				return;
			MADataContext savedContext = VelbetraApplication.Current().getGeoTaskVisitSaveContext();
			if (savedContext != null && linesGrid != null && linesGrid.getDataItem() != null) {
				VelbetraApplication.Current().setGeoTaskVisitSaveContext(null);
				onDescribeListRow(savedContext, true);
			}
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}

	/**
	 * Hands the map of the map page to the outlet controller once the page has built it.
	 */
	protected boolean initMapIfNeeded() {
		if (!isMapInitialized && mapFragment != null && mapFragment.isInit && mapFragment.getMap() != null) {
			_outletController.setMap(mapFragment.getMap(), mapWrapperLayout);
			_outletController.setFilterPanel(mapFragment.getOutletFilterPanel());
			isMapInitialized = true;
		}
		return isMapInitialized;
	}

	/**
	 * The map of the map page, or null while the page has not built it.
	 */
	protected GoogleMap getMap() {
		return initMapIfNeeded() ? mapFragment.getMap() : null;
	}

	protected void onPageChanged(int page) {
		formContext.set("CurrentPage", page);
		if (page == INT_MAP_PAGE) {
			if (initMapIfNeeded() && _outletController.isMapCreated()) {
				if (!isSkipMapUpdate) {
					_outletController.updateMap(!_outletController.isAllOutletFilterSelected());
				}
			}
			isSkipMapUpdate = false;
		} else if (_outletController != null) {
			_outletController.hideSearchResult();
			_outletController.hideLastOpenedInfoWindow();
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (dateComboBox != null && dateComboBox.getSelectedIndex() != itemPosition) {
			if (_outletController != null) {
				_outletController.hideLastOpenedInfoWindow();
				_outletController.addPointsFromOldRouteInCache();
			}
			dateComboBox.onSelectedItem(null,
					dateComboBox.getAdapter().getDropDownView(itemPosition, null, null),
					itemPosition, dateComboBox.getAdapter().getItemId(itemPosition));
		}

		if (_outletController != null && viewPager != null && viewPager.getCurrentItem() == INT_MAP_PAGE
				&& _outletController.isMapCreated() && !isSkipMapUpdate) {
			_outletController.updateMap(!_outletController.isAllOutletFilterSelected());
		}
		isSkipMapUpdate = false;
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Outlet search on the map page: a search field in the action bar.
		MenuItem searchItem = menu.add(Menu.NONE, R.id.route_map_search, Menu.NONE, formManager.str("dbr_searchResult_title"));
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		final SearchView searchView = new SearchView(formActionBar.getThemedContext());
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				doSearch(query);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		MenuItemCompat.setActionView(searchItem, searchView);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem searchItem = menu.findItem(R.id.route_map_search);
		if (searchItem != null) {
			searchItem.setVisible(viewPager != null && viewPager.getCurrentItem() == INT_MAP_PAGE);
		}
		return true;
	}

	protected void doSearch(String searchString) {
		if (_outletController != null && _outletController.isMapCreated()) {
			_outletController.doSearchRequest(searchString);
		}
	}

	@Override
	public void onBackPressed() {
		// Open search results and info windows are closed first, one per press.
		if (_outletController != null && _outletController.checkDrawers())
			return;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OutletController.INT_OUTLET_CONTROLLER_REQUEST_CODE) {
			if (_outletController != null) {
				_outletController.onActionWithOutlet(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showProgressDialog(String message) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
			progressDialog = null;
		}
	}

	public boolean isNeedRowDescribe() {
		return isNeedRowDescribe;
	}

	/**
	 * Refreshes the route lines after the location of a visit was saved (saveContext holds the
	 * visit's key). The selected line is kept; with isUpdateMap the map markers are reloaded too.
	 */
	public void onDescribeListRow(MADataContext saveContext, boolean isUpdateMap) {
		if (linesGrid == null)
			return;
		int selectedRow = linesGrid.getSelectedRowIndex();
		refreshLines();
		if (selectedRow >= 0 && selectedRow < linesGrid.getRowsCount()) {
			linesGrid.setSelectedRow(selectedRow);
		}
		if (isUpdateMap && _outletController != null && _outletController.isMapCreated() && viewPager.getCurrentItem() == INT_MAP_PAGE) {
			_outletController.updateMap(false);
		}
	}

	/**
	 * An outlet is known locally when the outlet describe method finds it.
	 */
	public boolean isOutletExists(String clientAddressId) {
		if (CmnUtil.IsNullOrEmpty(clientAddressId))
			return false;
		MADataContext localContext = new MADataContext();
		localContext.set("ClientAddressId", clientAddressId);
		localContext.set("PlanDate", formContext.get("PlanDate"));
		Object personId = formContext.get("PersonId");
		if (!CmnUtil.IsNullOrEmpty(personId)) {
			localContext.set("PersonRegion", "," + personId.toString() + ",");
		}
		try {
			DataItem dataItem = localContext.getDataItem("ClientAddress.DescribeCA");
			dataItem.refresh();
			return dataItem.getRowsCount() != 0;
		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
			return false;
		}
	}

	public void navigateToOutletDetails(OutletDescription description) {
		if (description != null) {
			navigateToOutletDetails(description.ClientAddressId);
		}
	}

	/**
	 * Opens the outlet card. Returning from it refreshes the route lines.
	 */
	public void navigateToOutletDetails(String clientAddressId) {
		dismissProgressDialog();
		if (CmnUtil.IsNullOrEmpty(clientAddressId))
			return;
		DataKey key = new DataKey();
		key.set("ClientAddressId", clientAddressId);
		key.set("PlanDate", formContext.get("PlanDate"));
		key.set("PersonId", formContext.get("PersonId"));
		try {
			formManager.navigateForm("linesGrid", "TradePoint", key);
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}

	/**
	 * Adds the outlet chosen on the map to the route. bundle holds the extras returned by
	 * ActionWindowForOutlet (CRMJobId, PlanDate), or is null.
	 */
	public boolean addOutlet(String uniqueId, Bundle bundle) {
		_outletController.addOutletInJobSchedule(getDataKeyFromBundle(bundle, uniqueId));
		return true;
	}

	/**
	 * Called by the outlet controller once the outlet may be added; the visit goes to the form's
	 * person.
	 */
	public boolean addOutletInJobSchedule(String uniqueId, DataKey dataKey) {
		dismissProgressDialog();
		if (dataKey == null) {
			dataKey = getDataKeyFromBundle(null, uniqueId);
		}
		dataKey.set("PersonId", formContext.get("PersonId"));
		return onAddOutletInJobSchedule(dataKey);
	}

	/**
	 * Adds one visit (ClientAddressId, CRMJobId, PlanDate, PersonId from dataKey) to the job
	 * schedule and refreshes the route lines. Errors are shown and give false.
	 */
	public boolean onAddOutletInJobSchedule(DataKey dataKey) {
		if (dataKey == null || CmnUtil.IsNullOrEmpty(dataKey.getValue("ClientAddressId")))
			return false;
		MADataContext localContext = new MADataContext();
		localContext.setKey(dataKey);
		if (localContext.get("PlanDate") == null)
			localContext.set("PlanDate", formContext.get("PlanDate"));
		try {
			DataItem addItem = formContext.getDataItem("CRMJobSchedule.Add");
			addItem.refreshNonQuery(localContext);
			refreshLines();
			return true;
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
			return false;
		}
	}

	public boolean deleteOutletFromJobSchedule(String uniqueId, Bundle bundle) {
		return deleteOutletFromJobSchedule(getDataKeyFromBundle(bundle, uniqueId));
	}

	/**
	 * Removes the visit (ClientAddressId, CRMJobId, PlanDate, PersonId) from the job schedule and
	 * refreshes the route lines. True when a row was deleted.
	 */
	public boolean deleteOutletFromJobSchedule(DataKey dataKey) {
		if (dataKey == null || CmnUtil.IsNullOrEmpty(dataKey.getValue("ClientAddressId")))
			return false;
		MADataContext localContext = new MADataContext();
		localContext.setKey(dataKey);
		if (localContext.get("PlanDate") == null)
			localContext.set("PlanDate", formContext.get("PlanDate"));
		if (localContext.get("PersonId") == null)
			localContext.set("PersonId", formContext.get("PersonId"));
		try {
			DataItem deleteItem = formContext.getDataItem("CRMJobSchedule.Delete");
			int deleted = deleteItem.refreshNonQuery(localContext);
			refreshLines();
			return deleted > 0;
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
			return false;
		}
	}

	/**
	 * Row action of the route lines: the current line's visit is removed from the route, then the
	 * map is reloaded when it is shown.
	 */
	public void onDeleteOutlet(FormElement fe) {
		if (linesGrid == null || linesGrid.getDataItem() == null || linesGrid.getDataItem().getRowsCount() == 0)
			return;
		DataKey rowKey = linesGrid.getDataItem().getRowAsKey();
		if (deleteOutletFromJobSchedule(rowKey) && _outletController != null && _outletController.isMapCreated()
				&& viewPager.getCurrentItem() == INT_MAP_PAGE) {
			_outletController.updateMap(false);
		}
	}

	/**
	 * Extra outlets for the map from the local database; the route's own outlets come from the
	 * route lines. The base form has none.
	 */
	public boolean loadOutletsFromLocalDataBase() {
		return false;
	}

	public DataKey getDataKeyFromBundle(Bundle bundle) {
		return getDataKeyFromBundle(bundle, null);
	}

	/**
	 * ClientAddressId, CRMJobId, PlanDate (a Date; the SQL string of the extras is parsed, the
	 * form's date is used when absent) and PersonId from the extras; clientAddressId is used when
	 * the extras do not hold one.
	 */
	protected DataKey getDataKeyFromBundle(Bundle bundle, String clientAddressId) {
		DataKey key = new DataKey();
		Object value = bundle == null ? null : bundle.get("ClientAddressId");
		key.set("ClientAddressId", value != null ? value.toString() : clientAddressId);
		value = bundle == null ? null : bundle.get("CRMJobId");
		key.set("CRMJobId", value != null ? value.toString() : formContext.get("CRMJobId"));
		value = bundle == null ? null : bundle.get("PlanDate");
		key.set("PlanDate", toDate(value, formContext.get("PlanDate")));
		value = bundle == null ? null : bundle.get("PersonId");
		key.set("PersonId", value != null ? value.toString() : formContext.get("PersonId"));
		return key;
	}

	private static Object toDate(Object value, Object defaultValue) {
		if (value instanceof Date)
			return value;
		if (CmnUtil.IsNullOrEmpty(value))
			return defaultValue;
		try {
			return new SimpleDateFormat(STR_PLAN_DATE_FORMAT).parse(value.toString());
		} catch (ParseException ex) {
			LogHelper.ExceptionWrite(ex);
			return defaultValue;
		}
	}

	/**
	 * Reloads the route lines, then the elements that depend on them.
	 */
	protected void refreshLines() {
		formManager.refreshFormElement("linesGrid", false);
		refreshPageElement("linesGrid");
	}

	/**
	 * Refreshes the elements that depend on the given one.
	 */
	public void refreshPageElement(String elementId) {
		try {
			FormElement fe = formManager.getElementByName(elementId);
			if (fe != null) {
				formManager.refreshFrom(fe);
			}
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}

	/**
	 * Whether the line at this index may turn to its action view. Every line may in the base form.
	 */
	@Override
	public boolean checkChangeViewCondition(int currentPageIndex) {
		return true;
	}

	public class RouteMapPagerAdapter extends FragmentPagerAdapter {

		public RouteMapPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return position == INT_LINES_PAGE ? linesFragment : mapFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
