// Stand-in for the Google Play services Maps v2 class of the same name (not served by any
// registry). Written from the app's calls only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                return new CameraPosition(latLng, map.getCameraPosition().zoom);
            }
        });
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit inside the view less the
     * padding on each side. Like the library, this needs the map view to have a size; it throws
     * IllegalStateException when the view is not laid out yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Resolver() {
            @Override
            public CameraPosition resolve(GoogleMap map) {
                int width = map.getViewWidth() - 2 * padding;
                int height = map.getViewHeight() - 2 * padding;
                if (map.getViewWidth() <= 0 || map.getViewHeight() <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                width = Math.max(width, 1);
                height = Math.max(height, 1);
                double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
                double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
                double zoomX = Math.log(width * 360.0 / (GoogleMap.TILE_SIZE * lngSpan)) / Math.log(2);
                double zoomY = Math.log(height * 360.0 / (GoogleMap.TILE_SIZE * latSpan)) / Math.log(2);
                return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)));
            }
        });
    }
}
