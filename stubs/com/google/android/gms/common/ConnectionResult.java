// Stand-in for Google Play services (fused location), which no registry serves: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
