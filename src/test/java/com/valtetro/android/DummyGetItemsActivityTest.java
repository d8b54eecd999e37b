/*
 * Tests the step between tapping a vendor and showing its items. The activity loads the vendor's
 * items and starts MainActivity or FastOrderActivity with them under the "item" extra. It refuses
 * a closed vendor with the server's message and falls back to stored items when offline. load()
 * starts it with the extras CountersActivity sends, and next() waits for the activity it starts
 * and takes it off the queue.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DummyGetItemsActivityTest {

    /**
     * Fresh from TestApp.configured() before each test.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.configured();
    }

    private Counter vendor(long venueId, long vendorId) throws Exception {
        // CartSteps takes venue and vendor ids as strings.
        return CartSteps.vendor(mApp, String.valueOf(venueId), String.valueOf(vendorId));
    }

    /** Opens the items screen as CountersActivity does for a tapped vendor and returns the screen it starts. */
    private Intent load(Venue venue, Counter counter, SeatInfo seat) throws Exception {
        // selected=false, the value a vendor tapped from the list carries, unlike the
        // single-vendor shortcut.
        Robolectric.buildActivity(DummyGetItemsActivity.class, new Intent(mApp, DummyGetItemsActivity.class)
                .putExtra("counter", counter).putExtra("stadium", venue).putExtra("seat_info", seat)
                .putExtra("selected", false)).setup();
        return next();
    }

    private Intent next() throws Exception {
        // Items load after setup returns, so the test polls with peek, leaving the intent queued,
        // and then takes it.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static String names(Intent intent) {
        // Each name gets a trailing ", ", so two items read "A, B, ".
        ArrayList<Item> items = intent.getParcelableArrayListExtra("item");
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            sb.append(item.getName()).append(", ");
        }
        return sb.toString();
    }

    @Test
    public void withoutASeatTheVendorsItemsOpenTheMenu() throws Exception {
        Intent menu = load(Seats.venue(mApp, 2), vendor(2, 21), null);
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Pepperoni Slice, Iced Tea, ", names(menu));
        assertEquals("Arena Pizza", ((Counter) menu.getParcelableExtra("counter")).getName());
        // No seat was given, and none is passed on to the menu.
        assertNull(menu.getParcelableExtra("seat_info"));
    }

    @Test
    public void aQuickOrderBarWithAlcoholicDrinksOpensFastOrder() throws Exception {
        SeatInfo seat = Seats.seat(mApp, 1, "Club 201 A 1");
        // Vendor 12 at venue 1, opened with a seat.
        Intent fast = load(Seats.venue(mApp, 1), vendor(1, 12), seat);
        assertEquals(FastOrderActivity.class.getName(), fast.getComponent().getClassName());
        assertEquals("Harbor Lager, Pale Ale, Sparkling Water, ", names(fast));
        // describe gives the seat's section/row/seat, then its ids.
        assertEquals("Club 201/A/1 2/201/20101/2010101", Seats.describe((SeatInfo) fast.getParcelableExtra("seat_info")));
    }

    @Test
    public void aClosedVendorsItemsAreRefusedWithTheServersMessage() throws Exception {
        // Built directly rather than through load(), since this vendor starts no screen to wait
        // for.
        final DummyGetItemsActivity screen = Robolectric.buildActivity(DummyGetItemsActivity.class,
                new Intent(mApp, DummyGetItemsActivity.class).putExtra("counter", vendor(1, 13))
                        .putExtra("stadium", Seats.venue(mApp, 1)).putExtra("seat_info", Seats.seat(mApp, 1, "Field 102 A 1")))
                .setup().get();
        // Polls until the refusal dialog is the latest one shown.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sweets Cart is closed", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The neutral button dismisses it and the screen finishes without starting anything.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return screen.isFinishing();
            }
        });
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void offlineTheMenuOpensFromTheStoredItems() throws Exception {
        Venue harbor = Seats.venue(mApp, 1);
        SeatInfo seat = Seats.seat(mApp, 1, "Field 114 A 10");
        Counter grill = vendor(1, 11);
        AppUtil.saveVenue(mApp, harbor); // as the venue list and the seat wheels store them
        AppUtil.saveSeatInfo(mApp, seat);
        // This online load runs before the server stops; the offline steps below expect its 13
        // items back.
        assertEquals(MainActivity.class.getName(), load(harbor, grill, seat).getComponent().getClassName());

        ReplacementServer.stop(); // no network from here on; the next test's setUp starts a fresh server
        // Started with only the venue; with the stored seat it goes straight to the menu and
        // finishes itself.
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class,
                new Intent(mApp, LevelActivity.class).putExtra("stadium", harbor)).setup().get();
        Intent menu = next();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(level.isFinishing());
        // 13, the count loaded while online.
        assertEquals(13, menu.getParcelableArrayListExtra("item").size());
        assertEquals("Grill Stand", ((Counter) menu.getParcelableExtra("counter")).getName());
        assertEquals("Harbor Park", ((Venue) menu.getParcelableExtra("stadium")).getName());
        assertEquals("Field 114/A/10 1/114/11402/1140210", Seats.describe((SeatInfo) menu.getParcelableExtra("seat_info")));

        // Loading the same vendor again offline gives the same names in the same order as the
        // LevelActivity path.
        assertEquals(names(menu), names(load(harbor, grill, seat)));
    }
}
