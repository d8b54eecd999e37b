// Stand-in for Google Play services (fused location), which no registry serves: receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
