/*
 * Robolectric tests of the seat picker, which shows a level wheel in one fragment and section, row
 * and seat wheels in a second. The confirmed seat goes to the vendors screen, which is started for
 * a result. setUp builds venue 1 and saves it before each test. One test follows a seat through
 * the vendors screen and the item loader to the menu. The others return a seat and vendor to a
 * checkout caller, refresh the wheels from a seat saved while the vendors screen was open, and
 * refuse venue 2, which has no levels. open, pickLevel and confirmSeat run in that order, each
 * relying on the screen state the previous one reached.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

    private Application mApp;
    /**
     * Venue 1, which setUp saves and each test passes under "stadium" when it opens the level
     * screen.
     */
    private Venue mHarbor;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.configured();
        mHarbor = Seats.venue(mApp, 1);
        AppUtil.saveVenue(mApp, mHarbor); // as VenueFragment does before it opens the level screen
    }

    /**
     * Returns only once the levels fragment is visible, so the level wheel can be found.
     */
    private LevelActivity open(Intent intent) throws Exception {
        final LevelActivity level = Robolectric.buildActivity(LevelActivity.class, intent).setup().get();
        waitForFragment(level, LevelActivity.TAG_LEVELS_FRAGMENT);
        return level;
    }

    private static void waitForFragment(final LevelActivity level, final String tag) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // A fragment found by its tag but not yet visible does not end the wait.
                Fragment f = level.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isVisible();
            }
        });
    }

    private static WheelView wheel(Activity activity, int id) {
        return (WheelView) activity.findViewById(id);
    }

    /**
     * Turns the level wheel to the name, confirms it, and waits until the seats fragment is
     * visible.
     */
    private static void pickLevel(LevelActivity level, String name) throws Exception {
        Seats.turn(wheel(level, R.id.wheel), name);
        level.findViewById(R.id.btn_confirm_level).performClick();
        waitForFragment(level, "seatsFragment");
    }

    private static String shownSeat(Activity activity) {
        // Formats the three seat wheels as section/row/seat, for example 114/A/10.
        return Seats.shown(wheel(activity, R.id.sections)) + "/" + Seats.shown(wheel(activity, R.id.rows)) + "/"
                + Seats.shown(wheel(activity, R.id.seats));
    }

    /**
     * Pops the next plain start first, then returns the next start made for a result, which
     * carries the request code.
     */
    private static ShadowActivity.IntentForResult confirmSeat(LevelActivity level) {
        level.findViewById(R.id.btn_confirm_seat).performClick();
        shadowOf(level).getNextStartedActivity();
        return shadowOf(level).getNextStartedActivityForResult();
    }

    @Test
    public void seatChosenOnTheWheelsReachesTheVendorsListAndTheMenu() throws Exception {
        LevelActivity level = open(new Intent(mApp, LevelActivity.class).putExtra("stadium", mHarbor));
        pickLevel(level, "Field");
        // The server lists Field's sections 114, 102, 108 and 114's seats out of order; the wheels sort them.
        assertEquals("102 | 108 | 114 | ", TestApp.texts(wheel(level, R.id.sections)));
        Seats.turn(wheel(level, R.id.sections), "114");
        Seats.turn(wheel(level, R.id.rows), "A");
        Seats.turn(wheel(level, R.id.seats), "10");
        assertEquals("114/A/10", shownSeat(level));

        // The seat goes to the vendors screen with the regular request code.
        ShadowActivity.IntentForResult toVendors = confirmSeat(level);
        assertEquals(CountersActivity.class.getName(), toVendors.intent.getComponent().getClassName());
        assertEquals(LevelActivity.REGULAR_REQUEST_CODE, toVendors.requestCode);
        // The same description is expected in the intent and in the saved seat, so confirming both
        // passes the seat on and saves it.
        String seat = "Field 114/A/10 1/114/11402/1140210";
        assertEquals(seat, Seats.describe((SeatInfo) toVendors.intent.getParcelableExtra("seat_info")));
        assertEquals(seat, Seats.describe(AppUtil.getSavedSeatInfo(mApp)));

        final CountersActivity counters = Robolectric.buildActivity(CountersActivity.class, toVendors.intent).setup().get();
        final ListView list = (ListView) counters.findViewById(R.id.counter_list);
        // Rows are read only after the counters list has its adapter.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        String shown = Seats.rows(list);
        assertTrue(shown, shown.contains("Grill Stand | In-seat delivery | Wait time: 15 min")
                && shown.contains("Sweets Cart") && !shown.contains("Express Bar")); // Express Bar serves the Club level only
        // Tapping a vendor starts the item loader, and the seat is passed on unchanged.
        Seats.tap(list, "Grill Stand");
        Intent toItems = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DummyGetItemsActivity.class.getName(), toItems.getComponent().getClassName());
        assertEquals(seat, Seats.describe((SeatInfo) toItems.getParcelableExtra("seat_info")));

        // The loader starts the menu by itself, and the wait ends when that start is recorded.
        Robolectric.buildActivity(DummyGetItemsActivity.class, toItems).setup();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        Intent toMenu = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMenu.getComponent().getClassName());
        assertEquals(seat, Seats.describe((SeatInfo) toMenu.getParcelableExtra("seat_info")));
        assertEquals("Grill Stand", ((Counter) toMenu.getParcelableExtra("counter")).getName());
        // The menu receives Grill Stand's 13 items from the loader.
        ArrayList<Item> items = toMenu.getParcelableArrayListExtra("item");
        assertEquals(13, items.size());
    }

    @Test
    public void inCheckoutTheSeatAndTheChosenVendorGoBackToTheCaller() throws Exception {
        // Express Bar, counter 12 of venue 1, passed in as the vendor chosen before checkout.
        Counter expressBar = CartSteps.vendor(mApp, "1", "12");
        // As CartFragment starts it when the seat is changed at checkout.
        LevelActivity level = open(new Intent(mApp, LevelActivity.class).putExtra("stadium", mHarbor)
                .putExtra("counter", expressBar).putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true));
        // On the Club level the wheels show 201/A/1 without being turned.
        pickLevel(level, "Club");
        assertEquals("201/A/1", shownSeat(level));
        ShadowActivity.IntentForResult toVendors = confirmSeat(level);
        // Checkout mode uses its own request code and passes the vendor with id 12 on to the
        // vendors screen.
        assertEquals(LevelActivity.CHECKOUT_REQUEST_CODE, toVendors.requestCode);
        assertEquals(12, ((Counter) toVendors.intent.getParcelableExtra("counter")).getId());

        CountersActivity counters = Robolectric.buildActivity(CountersActivity.class, toVendors.intent).setup().get();
        final ListView list = (ListView) counters.findViewById(R.id.counter_list);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        counters.findViewById(R.id.btn_second_layout).performClick(); // Pickup
        assertTrue(Seats.rows(list), Seats.rows(list).startsWith("Your items are available here | Express Bar | Pickup"));
        Seats.tap(list, "Express Bar");
        // Tapping Express Bar ends the vendors screen with RESULT_OK and a result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(counters).getResultCode());

        // The vendors result is handed back by hand; the level screen then finishes, returning the
        // seat and the vendor as its own result.
        shadowOf(level).receiveResult(toVendors.intent, Activity.RESULT_OK, shadowOf(counters).getResultIntent());
        assertTrue(level.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(level).getResultCode());
        Intent result = shadowOf(level).getResultIntent();
        assertEquals("Club 201/A/1 2/201/20101/2010101", Seats.describe((SeatInfo) result.getParcelableExtra("seat_info")));
        assertEquals("Express Bar", ((Counter) result.getParcelableExtra("counter")).getName());
    }

    @Test
    public void backFromTheVendorsTheWheelsShowTheSeatSavedMeanwhile() throws Exception {
        LevelActivity level = open(new Intent(mApp, LevelActivity.class).putExtra("stadium", mHarbor));
        pickLevel(level, "Field");
        ShadowActivity.IntentForResult toVendors = confirmSeat(level);

        // Another screen (the cart's seat change) saves another seat of the same level.
        AppUtil.saveSeatInfo(mApp, Seats.seat(mApp, 1, "Field 114 A 10"));
        // A cancelled return carries no data, so the wheels can only change to match the seat
        // saved meanwhile.
        shadowOf(level).receiveResult(toVendors.intent, Activity.RESULT_CANCELED, null);
        assertEquals("114/A/10", shownSeat(level));
        assertEquals("Field 114/A/10 1/114/11402/1140210",
                Seats.describe((SeatInfo) confirmSeat(level).intent.getParcelableExtra("seat_info")));

        // A seat on another level: its sections are loaded; the level list keeps both levels.
        AppUtil.saveSeatInfo(mApp, Seats.seat(mApp, 1, "Club 202 A 3"));
        // This time the level differs, so its sections must load before the seat can be shown; the
        // wait ends when 201, a Club section, appears.
        shadowOf(level).receiveResult(toVendors.intent, Activity.RESULT_CANCELED, null);
        final WheelView sections = wheel(level, R.id.sections);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return TestApp.texts(sections).contains("201");
            }
        });
        assertEquals("202/A/3", shownSeat(level));
        assertEquals("Club 202/A/3 2/202/20201/2020103",
                Seats.describe((SeatInfo) confirmSeat(level).intent.getParcelableExtra("seat_info")));
        // Popping the seats fragment returns to the level wheel, which still lists both levels
        // rather than only the saved seat's level.
        level.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Field | Club | ", TestApp.texts(wheel(level, R.id.wheel)));
    }

    @Test
    public void aVenueWithoutLevelsIsRefusedWithAMessage() throws Exception {
        // Venue 2 has no levels, so the screen shows a message instead of the level wheel.
        final LevelActivity level = Robolectric.buildActivity(LevelActivity.class,
                new Intent(mApp, LevelActivity.class).putExtra("stadium", Seats.venue(mApp, 2))).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There are no levels for this venue!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Okaying the message makes the screen finish.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return level.isFinishing();
            }
        });
    }
}
