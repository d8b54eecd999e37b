// Stand-in for the Google Maps Android API, which no registry serves: the map's controls; this map draws none, so there is nothing to set.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
