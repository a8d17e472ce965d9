// Stand-in for the Google Play services Maps v2 class of the same name (not served by any
// registry). Written from the app's calls only. Markers, circles and polylines are plain objects
// kept in lists and drawn by the stand-in MapView; the camera is a target and a zoom level with a
// linear projection (see Projection). Camera changes are reported to the listener through the main
// looper, after the move, as the library does.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final int TILE_SIZE = 256;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int nextMarkerId = 0;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationListener myLocationListener;

    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    int getViewWidth() {
        return view.getWidth();
    }

    int getViewHeight() {
        return view.getHeight();
    }

    // ---- map settings ----

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.resolver.resolve(this));
    }

    /**
     * No animation: the camera jumps to the new position, then the change is reported.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void setCamera(CameraPosition position) {
        camera = position;
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextMarkerId++), this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        view.invalidate();
    }

    List<Marker> getMarkers() {
        return markers;
    }

    List<Circle> getCircles() {
        return circles;
    }

    List<Polyline> getPolylines() {
        return polylines;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- Marker.Host ----

    /**
     * Asks the adapter for the window view each time, as the library does, and shows it over the
     * marker. Only one info window is shown at a time.
     */
    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        // With no adapter, or when both adapter methods return null, the window view stays null in
        // this stub, whereas the library then draws its default window with the marker's title and
        // snippet.
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = window;
        view.invalidate();
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker.equals(infoWindowMarker)) {
            infoWindowMarker = null;
            infoWindowView = null;
            view.invalidate();
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker.equals(infoWindowMarker);
    }

    @Override
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
        view.invalidate();
    }

    // ---- my location ----

    /**
     * Turns the my-location layer on: the freshest last-known fix of the device's GPS and network
     * providers becomes the map's location, and later fixes update it and are reported to the
     * OnMyLocationChangeListener.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        // Without location permission this stub swallows the SecurityException and leaves the
        // layer marked enabled with no location, unlike the library, whose
        // setMyLocationEnabled(true) throws SecurityException.
        try {
            if (enabled) {
                myLocation = newest(lastKnown(lm, LocationManager.GPS_PROVIDER), lastKnown(lm, LocationManager.NETWORK_PROVIDER));
                myLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        myLocation = location;
                        view.invalidate();
                        if (onMyLocationChangeListener != null) {
                            onMyLocationChangeListener.onMyLocationChange(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (lm.getAllProviders().contains(provider)) {
                        lm.requestLocationUpdates(provider, 0, 0, myLocationListener, Looper.getMainLooper());
                    }
                }
            } else {
                if (myLocationListener != null) {
                    lm.removeUpdates(myLocationListener);
                }
                myLocationListener = null;
                myLocation = null;
            }
        } catch (SecurityException e) {
            // no location permission: the layer stays empty
        }
    }

    void onViewDetached() {
        if (myLocationListener != null) {
            LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                lm.removeUpdates(myLocationListener);
            }
        }
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Location newest(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.getTime() >= b.getTime() ? a : b;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Null while the layer is off or no fix is known.
     */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    // ---- listeners ----

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- gestures from the view ----

    /**
     * A tap on a marker goes to the marker listener; unless it consumes the tap, the marker's info
     * window opens and the camera centres on it. A tap elsewhere closes the info window and goes to
     * the map click listener.
     */
    void onTap(int x, int y) {
        Marker hit = view.findMarkerAt(x, y);
        if (hit != null) {
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit);
            if (!consumed) {
                showInfoWindow(hit);
                setCamera(new CameraPosition(hit.getPosition(), camera.zoom));
            }
            return;
        }
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    void onLongPress(int x, int y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    void onScroll(float dx, float dy) {
        if (!uiSettings.scrollGesturesEnabled) {
            return;
        }
        android.graphics.Point centre = new android.graphics.Point(
                Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy));
        setCamera(new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom));
    }

    void onZoomBy(float amount) {
        if (!uiSettings.zoomGesturesEnabled) {
            return;
        }
        setCamera(new CameraPosition(camera.target, clampZoom(camera.zoom + amount)));
    }
}
