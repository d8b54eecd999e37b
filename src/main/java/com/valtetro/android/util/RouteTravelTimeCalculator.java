package com.valtetro.android.util;

import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

/** Binder handed out by RouteTravelTimeService: walking time between two points, answered on the main thread. */
public class RouteTravelTimeCalculator extends Binder {

    // Average walking speed, metres per second (5 km/h).
    private static final float WALKING_SPEED = 1.39f;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void requestTimeTravel(Location from, Location to, final Callback callback) {
        // Great-circle distance; at least one minute.
        int minutes = Math.max(1, Math.round(from.distanceTo(to) / WALKING_SPEED / 60f));
        final String formatted = minutes < 60 ? minutes + " min walk"
                : (minutes / 60) + " h " + (minutes % 60) + " min walk";
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTimeTravelObtained(formatted);
            }
        });
    }

    public interface Callback {
        void onTimeTravelObtained(CharSequence formattedTimeTravel);
    }
}
