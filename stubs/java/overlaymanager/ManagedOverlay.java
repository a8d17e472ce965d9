// Stand-in for the overlaymanager library (not served by any registry), written from the app's
// calls only: an overlay of marker items on the stand-in Maps v1 MapView whose touches feed a
// GestureDetector, so the listener gets taps and long presses in map-view coordinates.
package overlaymanager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends Overlay {
    private final OverlayManager manager;
    private final String name;
    private final Drawable defaultMarker;
    private final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector;

    ManagedOverlay(OverlayManager manager, String name, Drawable defaultMarker) {
        this.manager = manager;
        this.name = name;
        this.defaultMarker = defaultMarker;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the marker's bounds so that its bottom centre is on the point.
     */
    public static Drawable boundToCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = listener == null ? null : new GestureDetector(manager.getContext(), listener);
    }

    public ManagedOverlayItem createItem(GeoPoint point) {
        ManagedOverlayItem item = new ManagedOverlayItem(point, defaultMarker);
        items.add(item);
        manager.getMapView().invalidate();
        return item;
    }

    public ManagedOverlayAccuracyItem createItem(GeoPoint point, int accuracy) {
        ManagedOverlayAccuracyItem item = new ManagedOverlayAccuracyItem(point, accuracy, defaultMarker);
        items.add(item);
        manager.getMapView().invalidate();
        return item;
    }

    /**
     * A null or unknown item is ignored.
     */
    public void remove(ManagedOverlayItem item) {
        if (item != null && items.remove(item)) {
            manager.getMapView().invalidate();
        }
    }

    public List<ManagedOverlayItem> getItems() {
        return items;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        for (ManagedOverlayItem item : items) {
            Point p = mapView.getProjection().toPixels(item.getPoint(), null);
            if (item instanceof ManagedOverlayAccuracyItem) {
                float r = mapView.getProjection().metersToEquatorPixels(((ManagedOverlayAccuracyItem) item).getAccuracy());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(48, 30, 90, 200));
                canvas.drawCircle(p.x, p.y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(160, 30, 90, 200));
                canvas.drawCircle(p.x, p.y, r, paint);
            }
            Drawable marker = item.getMarker();
            if (marker != null) {
                Rect bounds = marker.copyBounds();
                canvas.save();
                canvas.translate(p.x, p.y);
                marker.draw(canvas);
                canvas.restore();
                marker.setBounds(bounds);
            }
        }
    }
}
