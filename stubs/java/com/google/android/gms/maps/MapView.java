// Stand-in for the Google Play services Maps v2 map view (not served by any registry). A plain
// FrameLayout that draws the map's polylines, circles, markers and the open info window on a
// plain background (no tiles), and turns touches into taps, long presses, pans and double-tap
// zoom for its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

    /** Size of a marker drawn without an icon, in pixels. */
    private static final int DEFAULT_MARKER_SIZE = 40;

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        map = new GoogleMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                map.onZoomBy(1f);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.onScroll(distanceX, distanceY);
                return true;
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * The map fills the room it is offered, as the library's map surface does.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(fill(widthMeasureSpec), fill(heightMeasureSpec));
    }

    private static int fill(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec), MeasureSpec.EXACTLY) : spec;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        map.onViewDetached();
        super.onDetachedFromWindow();
    }

    private Rect markerRect(Projection projection, Marker marker) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
        int w = icon == null ? DEFAULT_MARKER_SIZE : icon.getWidth();
        int h = icon == null ? DEFAULT_MARKER_SIZE : icon.getHeight();
        // anchored at the bottom centre of the icon
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    /**
     * The topmost marker whose icon covers the point, or null.
     */
    Marker findMarkerAt(int x, int y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markerRect(projection, markers.get(i)).contains(x, y)) {
                return markers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints one flat colour under the shapes, with no map tiles, labels or imagery, unlike
        // the library, whose map types show tiled map imagery; in this stub only MAP_TYPE_NONE
        // changes the colour, to white.
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_NONE ? Color.WHITE : Color.rgb(236, 232, 224));
        Projection projection = map.getProjection();

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.getPolylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Path path = new Path();
            boolean first = true;
            for (LatLng ll : line.getPoints()) {
                Point p = projection.toScreenLocation(ll);
                if (first) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
                first = false;
            }
            canvas.drawPath(path, paint);
        }

        for (Circle circle : map.getCircles()) {
            Point c = projection.toScreenLocation(circle.getCenter());
            // metres to degrees of latitude, then to pixels
            Point edge = projection.toScreenLocation(new LatLng(circle.getCenter().latitude + circle.getRadius() / 111320.0, circle.getCenter().longitude));
            float r = Math.abs(c.y - edge.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, r, paint);
        }

        for (Marker marker : map.getMarkers()) {
            Rect r = markerRect(projection, marker);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
            if (icon != null) {
                canvas.drawBitmap(icon, r.left, r.top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(r.centerX(), r.centerY(), DEFAULT_MARKER_SIZE / 3f, paint);
            }
        }

        View window = map.getInfoWindowView();
        Marker shown = map.getInfoWindowMarker();
        if (window != null && shown != null) {
            Rect r = markerRect(projection, shown);
            window.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.save();
            canvas.translate(r.centerX() - window.getMeasuredWidth() / 2f, r.top - window.getMeasuredHeight());
            window.draw(canvas);
            canvas.restore();
        }
    }
}
