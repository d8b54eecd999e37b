package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.TestApp;
import com.valtetro.android.VenuesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static void waitUntilFinishing(final Activity activity) throws InterruptedException {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void launchDownloadsConfigurationThenShowsVenuesNearTheDevice() throws Exception {
        Application app = TestApp.setUp();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntilFinishing(launcher);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VenuesActivity.class.getName(), next.getComponent().getClassName());
        VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, next).setup().get();
        String shown = TestApp.texts(venues.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Westlake University"));
    }

    @Test
    public void locationOffAsksThroughTheSettingsResolutionAndStillListsVenuesWhenDeclined() throws Exception {
        Application app = TestApp.setUp();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SharedPreferencesUtil.putSharedPreferencesBoolean(app, "asked_for_location_client_app", true);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(launcher);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        waitUntilFinishing(launcher);
        assertEquals(VenuesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedConfigurationDownloadOffersRetryAndCancelCloses() throws Exception {
        TestApp.setUp();
        System.setProperty("obmevex.api.url", "http://127.0.0.1:1/");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(dialog.getWindow().getDecorView()).contains("error during downloading configuration"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return true;
            }
        });
        assertTrue(launcher.isFinishing());
    }
}
