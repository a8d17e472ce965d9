package com.velbetra.agent.forms.outletsmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map. The map draws an info window as a picture, so its buttons cannot be
 * pressed; while a marker's info window is shown, every touch is first given to the listener
 * registered with that window (it works on raw screen coordinates) and is consumed when the
 * listener handles it.
 */
public class MapWrapperLayout extends RelativeLayout {

    private Marker marker;
    private View infoWindow;
    private View.OnTouchListener infoWindowTouchListener;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called each time the info window is rendered, so the newest view and marker are used.
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow, View.OnTouchListener listener) {
        this.marker = marker;
        this.infoWindow = infoWindow;
        this.infoWindowTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (marker != null && infoWindow != null && infoWindowTouchListener != null && marker.isInfoWindowShown()) {
            if (infoWindowTouchListener.onTouch(infoWindow, ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
