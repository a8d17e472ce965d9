// Stand-in for the Google Play services Maps v2 class of the same name (not served by any
// registry). A plain linear (equirectangular) projection around the camera target:
// one pixel spans 360 / (256 * 2^zoom) degrees on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.degreesPerPixel = 360.0 / (GoogleMap.TILE_SIZE * Math.pow(2, zoom));
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round(width / 2.0 + (location.longitude - target.longitude) / degreesPerPixel);
        int y = (int) Math.round(height / 2.0 - (location.latitude - target.latitude) / degreesPerPixel);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = target.longitude + (point.x - width / 2.0) * degreesPerPixel;
        double lat = target.latitude - (point.y - height / 2.0) * degreesPerPixel;
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
