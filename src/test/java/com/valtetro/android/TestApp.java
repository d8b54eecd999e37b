package com.valtetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.rest.api.VenueApiCache;
import com.valtetro.android.util.RouteTravelTimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import replacementserver.ReplacementServer;

/** Test host: the replacement server, the device's location, permissions and bound service, and a bounded wait for HTTP answers. */
public final class TestApp {

    public static final double LAT = 37.7879, LNG = -122.4075;

    public interface Condition {
        boolean met();
    }

    private TestApp() {
    }

    /** Starts the server, points the app at it, grants permissions, gives a location and clears the app's singletons, as a new process would. */
    public static Application setUp() throws Exception {
        System.setProperty("obmevex.api.url", ReplacementServer.start());
        keystore.AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        // A device creates the app's bound travel-time service; Robolectric hands bindService its binder.
        Intent service = new Intent(app, RouteTravelTimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.buildService(RouteTravelTimeService.class, service).create().get().onBind(service));
        // Answers to the previous test's requests are handled now, while its state still stands.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - ReplacementServer.lastRequest() < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(app).clearNextStartedActivities();
        ShadowDialog.reset();
        ShadowToast.reset();
        for (String[] f : new String[][]{{"com.valtetro.android.ObmevexSession", "mSession"},
                {"com.valtetro.android.configuration.ConfigurationManager", "mManager"},
                {"com.valtetro.android.ClientBeaconManager", "mBeaconManager"},
                {"com.valtetro.android.data.CampusCardsStorage", "currentInstance"},
                {"com.valberen.android.facebook.FacebookManager", "sInstance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.squareup.picasso.Picasso", "singleton"}, {"com.valtetro.android.widget.MImageLoader", "initialized"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        Field universities = VenueApiCache.class.getDeclaredField("cachedUniversities");
        universities.setAccessible(true);
        universities.set(VenueApiCache.INSTANCE, null);
        return app;
    }

    /** setUp, then the configuration download as ObmevexSession.initObmevex starts it. */
    public static Application configured() throws Exception {
        final Application app = setUp();
        ObmevexSession.initObmevex(app, "test-token", false);
        waitFor(new Condition() {
            public boolean met() {
                return ObmevexSession.getInstance(app).getObmevexSettings() != null
                        && !ConfigurationManager.getInstance(app).isConfigurationBeingDownloaded();
            }
        });
        return app;
    }

    /** The device's location switched off by its user. */
    public static void locationOff(Application app) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Waits until the screen asks for a result (the location settings), answers that the user declined; returns what it asked. */
    public static Intent decline(Activity screen) throws InterruptedException {
        final ShadowActivity shadow = shadowOf(screen);
        waitFor(new Condition() {
            public boolean met() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(asked, Activity.RESULT_CANCELED, null);
        return asked;
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive on other threads); fails after 10 s. */
    public static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Every shown text under a view, joined with " | ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
