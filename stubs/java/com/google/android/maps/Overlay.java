// Stand-in for the Maps v1 add-on class com.google.android.maps.Overlay (no registry serves the
// add-on): something drawn over the stand-in MapView that may take its touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Touches on the map, in map-view coordinates; true consumes the event.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
