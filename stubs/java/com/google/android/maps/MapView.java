// Stand-in for the Maps v1 add-on class com.google.android.maps.MapView (no registry serves the
// add-on). A plain FrameLayout with a centre and a zoom level: it draws its overlays on a plain
// background (no tiles), gives touches to the overlays first and pans with a drag otherwise.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final GestureDetector panDetector;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 3;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setCenter(getProjection().fromPixels(Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY)));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(zoom + 1);
                return true;
            }
        });
    }

    /**
     * The apiKey is ignored in this stub; the add-on's MapView uses it to fetch map tiles, which
     * this stub never draws.
     */
    public MapView(Context context, String apiKey) {
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(center, zoom, getWidth(), getHeight());
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoom;
    }

    /**
     * This stub only stores the flag, unlike the add-on, which shows its built-in zoom controls
     * when this is set.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    /**
     * The body is empty in this stub, so nothing appears, unlike the add-on, which displays its
     * zoom controls here.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (int i = overlays.size() - 1; i >= 0 && !handled; i--) {
            handled = overlays.get(i).onTouchEvent(event, this);
        }
        handled |= panDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(236, 232, 224));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }
}
