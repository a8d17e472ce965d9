// Stand-in for the Maps v1 add-on class com.google.android.maps.MapActivity (no registry serves
// the add-on). A plain Activity; the map views it hosts are the stand-in MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
