// Stand-in for the Google Play services Maps v2 class of the same name (not served by any
// registry). A support Fragment whose view is the stand-in MapView; getMap() returns that view's
// map once the view exists and null before, as the library does while the map is not ready.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private MapView mapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new MapView(inflater != null ? inflater.getContext() : getActivity());
        } else if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        return mapView;
    }

    public GoogleMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }
}
