// Stand-in for the Maps v1 add-on interface com.google.android.maps.Projection (no registry
// serves the add-on). A plain linear projection around the map centre: one pixel spans
// 360 / (256 * 2^zoom) degrees on both axes.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final GeoPoint center;
    private final double microDegreesPerPixel;
    private final int width;
    private final int height;

    Projection(GeoPoint center, int zoom, int width, int height) {
        this.center = center;
        this.microDegreesPerPixel = 360.0 * 1E6 / (256.0 * Math.pow(2, zoom));
        this.width = width;
        this.height = height;
    }

    public GeoPoint fromPixels(int x, int y) {
        int lat = (int) Math.round(center.getLatitudeE6() - (y - height / 2.0) * microDegreesPerPixel);
        int lon = (int) Math.round(center.getLongitudeE6() + (x - width / 2.0) * microDegreesPerPixel);
        return new GeoPoint(lat, lon);
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(width / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / microDegreesPerPixel);
        out.y = (int) Math.round(height / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / microDegreesPerPixel);
        return out;
    }

    /**
     * Pixels covered by the given number of metres at the map centre.
     */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters / 111320.0 * 1E6 / microDegreesPerPixel);
    }
}
