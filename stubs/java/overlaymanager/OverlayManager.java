// Stand-in for the overlaymanager library (not served by any registry), written from the app's
// calls only: keeps named ManagedOverlays and puts them on the stand-in Maps v1 MapView.
package overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class OverlayManager {
    private final Context context;
    private final MapView mapView;
    private final List<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

    public OverlayManager(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    public ManagedOverlay createOverlay(String name, Drawable defaultMarker) {
        ManagedOverlay overlay = new ManagedOverlay(this, name, defaultMarker);
        overlays.add(overlay);
        return overlay;
    }

    public ManagedOverlay getOverlay(String name) {
        for (ManagedOverlay overlay : overlays) {
            if (overlay.getName().equals(name)) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * Puts every overlay of this manager on the map (once).
     */
    public void populate() {
        for (ManagedOverlay overlay : overlays) {
            if (!mapView.getOverlays().contains(overlay)) {
                mapView.getOverlays().add(overlay);
            }
        }
        mapView.invalidate();
    }

    Context getContext() {
        return context;
    }

    MapView getMapView() {
        return mapView;
    }
}
