// Stand-in for the Google Maps Android API, which no registry serves: the settings of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;
    String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }
}
