// Stand-in for the Maps v1 add-on class com.google.android.maps.MapController (no registry
// serves the add-on). Moves and zooms the stand-in MapView at once (no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * The largest zoom level at which the spans (microdegrees) fit inside the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            double perPixel = 360.0 * 1E6 / (256.0 * Math.pow(2, zoom));
            if (latSpanE6 <= perPixel * height && lonSpanE6 <= perPixel * width) {
                break;
            }
            zoom--;
        }
        mapView.setZoom(zoom);
    }
}
