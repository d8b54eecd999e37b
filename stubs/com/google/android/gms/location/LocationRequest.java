// Stand-in for Google Play services (fused location), which no registry serves: what kind of location updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mExpirationDuration = Long.MAX_VALUE;
    int mNumUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    /** Fixes are not batched here, so they never wait. */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    /** Every enabled GPS or network provider is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
