// Stand-in for the overlaymanager library (not served by any registry): a marker drawn with a
// circle of its accuracy (metres) around it.
package overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayAccuracyItem extends ManagedOverlayItem {
    private final int accuracy;

    ManagedOverlayAccuracyItem(GeoPoint point, int accuracy, Drawable marker) {
        super(point, marker);
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
