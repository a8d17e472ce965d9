// Stand-in for the Google Play services Maps v2 class of the same name (not served by any
// registry). Holds either a bitmap or a drawable resource id that the map view decodes when it
// draws the marker.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * The bitmap, decoded from the resource on first use; null when neither can be had.
     */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0 && resources != null) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        }
        return bitmap;
    }
}
