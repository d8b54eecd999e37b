// Stand-in for the Google Maps Android API, which no registry serves: a fragment showing a MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private MapView mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        return mMapView;
    }

    /** Needs the fragment's view, which exists from onCreateView on. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mMapView.getMapAsync(callback);
    }
}
