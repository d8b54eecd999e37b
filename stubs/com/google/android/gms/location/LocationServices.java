// Stand-in for Google Play services (fused location), which no registry serves: hands location requests on to
// the device's LocationManager (its enabled GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public static final Object API = new Object();
    public static final FusedLocationProvider FusedLocationApi = new FusedLocationProvider();
    public static final SettingsProvider SettingsApi = new SettingsProvider();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProvider {

        /** The newest last known fix of the GPS and network providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            return best;
        }

        /**
         * Listens on every enabled provider and hands on the last known fix first. Updates stop after the
         * request's number of updates, when it expires, or once the client is disconnected.
         */
        public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                final LocationListener listener) {
            final LocationManager manager = locationManager(client);
            final Handler handler = new Handler(Looper.getMainLooper());
            final android.location.LocationListener forward = new android.location.LocationListener() {
                private int mCount;

                @Override
                public void onLocationChanged(Location location) {
                    // After disconnect() the provider registration stays until the next fix
                    // arrives, and that fix is then dropped, whereas the real API stops updates
                    // when the client disconnects.
                    if (!client.isConnected() || mCount >= request.mNumUpdates) {
                        manager.removeUpdates(this);
                        return;
                    }
                    mCount++;
                    if (mCount >= request.mNumUpdates) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // A provider that is disabled here is never listened to, even if it is enabled later,
            // because onProviderEnabled does nothing.
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
                }
            }
            // This cached fix counts toward the request's number of updates, so with
            // setNumUpdates(1) it is the only fix handed on, however old it is.
            final Location last = getLastLocation(client);
            if (last != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forward.onLocationChanged(last);
                    }
                });
            }
            if (request.mExpirationDuration != Long.MAX_VALUE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.removeUpdates(forward);
                    }
                }, request.mExpirationDuration);
            }
        }
    }

    public static class SettingsProvider {

        /** SUCCESS while a GPS or network provider is enabled, RESOLUTION_REQUIRED otherwise. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            // The request's contents are ignored, unlike the real check; only whether either
            // provider is enabled decides the code.
            LocationManager manager = locationManager(client);
            int code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    code = LocationSettingsStatusCodes.SUCCESS;
                }
            }
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
        }
    }
}
