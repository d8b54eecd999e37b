// Stand-in for the Google Maps Android API, which no registry serves: a camera move: a whole position, or a target with a zoom (a negative zoom keeps the current one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final CameraPosition mPosition;
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }
}
