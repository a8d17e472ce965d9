// Stand-in for the overlaymanager library (not served by any registry): one marker of a
// ManagedOverlay at a point.
package overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayItem {
    private final GeoPoint point;
    private Drawable marker;

    ManagedOverlayItem(GeoPoint point, Drawable marker) {
        this.point = point;
        this.marker = marker;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
