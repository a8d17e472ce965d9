/*
 * Wraps a GoogleMap for the outlets map. The constructor prepares the marker icons, moves the
 * camera to the newest last-known device location and registers map listeners, so camera, marker,
 * click and long-click events reach the OutletController. Markers are built from OutletDescription
 * objects, with an icon chosen by point type and person color from a key-to-descriptor map filled
 * once during construction. Other methods move the camera to a point, to bounds, or around outlets
 * held in the outlet cache, and show or hide a small search circle. Info-window calls go to an
 * OutletInfoWindowAdapter, which must exist before initInfoWindow runs.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.FormEngine.FormResourceProvider;
import com.velbetra.agent.forms.GeoService.GeoInfo;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.RouteListMapBase;
import com.velbetra.agent.forms.RouteListMapSV;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself in the constructor as the map's my-location, camera-change and marker-click
 * listener, so those callbacks below run on map events.
 */
public class GmapController implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	//Используем Circle из API v2 GMS
	private Circle _searchCircle;
	
	/**
	 * Icon keys are built as prefix plus person color id, e.g. STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID
	 * + 3 gives "outlet_marker_in_route_3", and the default color -1 gives
	 * "outlet_marker_in_route_-1".
	 */
	public final String STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID = "outlet_marker_no_route_";
	public final String STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID = "outlet_marker_in_route_";
	public final String STR_BITMAP_COMPLETED_MARKER_IMAGE_ID = "outlet_marker_completed_";

	/**
	 * Set once a last-known fix was found at construction or the map reports any location; nothing
	 * here sets it back to false.
	 */
	private boolean isMyLocationFounded = false;

	private OutletController outletController;

	private Context context;
	private GoogleMap _gMap;
	private OutletInfoWindowAdapter _infoWindowAdapter;

	/**
	 * Default icons per point type, used when the icon map is empty or has no usable entry for a
	 * color.
	 */
	private BitmapDescriptor _bitmapDescriptorNormal;
	private BitmapDescriptor _bitmapDescriptorRouteNormal;
	private BitmapDescriptor _bitmapDescriptorRouteCompleted;
	/**
	 * Stays empty unless the activity is a RouteListMapSV; getMarkerByDescription uses its
	 * emptiness to decide whether person-colored icons apply, and values may be null for colors
	 * without a drawable.
	 */
	private HashMap<String, BitmapDescriptor> _bitmapIconList = new HashMap<String, BitmapDescriptor>();

	/**
	 * The whole body runs inside one try block, so an exception at any step is logged and the
	 * remaining steps are skipped.
	 */
	public GmapController(GoogleMap gMap, Context ctx, OutletController outletController, MapWrapperLayout mapWrapperLayout, RouteListMapBase mapActivity) {
		try {
			this.outletController = outletController;
			this.context = ctx;

			//Создаем парочку стандартных маркеров - обычную 
			// И для торговых точек с созданным но не проведенным маршрутом
			Bitmap	bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.outlet_marker_no_route);

			// The decoded bitmap is also kept for its height, which is passed to initInfoWindow
			// further down.
			_bitmapDescriptorNormal = BitmapDescriptorFactory.fromBitmap(bm);
			_bitmapDescriptorRouteNormal = BitmapDescriptorFactory.fromResource(R.drawable.outlet_marker_in_route);
			_bitmapDescriptorRouteCompleted = BitmapDescriptorFactory.fromResource(R.drawable.outlet_marker_completed);
			
			// Must run after the three default descriptors are assigned, because it stores them in
			// the icon map.
			initIconLists(mapActivity);

			// Сохраняем объект карты
			_gMap = gMap;
			
			// Enabling the my-location layer needs location permission; without it the call throws
			// and the catch below logs it.
			_gMap.setMyLocationEnabled(true);

			//Добавляем объект отображения меток
			_infoWindowAdapter = new OutletInfoWindowAdapter(ctx, outletController, mapWrapperLayout);

			//Включаем работу кнопки "МоиКоординаты"
			_gMap.getUiSettings().setMyLocationButtonEnabled(true);

			// setLastKnownLocation animates the camera, so it has to run after _gMap is assigned.
			if (setLastKnownLocation())
				isMyLocationFounded = true;

			//Обрабатываем события карты
			_gMap.setOnMyLocationChangeListener(this);
			_gMap.setOnCameraChangeListener(this);
			_gMap.setInfoWindowAdapter(_infoWindowAdapter);
			// Needs _infoWindowAdapter created above; the marker height lets the adapter place its
			// window relative to the icon.
			initInfoWindow(bm.getHeight());
			_gMap.setOnMarkerClickListener(this);
			// Plain taps on the map are forwarded with their coordinates.
			_gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					outletController.mapClick(latLng);
				}
			});
			// Long presses are forwarded the same way, to a separate controller method.
			_gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					outletController.mapLongClick(latLng);
				}
			});

		} catch (Exception ex) {
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	/**
	 * Only a RouteListMapSV gets colored icons. For each person color, each of the three types
	 * gets one entry: a descriptor from the named drawable when found, the default icon when the
	 * color is -1, otherwise null. Example: colors {-1, 5} with no drawable for 5 stores null
	 * under "outlet_marker_no_route_5".
	 */
	private void initIconLists(RouteListMapBase mapActivity)
	{
		if(mapActivity instanceof RouteListMapSV)
		{
			Integer[] colors = ((RouteListMapSV)mapActivity).getPersonColors();
			
			_bitmapIconList.put("outlet_marker_no_route", _bitmapDescriptorNormal);
			_bitmapIconList.put("outlet_marker_in_route", _bitmapDescriptorRouteNormal);
			_bitmapIconList.put("outlet_marker_completed", _bitmapDescriptorRouteCompleted);
			
			// With no colors only the -1 keys are added, matching the default PersonColorId of -1
			// in OutletDescription.
			if(colors == null || colors.length == 0)
			{
				_bitmapIconList.put(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + "-1", _bitmapDescriptorNormal);
				_bitmapIconList.put(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + "-1" , _bitmapDescriptorRouteNormal);
				_bitmapIconList.put(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + "-1" , _bitmapDescriptorRouteCompleted);
			}
			else
			{
				BitmapDescriptor bitmapDescriptor;
				// Drawables are looked up by name through the form manager's resource provider.
				FormResourceProvider resourceProvider = ((RouteListMapSV)mapActivity).getFormManager().getRP();
				Drawable drawable;
				for(int i = 0; i < colors.length; i++)
				{
				//Outlet markers (no rout)
					
					drawable = resourceProvider.getDrawable(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + colors[i]);
					
					// A null drawable is stored as null for real colors, and
					// getMarkerByDescription later replaces it with the default icon.
					if(drawable == null)
					{
						if(colors[i] != -1)
							_bitmapIconList.put(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + colors[i],  null);
						else
							_bitmapIconList.put(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + colors[i],  _bitmapDescriptorNormal);
					}
					else
					{
						// The cast requires a BitmapDrawable; any other drawable type throws
						// ClassCastException, which reaches the constructor's catch.
						bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)drawable).getBitmap());			
						
						_bitmapIconList.put(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + colors[i],  bitmapDescriptor);
					}
					
					//Outlet markers in rout
					
					drawable = resourceProvider.getDrawable(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + colors[i]);
					if(drawable == null)
					{
						if(colors[i] != -1)
							_bitmapIconList.put(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + colors[i],  null);
						else
							_bitmapIconList.put(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + colors[i],  _bitmapDescriptorRouteNormal);
					}
					else
					{
						bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)drawable).getBitmap());			
						
						_bitmapIconList.put(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + colors[i],  bitmapDescriptor);
					}
					
					//Outlet markers Completed
					
					drawable = resourceProvider.getDrawable(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + colors[i]);
					if(drawable == null)
					{
						if(colors[i] != -1)
							_bitmapIconList.put(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + colors[i],  null);
						else
							_bitmapIconList.put(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + colors[i],  _bitmapDescriptorRouteCompleted);
					}
					else
					{
						bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)drawable).getBitmap());			
						
						_bitmapIconList.put(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + colors[i],  bitmapDescriptor);
					}
				}
			}
		}
	}	
	
	

	/**
	 * Reads the last fix of the GPS and network providers, each only when enabled. With two fixes
	 * it moves to the newer one, and ties go to network; e.g. GPS time 1000 and network time 2000
	 * picks network. Returns false, without moving the camera, when neither has a fix.
	 */
	private boolean setLastKnownLocation() {
		//Пытаемся найти стандартным способом
		boolean res = true;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Location gpslocation = null;
		Location networkLocation = null;
		
		if (isGPSEnabled){
			gpslocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if (isNetworkEnabled){
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		// false here means the camera stays where it is and isMyLocationFounded stays false until
		// the map reports a location.
		if(gpslocation == null && networkLocation == null)
			res = false;
		else
		{
			if(gpslocation !=null && networkLocation != null)
			{
				//Выбираем более свежее значение
				if(gpslocation.getTime() > networkLocation.getTime())
				{
					navigateMap(gpslocation);
				}
				else
				{
					navigateMap(networkLocation);
				}
			}
			else
			{
				if(networkLocation != null)
					navigateMap(networkLocation);
				else
					navigateMap(gpslocation);
			}
		}
		
		return res;
	}

	/**
	 * May be null before the map has a fix.
	 */
	public Location getMyLocation() {
		return _gMap.getMyLocation();
	}

	/**
	 * Returns null when the map is missing or has no fix; otherwise only Latitude and Longitude
	 * are filled in.
	 */
	public GeoInfo getMyGeoInfoLocation() {
		GeoInfo gInf = null;
		if (_gMap != null) {
			Location myLocation = _gMap.getMyLocation();
			if (myLocation != null) {
				gInf = new GeoInfo();
				gInf.Latitude = myLocation.getLatitude();
				gInf.Longitude = myLocation.getLongitude();
			}
		}
		return gInf;
	}

	public boolean isMyLocationFounded() {
		return isMyLocationFounded;
	}
	
	//Вызывается каждый раз, когда здесь появляются новые координаты о местонахождении (если включена функция)
	@Override
	public void onMyLocationChange(Location location) {
		// The location passed in is not read; only the flag changes.
		if(!isMyLocationFounded)
			isMyLocationFounded = true;
	}

	/**
	 * Bounds of the area currently on screen, taken from the map projection.
	 */
	public LatLngBounds getVisibleBounds() {
		VisibleRegion visibleRegion = _gMap.getProjection().getVisibleRegion();
		return visibleRegion.latLngBounds;
	}

	/**
	 * Fires after every camera move, including the animations started by the navigate methods
	 * here.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// отображение видимых маркеров
		outletController.cameraChange();
	}
	
	/**
	 * Returning true consumes the click, which stops the map's default centering and info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// клик по маркеру
		return outletController.markerClick(marker);
	}
	
	/**
	 * Called once from the constructor with the height of the default no-route bitmap.
	 */
	public void initInfoWindow(int markerHeight) throws Exception {
		_infoWindowAdapter.init(_gMap, markerHeight);
	}

	/**
	 * Zero padding fits the bounds to the map edges.
	 */
	public void navigateBounds(LatLngBounds latLngBounds) {
		navigateBoundsWithPadding(latLngBounds, 0);
	}
	
	/**
	 * Padding is in pixels on each side; the camera animates rather than jumping.
	 */
	public void navigateBoundsWithPadding(LatLngBounds latLngBounds, int padding) {
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);

		_gMap.animateCamera(cu);
	}
	
	/**
	 * Builds a box delta degrees on each side of the point, shifted south by slide degrees, so the
	 * point sits above the center. Example: latitude 50, delta 0.01, slide 0.005 gives latitude
	 * 49.985 to 50.005 and longitude ±0.01.
	 */
	public void navigateBounds(LatLng latLng, double delta, double slide) {
		Display display = outletController.getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
			
		LatLngBounds bounds = new LatLngBounds( new LatLng(latLng.latitude - delta - slide, latLng.longitude - delta), new LatLng(latLng.latitude + delta - slide, latLng.longitude + delta));
		
		navigateBounds(bounds);
	}
	
	public void navigateMap(Location location) {
		navigateMap(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * Fixed zoom level 16.3, whatever the current zoom.
	 */
	public void navigateMap(LatLng myLocation) {
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(myLocation, 16.3f);
		_gMap.animateCamera(cu);
	}

	/**
	 * false when no adapter was created.
	 */
	public boolean isAnyInfoWindowShown() {
		return (_infoWindowAdapter != null ? _infoWindowAdapter.isInfoWindowOpened()
				: false);
	}

	public void hideLastOpenedInfoWindow() {

		if (_infoWindowAdapter != null)
			_infoWindowAdapter.hideLastOpenedInfoWindow();

	}
	
	public void resetLastInfoWindowMarker()
	{
		if(_infoWindowAdapter != null)
			_infoWindowAdapter.resetLastInfoWindowMarker();
	}

	/**
	 * Unlike the neighbouring methods, this one has no null check, so it needs the adapter to
	 * exist.
	 */
	public Marker getLastMarker() {
		return _infoWindowAdapter.getLastInfoWindowMarker();
	}
	//Возвращаем координаты центра карты
	public LatLng getMapCenter() {
		return _gMap.getCameraPosition().target;
	}
	
	/**
	 * Replaces any previous circle with one of radius 5 meters, a red outline and a blue fill at
	 * the given point.
	 */
	public void ShowCircle(LatLng latLng) 
	{
		CircleOptions co = new CircleOptions();
		co = co.center(new LatLng(latLng.latitude, latLng.longitude)).radius(5).strokeColor(Color.RED).fillColor(Color.BLUE);
		 
		if (_searchCircle != null)
			_searchCircle.remove();
 
		_searchCircle = _gMap.addCircle(co);
	}
	
	/**
	 * Removes the circle but keeps the reference, so a later ShowCircle calls remove on it again
	 * before adding a new one.
	 */
	public void hideSearchCircle()
	{
		if(_searchCircle != null)
			_searchCircle.remove();
	}
	
	/**
	 * Adds a marker at the outlet's coordinates and returns it. The icon is the default for the
	 * point type when the icon map is empty; otherwise it is looked up by prefix plus person color
	 * id, and a missing key or null value falls back to the default. Example: in-route with color
	 * 7 and no "..._7" entry gets the default route icon.
	 */
	public Marker getMarkerByDescription(OutletDescription outletDescription)
	{
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(outletDescription.Latitude, outletDescription.Longitude));
		
		switch(outletDescription.PointType)
		{
			case OutletDescription.IN_ROUTE_MARKER_TYPE:
				if (_bitmapIconList.size() == 0)
					markerOptions.icon(_bitmapDescriptorRouteNormal);
				else
					markerOptions.icon(_bitmapIconList.get(STR_BITMAP_IN_ROUTE_MARKER_IMAGE_ID + outletDescription.getPersonColorId()));
				
				// Catches both a key absent from the map and a key stored with null.
				if (_bitmapIconList.size() != 0 && markerOptions.getIcon() == null)
					markerOptions.icon(_bitmapDescriptorRouteNormal);
					
				break;
			case OutletDescription.COMPLETED_MARKER_TYPE:
				if (_bitmapIconList.size() == 0)
					markerOptions.icon(_bitmapDescriptorRouteCompleted);
				else
					markerOptions.icon(_bitmapIconList.get(STR_BITMAP_COMPLETED_MARKER_IMAGE_ID + outletDescription.getPersonColorId()));
				
				if (_bitmapIconList.size() != 0 && markerOptions.getIcon() == null)
					markerOptions.icon(_bitmapDescriptorRouteCompleted);
				
				break;
			case OutletDescription.NO_ROUTE_MARKER_TYPE:				
			// Also covers PointType -1 and any other value not listed, which are drawn as no-route
			// outlets.
			default:
				if (_bitmapIconList.size() == 0)
					markerOptions.icon(_bitmapDescriptorNormal);
				else
					markerOptions.icon(_bitmapIconList.get(STR_BITMAP_NO_ROUTE_MARKER_IMAGE_ID + outletDescription.getPersonColorId()));
				
				if (_bitmapIconList.size() != 0 && markerOptions.getIcon() == null)
					markerOptions.icon(_bitmapDescriptorNormal);
				
		}
		
		return _gMap.addMarker(markerOptions);
	}
	
	/**
	 * Gathers the marker positions of cached outlets whose ClientAddressId appears in the route
	 * rows and animates to fit them with 60 px padding. Rows without an id or without a cached
	 * outlet are skipped, and the camera stays put if none match.
	 */
	public void navigateMapScreenOnCenterRoute(DataItem outletsRouteDataItem, OutletController.OutletsOnMapLRUCache outletMemoryCache)
	{
		if(outletsRouteDataItem == null || outletsRouteDataItem.getRowsCount() == 0 || outletMemoryCache == null)
			return;
		
		// Tracked because LatLngBounds.Builder.build throws IllegalStateException when no point
		// was included.
		boolean builderIsEmpty = true;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		DataRow currentRouteRow;
		OutletDescription description;
		
		for(int i = 0; i < outletsRouteDataItem.getRowsCount(); i++)
		{
			currentRouteRow = outletsRouteDataItem.getDataRow(i);
			
			if(CmnUtil.IsNullOrEmpty(currentRouteRow.getByName("ClientAddressId")))
				continue;
			
			// The cached description must already have its Marker set, since its position is read
			// directly.
			description = outletMemoryCache.getByClientId((String)currentRouteRow.getByName("ClientAddressId"));
			
			if(description != null)
			{
				builder.include(description.Marker.getPosition());
				builderIsEmpty = false;
			}
		}
		
		if (!builderIsEmpty)
		{
			navigateBoundsWithPadding(builder.build(), 60);
		}
	}
	
	/**
	 * Fits the camera around cached outlets, skipping only those that both lack a ClientAddressId
	 * and are not in a route, so any outlet with an id is included. Uses the same 60 px padding
	 * and the same empty-builder guard.
	 */
	public void navigateMapScreenOnCenterRoutes(OutletController.OutletsOnMapLRUCache outletMemoryCache)
	{
		if(outletMemoryCache == null )
			return;
		
		boolean builderIsEmpty = true;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		OutletDescription description;
		ArrayList<OutletDescription> outletDescList = outletMemoryCache.getAllOutletsDescription();
						
		for(int i = 0; i < outletDescList.size(); i++)
		{
			description = outletDescList.get(i);
			
			if(CmnUtil.IsNullOrEmpty(description.ClientAddressId) && !description.inRoute())
				continue;
			
			builder.include(description.Marker.getPosition());
			builderIsEmpty = false;
		}
		
		if (!builderIsEmpty)
		{
			navigateBoundsWithPadding(builder.build(), 60);
		}
	}
}
