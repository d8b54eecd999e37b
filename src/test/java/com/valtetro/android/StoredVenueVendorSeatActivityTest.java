/*
 * Tests StoredVenueVendorSeatActivity, the screen the venues entry point opens when a venue and a
 * seat are already stored. It covers using the stored seat, downloading the configured venue when
 * none is stored, changing the seat and changing the venue. setUp stores the server's venue 1 and
 * a seat found from text, and open() reaches the screen through ObmevexSession as the host app
 * would. next() waits for and consumes the application's next started intent, so each call must
 * match one start, in order.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoredVenueVendorSeatActivityTest {

    /**
     * The Seats.describe form of the stored seat: names Field 114/A/10, then its level, section,
     * row and seat ids.
     */
    private static final String SEAT = "Field 114/A/10 1/114/11402/1140210";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.configured();
        // Stored as the venue list and the seat wheels store them.
        AppUtil.saveVenue(mApp, Seats.venue(mApp, 1));
        AppUtil.saveSeatInfo(mApp, Seats.seat(mApp, 1, "Field 114 A 10"));
    }

    /**
     * peekNextStartedActivity only looks, so the wait leaves the record in place for
     * getNextStartedActivity to take.
     */
    private Intent next() throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Opens the venues module as the host app does; with a stored venue and seat it offers the stored seat. */
    private StoredVenueVendorSeatActivity open() throws Exception {
        ObmevexSession.getInstance(mApp).openObmevexVenuesModule(mApp);
        Intent intent = next();
        // With both a venue and a seat stored, the entry point goes to this screen rather than to
        // the venue list.
        assertEquals(StoredVenueVendorSeatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoredVenueVendorSeatActivity.class, intent).setup().get();
    }

    @Test
    public void theStoredSeatGoesToTheVendorsOfTheStoredVenue() throws Exception {
        StoredVenueVendorSeatActivity screen = open();
        String shown = TestApp.texts(screen.getWindow().getDecorView());
        // The button label carries the stored seat's names.
        assertTrue(shown, shown.contains("Use Seat:Field 114/A/10"));
        screen.findViewById(R.id.btn_use_seat).performClick();
        Intent toVendors = next();
        assertEquals(CountersActivity.class.getName(), toVendors.getComponent().getClassName());
        assertEquals("Harbor Park", ((Venue) toVendors.getParcelableExtra("stadium")).getName());
        assertEquals(SEAT, Seats.describe((SeatInfo) toVendors.getParcelableExtra("seat_info")));
        // The screen finishes once it has handed the seat on.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoredSeatWithoutAStoredVenueDownloadsTheConfiguredVenue() throws Exception {
        // Only the stored venue is removed; the seat stays, which is the case under test.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove(AppUtil.STORED_VENUE_JSON).commit();
        // The screen downloads the venue set as venueIdentifier in the settings.
        VenuesActivityTest.setSetting(mApp, "venueIdentifier", 1L);
        final StoredVenueVendorSeatActivity screen = open();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // The download is seen through the saved venue, which appears once the screen
                // stores it.
                return AppUtil.getSavedVenue(mApp) != null;
            }
        });
        assertEquals("Harbor Park", AppUtil.getSavedVenue(mApp).getName());
        assertTrue(TestApp.texts(screen.getWindow().getDecorView()).contains("Use Seat:Field 114/A/10"));
    }

    @Test
    public void changeSeatPicksASeatAndVendorThenLoadsItsItems() throws Exception {
        StoredVenueVendorSeatActivity screen = open();
        screen.findViewById(R.id.btn_change_seat).performClick();
        // next() consumes the start as the application records it; the request code and extras are
        // then read from the activity's for-result record.
        next();
        ShadowActivity.IntentForResult toLevels = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LevelActivity.class.getName(), toLevels.intent.getComponent().getClassName());
        // The level screen is told a checkout is under way and is given no vendor.
        assertTrue(toLevels.intent.getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false));
        assertNull(toLevels.intent.getParcelableExtra("counter"));

        // LevelActivity's checkout answer: the seat chosen and the vendor picked for it.
        Counter expressBar = CartSteps.vendor(mApp, "1", "12");
        SeatInfo club = Seats.seat(mApp, 1, "Club 201 A 1");
        shadowOf(screen).receiveResult(toLevels.intent, Activity.RESULT_OK,
                new Intent().putExtra("seat_info", club).putExtra("counter", expressBar));
        // With a seat and a vendor back, the screen goes straight on to the items for that vendor.
        Intent toItems = next();
        assertEquals(DummyGetItemsActivity.class.getName(), toItems.getComponent().getClassName());
        // The new club seat, not the stored one, travels on, with the stored venue alongside.
        assertEquals("Club 201/A/1 2/201/20101/2010101", Seats.describe((SeatInfo) toItems.getParcelableExtra("seat_info")));
        assertEquals("Express Bar", ((Counter) toItems.getParcelableExtra("counter")).getName());
        assertEquals("Harbor Park", ((Venue) toItems.getParcelableExtra("stadium")).getName());
    }

    @Test
    public void changeVenueAtTheVenueShowsTheVenuesInsteadOfReopeningIt() throws Exception {
        // The device is at Harbor Park, which the venue list would otherwise open by itself.
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7786);
        here.setLongitude(-122.3893);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        StoredVenueVendorSeatActivity screen = open();
        // The change-venue button is shown even though the device is at the venue.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_change_venue).getVisibility());
        screen.findViewById(R.id.btn_change_venue).performClick();
        Intent toVenues = next();
        assertEquals(VenuesActivity.class.getName(), toVenues.getComponent().getClassName());
        // The venue list is built from the handed-on intent so its reaction to the device's
        // location can be checked.
        final VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, toVenues).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return TestApp.texts(venues.getWindow().getDecorView()).contains("Westlake University");
            }
        });
        // Nothing was started: the list showed the venues instead of reopening the venue the
        // device is at.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
