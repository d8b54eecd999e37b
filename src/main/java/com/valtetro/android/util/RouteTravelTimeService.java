package com.valtetro.android.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Bound service that hands its clients a RouteTravelTimeCalculator. */
public class RouteTravelTimeService extends Service {

    private final RouteTravelTimeCalculator mCalculator = new RouteTravelTimeCalculator();

    @Override
    public IBinder onBind(Intent intent) {
        return mCalculator;
    }
}
