/*
 * Tests the vendor list opened for a venue: which vendors appear under the Delivery and Pickup
 * tabs, what tapping an open or a closed vendor does, and the shortcuts taken when a venue has one
 * vendor or none. Each test builds CountersActivity with a venue and an optional seat from Seats.
 * It then waits for the list to fill or the screen to finish, and checks the next started activity
 * and the latest toast.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CountersActivityTest {

    /**
     * Fresh from TestApp.configured() before each test.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.configured();
    }

    /** Opens the vendors as LevelActivity (with a seat) or the venue list (venues without seats) does. */
    private CountersActivity open(long venueId, SeatInfo seat) throws Exception {
        // setup() takes the activity through create, start and resume, so loading has begun by the
        // time it returns.
        return Robolectric.buildActivity(CountersActivity.class, new Intent(mApp, CountersActivity.class)
                .putExtra("stadium", Seats.venue(mApp, venueId)).putExtra("seat_info", seat)).setup().get();
    }

    @Test
    public void theSeatsActiveVendorsShowInDeliveryAndPickupTabsAndAClosedOneIsRefused() throws Exception {
        SeatInfo seat = Seats.seat(mApp, 1, "Club 201 A 1");
        CountersActivity counters = open(1, seat);
        final ListView list = (ListView) counters.findViewById(R.id.counter_list);
        // The adapter is set only once the vendors have loaded, so the test polls for it before
        // reading tabs or rows.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        String tabs = TestApp.texts(counters.findViewById(R.id.actionbar_tabs_layout));
        assertEquals("Delivery | Pickup | ", tabs);
        String delivery = Seats.rows(list);
        // Express Bar is left out of Delivery; it shows only under Pickup.
        assertTrue(delivery, delivery.contains("Grill Stand | In-seat delivery") && delivery.contains("Sweets Cart")
                && !delivery.contains("Express Bar"));

        counters.findViewById(R.id.btn_second_layout).performClick();
        // Old Kiosk (pickup too) is not ACTIVE.
        assertEquals("Express Bar | Pickup | Wait time: 5 min | \n", Seats.rows(list));

        counters.findViewById(R.id.btn_first_layout).performClick();
        Seats.tap(list, "Sweets Cart");
        // A closed vendor gets a toast and starts no screen.
        assertEquals("Sweets Cart is closed right now.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        Seats.tap(list, "Grill Stand");
        Intent toItems = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DummyGetItemsActivity.class.getName(), toItems.getComponent().getClassName());
        assertEquals("Grill Stand", ((Counter) toItems.getParcelableExtra("counter")).getName());
        // The seat passed in reaches the items screen equal to the one given.
        assertEquals(seat, toItems.getParcelableExtra("seat_info"));
        // The vendor list stays open behind the items screen.
        assertFalse(counters.isFinishing());
    }

    @Test
    public void aSingleVendorOpensAtOnceAndNoVendorsCloseTheScreen() throws Exception {
        // Venue 2 has one vendor: the screen opens it with selected set to true and finishes
        // without any tap.
        final CountersActivity single = open(2, null);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return single.isFinishing();
            }
        });
        Intent toItems = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DummyGetItemsActivity.class.getName(), toItems.getComponent().getClassName());
        assertEquals("Arena Pizza", ((Counter) toItems.getParcelableExtra("counter")).getName());
        assertTrue(toItems.getBooleanExtra("selected", false));

        // Venue 4 has no vendors: a toast, then the screen finishes and starts nothing.
        final CountersActivity none = open(4, null);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return none.isFinishing();
            }
        });
        assertEquals("Vendors are currently closed!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
