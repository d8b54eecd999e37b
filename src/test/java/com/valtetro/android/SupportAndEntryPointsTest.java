/*
 * Covers the support screen's outgoing intents, the location and beacon screens, and every
 * ObmevexSession entry point's route through ConfigurationDownloadActivity. It also covers the
 * misconfigured-settings dialog and the left menu with logout. Most checks read what was started
 * from the application's shadow through next(), which polls until a start is recorded and consumes
 * it, so starts are taken in the order they happened. The entry point test clears the session
 * settings before each call to force the download path. For its failure case it stops the
 * replacement server and restarts it in a finally block, so later tests still have a server.
 */
package com.valtetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.configuration.ObmevexSettings;
import com.valtetro.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SupportAndEntryPointsTest {

    /** Entry point, the module_type it hands to ConfigurationDownloadActivity, the screen it opens. */
    private static final String[][] MODULES = {
            {"openObmevexEventsModule", "events_module", EventsActivity.class.getName()},
            {"openObmevexVenuesModule", "venues_module", VenuesActivity.class.getName()},
            {"openObmevexRecentOrdersModule", "recent_orders_module", RecentOrdersActivity.class.getName()},
            {"openAccountInfoModule", "account_info_module", AccountInfoActivity.class.getName()},
            {"openSigninModule", "login_module", LoginActivity.class.getName()},
            {"openSignupModule", "signup_module", SignupActivity.class.getName()},
            {"openPaymentSettingsModule", "payment_profile_module", PaymentProfileActivity.class.getName()}};

    /**
     * The anonymous condition cannot assign a local, so a one-element array carries the intent
     * out; each poll takes the next record, and the wait ends on the first non-null one.
     */
    private static Intent next(final Application app) throws InterruptedException {
        final Intent[] next = new Intent[1];
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Clicks a view and returns the intent that the click started.
     */
    private static Intent click(Application app, Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        return next(app);
    }

    @Test
    public void supportScreenDialsMailsAndOpensLinks() throws Exception {
        Application app = TestApp.configured();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, new Intent(app, SupportActivity.class)).setup().get();
        // The call button opens the dialer rather than placing a call, so ACTION_DIAL with a tel:
        // URI is expected.
        Intent dial = click(app, support, R.id.btn_call_now);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15555550100", dial.getDataString());
        Intent chooser = click(app, support, R.id.btn_email_us);
        // The e-mail button starts a chooser that wraps the actual send intent as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // links and urls are paired by index; each button opens its own configured URL with
        // ACTION_VIEW.
        int[] links = {R.id.btn_fb, R.id.btn_twitter, R.id.btn_google_plus, R.id.btn_legal_privacy};
        int[] urls = {R.string.fb_url, R.string.twitter_url, R.string.google_plus, R.string.legal_policy_url};
        for (int i = 0; i < links.length; i++) {
            Intent view = click(app, support, links[i]);
            assertEquals(Intent.ACTION_VIEW + " " + app.getString(urls[i]), view.getAction() + " " + view.getDataString());
        }
    }

    @Test
    public void locationScreenClosesWithOkOnceGpsIsTurnedOn() throws Exception {
        Application app = TestApp.setUp();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before the screen is built, so the screen stays open.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationServicesActivity screen = Robolectric.buildActivity(LocationServicesActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.main_layout).performClick();
        // A tap anywhere on the layout opens the system location settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Turning GPS on and idling the main looper lets the screen notice the change, finish and
        // set RESULT_OK.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void beaconScreenAdvertisesTheUsersBeaconOnceBluetoothIsOn() throws Exception {
        // A logged-in demo user supplies the user id that the beacon carries.
        Application app = RecentOrdersActivityTest.login("demo@example.com", "password1");
        // The package manager reports Bluetooth LE support for this test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth off: the screen opens, nothing is advertised.
        BeaconInfoActivity screen = Robolectric.buildActivity(BeaconInfoActivity.class, new Intent(app, BeaconInfoActivity.class)).setup().get();
        // With the adapter off, opening the screen leaves the device not transmitting, and OK
        // closes the screen.
        assertFalse(ClientBeaconManager.getBeaconManager(app).isDeviceTransmitting());
        screen.findViewById(R.id.ok_btn).performClick();
        assertTrue(screen.isFinishing());

        // After the adapter is enabled, a second screen is built; setting it up is enough to start
        // advertising.
        BluetoothAdapter.getDefaultAdapter().enable();
        Robolectric.buildActivity(BeaconInfoActivity.class, new Intent(app, BeaconInfoActivity.class)).setup();
        assertTrue(ClientBeaconManager.getBeaconManager(app).isDeviceTransmitting());
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // The advertised payload is read from the manufacturer-specific data stored under key
        // 0x4c.
        byte[] data = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x4c);
        // iBeacon: 02 15, the app's UUID, major = user id / 10000, minor = user id % 10000 (demo user 1), tx power -59.
        assertEquals("[2, 21, 5, 37, 9, 22, 92, 60, 70, -72, -68, 110, 122, -79, 11, -85, 116, -77, 0, 0, 0, 1, -59]", Arrays.toString(data));
    }

    @Test
    public void entryPointsDownloadTheConfigurationFirstThenOpenTheirScreen() throws Exception {
        final Application app = TestApp.setUp();
        // initObmevex starts the configuration download in the background.
        ObmevexSession.initObmevex(app, "test-token", false);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (String[] module : MODULES) {
            // Not loaded yet: for the first module the download initObmevex started is still running.
            ObmevexSession.getInstance(app).setObmevexSettings(null);
            // Each entry point is called by name through reflection, with the host activity as its
            // Context.
            ObmevexSession.class.getMethod(module[0], Context.class).invoke(ObmevexSession.getInstance(app), host);
            // With no settings, the entry point first starts ConfigurationDownloadActivity,
            // passing the module type that names the screen to open afterwards.
            Intent download = next(app);
            assertEquals(ConfigurationDownloadActivity.class.getName(), download.getComponent().getClassName());
            assertEquals(module[1], download.getStringExtra(ObmevexSession.MODULE_TYPE));
            // Once the download screen is set up, the module's own screen is the next start and
            // the download screen finishes.
            ActivityController<ConfigurationDownloadActivity> screen = Robolectric.buildActivity(ConfigurationDownloadActivity.class, download).setup();
            assertEquals(module[2], next(app).getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
            // The controller is taken through pause, stop and destroy so the screen is gone before
            // the next module's round.
            screen.pause().stop().destroy();
        }
        // The user leaves while the download runs and comes back after it finished: the screen still opens its module.
        ObmevexSession.getInstance(app).setObmevexSettings(null);
        ObmevexSession.getInstance(app).openObmevexVenuesModule(host);
        // The download screen is paused and stopped right after setup, as when the user leaves it.
        ActivityController<ConfigurationDownloadActivity> away = Robolectric.buildActivity(ConfigurationDownloadActivity.class, next(app)).setup().pause().stop();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Waits until the settings are back and ConfigurationManager reports no download
                // in progress, so the screen comes back only after the download has ended.
                return ObmevexSession.getInstance(app).getObmevexSettings() != null
                        && !ConfigurationManager.getInstance(app).isConfigurationBeingDownloaded();
            }
        });
        // Resuming the screen then still starts the venues screen.
        away.start().resume();
        assertEquals(VenuesActivity.class.getName(), next(app).getComponent().getClassName());
        away.pause().stop().destroy();
        // The download fails (server gone): the screen says so and its button closes it.
        ReplacementServer.stop();
        try {
            ObmevexSession.getInstance(app).setObmevexSettings(null);
            ObmevexSession.getInstance(app).openObmevexRecentOrdersModule(host);
            final ConfigurationDownloadActivity screen = Robolectric.buildActivity(ConfigurationDownloadActivity.class, next(app)).setup().get();
            TestApp.waitFor(new TestApp.Condition() {
                public boolean met() {
                    // The error dialog appears once the failed download is reported, so the wait
                    // checks both that a dialog exists and that it is showing.
                    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("There was error during retrieving configuration data. Please try again later.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button is clicked and idling runs its handler; the screen then finishes
            // without starting any module.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            ReplacementServer.start();
        }
    }

    @Test
    public void anEntryPointWithBadSettingsShowsTheMisconfiguredDialog() throws Exception {
        Application app = TestApp.configured();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Settings parsed from JSON with venueIdentifier -1 and an empty source object bring up
        // the misconfigured dialog.
        ObmevexSession.getInstance(app).setObmevexSettings(new ObjectMapper().readValue(
                "{\"venueIdentifier\":-1,\"sourceJSONParameter\":\"{}\"}", ObmevexSettings.class));
        ObmevexSession.getInstance(app).openObmevexVenuesModule(host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Misconfigured settings on server. Please try again later.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The entry point shows the dialog itself and starts neither the download screen nor the
        // venue list.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leftMenuReachesEveryScreenAndLogsOut() throws Exception {
        Application app = RecentOrdersActivityTest.login("demo@example.com", "password1");
        // The orders screen hosts the left menu; the demo user has no orders, so the "no orders"
        // view marks the load as done.
        final RecentOrdersActivity orders = Robolectric.buildActivity(RecentOrdersActivity.class, new Intent(app, RecentOrdersActivity.class)).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return orders.findViewById(R.id.no_orders).getVisibility() == View.VISIBLE;
            }
        });
        // Each menu button starts its screen; click() consumes each start, so every assertion sees
        // only its own.
        assertEquals(EventsActivity.class.getName(), click(app, orders, R.id.events_btn).getComponent().getClassName());
        assertEquals(VenuesActivity.class.getName(), click(app, orders, R.id.venues_btn).getComponent().getClassName());
        assertEquals(SupportActivity.class.getName(), click(app, orders, R.id.support).getComponent().getClassName());
        Intent account = click(app, orders, R.id.account_settings);
        assertEquals(AccountInfoActivity.class.getName(), account.getComponent().getClassName());

        ActivityController<AccountInfoActivity> info = Robolectric.buildActivity(AccountInfoActivity.class, account).setup();
        // Waits until the latest dialog, shown while the account screen is set up, is no longer
        // showing.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(RecentOrdersActivity.class.getName(), click(app, info.get(), R.id.recent_orders).getComponent().getClassName());
        // Logout completes once the main looper is idled; afterwards no user is logged in and the
        // account screen finishes.
        info.get().findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(User.isUserLoggedIn(app));
        assertTrue(info.get().isFinishing());
        // The orders screen, still alive, hides its recent-orders and logout entries once no user
        // is logged in.
        assertEquals(View.GONE, orders.findViewById(R.id.recent_orders).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.btn_logout).getVisibility());
        // Account settings now leads to the login screen, with venue_id "0".
        Intent login = click(app, orders, R.id.account_settings);
        assertEquals(LoginActivity.class.getName() + " 0", login.getComponent().getClassName() + " " + login.getStringExtra("venue_id"));
    }
}
