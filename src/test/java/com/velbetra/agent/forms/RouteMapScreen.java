package com.velbetra.agent.forms;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

/** What the route map tests do on the screen: wait for the main thread, find the map, tap it. */
final class RouteMapScreen {

    private RouteMapScreen() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MapView findMapView(View view) {
        if (view instanceof MapView)
            return (MapView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMapView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A single tap just above the point (on a marker's icon), confirmed after the double-tap time. */
    static void tap(View view, Point p) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        SystemClock.sleep(400);
        idle();
    }
}
