/*
 * Robolectric tests of the venues screen. Each test starts from TestApp.configured (replacement
 * server, fixed location, configuration downloaded), may move the device, then opens
 * VenuesActivity and waits until its list has an adapter or another screen has been started.
 * Assertions read rows through the adapter's getView and TestApp.texts, so they check the text a
 * row shows rather than the data behind it. The static helpers are package-visible for other tests
 * in this package.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VenuesActivityTest {

    /**
     * Set by each test; assertOpens reads the application's started activities through it.
     */
    private Application mApp;

    @Test
    public void tabsAndPlacesFilterTheList() throws Exception {
        mApp = TestApp.configured();
        // Called after configured, so it replaces the location that setUp stored with a newer fix.
        moveDevice(mApp, 37.7826, -122.3893);
        VenuesActivity a = open(new Intent(mApp, VenuesActivity.class));
        ListView list = (ListView) a.findViewById(R.id.venue_list);
        Spinner places = (Spinner) a.findViewById(R.id.action_bar_spinner);

        // Before btn_venues_layout is clicked, the list holds only the campus; after the click it
        // holds the four venues.
        assertEquals("Westlake University", names(list));
        a.findViewById(R.id.btn_venues_layout).performClick();
        assertEquals("Harbor Park, Bayview Hall, Summit Field, Riverside Arena", names(list));
        String harbor = TestApp.texts(row(list, "Harbor Park"));
        assertTrue(harbor, harbor.contains("Nearby") && !harbor.contains("Closed"));
        assertTrue(TestApp.texts(row(list, "Riverside Arena")).contains("6.6 mi"));
        assertTrue(TestApp.texts(row(list, "Summit Field")).contains("Closed"));

        assertEquals("Berkeley, CA", places.getAdapter().getItem(2));
        // Position 2 is Berkeley, CA, so position 3 is the place after it; picking it leaves one
        // venue and no campus, hence the disabled campuses button and the toast.
        select(places, 3);
        assertEquals("Riverside Arena", names(list));
        assertFalse(a.findViewById(R.id.btn_campuses).isEnabled());
        assertEquals("No campuses found.", ShadowToast.getTextOfLatestToast());
        select(places, 0);
        assertEquals("Harbor Park", names(list));
        select(places, 2);
        assertEquals("Westlake University", names(list));
        assertFalse(a.findViewById(R.id.btn_venues).isEnabled());
    }

    @Test
    public void aTappedVenueOpensTheScreenItsKindNeeds() throws Exception {
        mApp = TestApp.configured();
        VenuesActivity a = open(new Intent(mApp, VenuesActivity.class));
        ListView list = (ListView) a.findViewById(R.id.venue_list);

        assertOpens(list, "Westlake University", RestaurantsActivity.class);
        a.findViewById(R.id.btn_venues_layout).performClick();
        assertOpens(list, "Harbor Park", LevelActivity.class);
        assertOpens(list, "Riverside Arena", CountersActivity.class);
        // Neither venue starts a screen; each only shows a toast naming it.
        for (String refused : new String[]{"Summit Field", "Bayview Hall"}) {
            row(list, refused).performClick();
            assertNull(shadowOf(mApp).getNextStartedActivity());
            assertEquals(refused + " is closed right now.", ShadowToast.getTextOfLatestToast());
        }

        // With this setting on and BLE reported, Harbor Park opens the detail screen instead of
        // LevelActivity as it did above; the returned intent then builds that screen.
        setSetting(mApp, "beaconPaymentAtCounterEnabled", true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        EventVenueDetailActivity d = Robolectric.buildActivity(EventVenueDetailActivity.class,
                assertOpens(list, "Harbor Park", EventVenueDetailActivity.class)).setup().get();
        assertFalse(a.isFinishing());
        String shown = TestApp.texts(d.findViewById(R.id.root));
        assertTrue(shown, shown.contains("Harbor Park | ") && shown.contains("Order to your seat"));
        d.findViewById(R.id.seat_layout).performClick();
        assertEquals(LevelActivity.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aVenueAtHandOpensAtOnceUnlessTheUserIsChangingVenue() throws Exception {
        mApp = TestApp.configured();
        moveDevice(mApp, 37.8044, -122.2712);
        open(new Intent(mApp, VenuesActivity.class));
        // The device sits by Riverside Arena, so the screen starts CountersActivity on its own
        // without a tap.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Riverside Arena", ((Venue) next.getParcelableExtra("stadium")).getName());

        // With this extra the same location starts nothing, and the list is shown instead.
        Intent change = new Intent(mApp, VenuesActivity.class).putExtra("block_using_first_venue_on_the_list", true);
        VenuesActivity a = open(change);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(names((ListView) a.findViewById(R.id.venue_list)).contains("Westlake University"));
    }

    private VenuesActivity open(Intent intent) throws Exception {
        return open(VenuesActivity.class, intent, R.id.venue_list);
    }

    /** Starts the screen and waits until its list shows or it has opened another screen. */
    static <T extends android.app.Activity> T open(Class<T> screen, Intent intent, final int listId) throws Exception {
        final T a = Robolectric.buildActivity(screen, intent).setup().get();
        // Either outcome ends the wait, because a screen that opens another at once may never fill
        // its list.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                ListView list = (ListView) a.findViewById(listId);
                return list != null && list.getAdapter() != null
                        || shadowOf(a.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return a;
    }

    private Intent assertOpens(ListView list, String venue, Class<?> screen) {
        row(list, venue).performClick();
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // after the click.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(venue, ((Venue) next.getParcelableExtra("stadium")).getName());
        return next;
    }

    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        // The condition is always true, so waitFor idles the main looper exactly once and returns,
        // running whatever the selection posted.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return true;
            }
        });
    }

    static void moveDevice(Context context, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped one second ahead of now so it is newer than the fix setUp gave at its own
        // current time.
        location.setTime(System.currentTimeMillis() + 1000);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Sets one of the settings the configuration download gave. */
    static void setSetting(Context context, String name, Object value) throws Exception {
        // Null until the configuration download has finished, so call this only after
        // TestApp.configured.
        Object settings = ObmevexSession.getInstance(context).getObmevexSettings();
        // getDeclaredField looks only in the settings' own class, so the name must be a field
        // declared there.
        Field field = settings.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(settings, value);
    }

    /** The list's row that shows the text, as its adapter builds it. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows off screen are found
            // too.
            View row = list.getAdapter().getView(i, null, list);
            // A substring match; the first row containing the text wins.
            if (TestApp.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The first text of every row, joined with ", ". */
    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String texts = TestApp.texts(list.getAdapter().getView(i, null, list));
            // Each shown text is followed by " | ", so "Harbor Park | Nearby | " yields "Harbor
            // Park"; a row with no shown text has no separator and substring throws.
            sb.append(sb.length() > 0 ? ", " : "").append(texts.substring(0, texts.indexOf(" | ")));
        }
        return sb.toString();
    }
}
