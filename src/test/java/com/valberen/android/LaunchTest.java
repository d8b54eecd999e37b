/*
 * Robolectric tests of the launch flow, run against the server that TestApp.setUp prepares. Each
 * test builds LauncherActivity, steers it through configuration download, location handling or
 * failure, and then checks which activity it started or whether it is finishing.
 * waitUntilFinishing and the TestApp.waitFor conditions keep the checks from running before the
 * launcher's background work has reported back.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.valtetro.android.LoginActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.TestApp;
import com.valtetro.android.VenuesActivity;
import com.valtetro.android.util.MyLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Polls through TestApp.waitFor until the activity calls finish, which the launcher does after
     * starting its next screen.
     */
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
        // setup runs create, start and resume, which starts the launcher's configuration download.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntilFinishing(launcher);
        // Robolectric records started intents instead of launching them, so the test reads the one
        // the launcher sent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VenuesActivity.class.getName(), next.getComponent().getClassName());
        // Built from the launcher's own intent, so any extras it carried reach VenuesActivity.
        VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, next).setup().get();
        String shown = TestApp.texts(venues.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Westlake University"));

        // The login screen offers the Facebook sign-in the launcher set up; the sign-in stand-in refuses it.
        venues.findViewById(R.id.account_settings).performClick();
        // The account settings click is expected to have started LoginActivity, which is then
        // built from that recorded intent.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btn_login_with_facebook).performClick();
        // The refusal arrives asynchronously, so the test waits for a dialog that is actually
        // showing.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertTrue(TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Facebook sign-in is not available."));
        // After the refusal the login screen must still be open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void locationOffAsksThroughTheSettingsResolutionAndStillListsVenuesWhenDeclined() throws Exception {
        Application app = TestApp.setUp();
        // Location is switched off before the launcher exists, so its first location check already
        // sees it off.
        TestApp.locationOff(app);
        SharedPreferencesUtil.putSharedPreferencesBoolean(app, "asked_for_location_client_app", true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // TestApp.decline must have received the location-settings intent, which shows the
        // launcher asked through that resolution.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, TestApp.decline(launcher).getAction());
        waitUntilFinishing(launcher);
        assertEquals(VenuesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedLocationPermissionStillListsVenues() throws Exception {
        Application app = TestApp.setUp();
        // Both location permissions are denied, so the launcher has to request them at runtime.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits until the launcher has actually requested the permissions, so there is a request
        // to answer.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(launcher).getLastRequestedPermission() != null;
            }
        });
        // The launcher's callback is called directly with two denials, one for each requested
        // permission.
        launcher.onRequestPermissionsResult(MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitUntilFinishing(launcher);
        assertEquals(VenuesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedConfigurationDownloadOffersRetryAndCancelCloses() throws Exception {
        TestApp.setUp();
        // Set after setUp so it replaces the configured API address and the configuration download
        // fails.
        System.setProperty("obmevex.api.url", "http://127.0.0.1:1/");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Any dialog counts; the next assertion checks that it is the download error.
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(dialog.getWindow().getDecorView()).contains("error during downloading configuration"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition is true from the start, so this only gives waitFor one pass before the
        // finishing check.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return true;
            }
        });
        // Choosing the negative button on the error dialog must close the launcher rather than
        // retry.
        assertTrue(launcher.isFinishing());
    }
}
