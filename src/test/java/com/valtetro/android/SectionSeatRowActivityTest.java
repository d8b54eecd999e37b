/*
 * Checks that SectionSeatRowActivity hands the seat shown on its section, row and seat wheels on
 * to CountersActivity. It also checks this after the screen comes back from the vendors with a
 * seat on another level saved in between. The level comes from the server's level list for venue
 * 1. Seats.describe formats the handed-on SeatInfo as names, then ids, so one string compares the
 * whole seat.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valtetro.android.data.Level;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class SectionSeatRowActivityTest {

    /**
     * Polls until the section wheel's text contains the given section name, which marks the wheel
     * as loaded.
     */
    private static void waitForSection(final WheelView sections, final String name) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return TestApp.texts(sections).contains(name);
            }
        });
    }

    @Test
    public void theSeatHandedOnIsTheOneTheWheelsShowAlsoAfterALevelChange() throws Exception {
        Application app = TestApp.configured();
        // Index 1 of the venue's level list is the club level that sections 201 and 203 sit on.
        Level club = RestClient.getVenueApi(app).getLevels("1", Seats.token(app)).execute().body().getLevels().get(1);
        SectionSeatRowActivity screen = Robolectric.buildActivity(SectionSeatRowActivity.class,
                new Intent(app, SectionSeatRowActivity.class).putExtra("stadium", Seats.venue(app, 1)).putExtra("level", club))
                .setup().get();
        WheelView sections = (WheelView) screen.findViewById(R.id.sections);
        waitForSection(sections, "201");

        // Section 203's rows come from the server as 10, 9; the row wheel sorts them to 9, 10.
        Seats.turn(sections, "203");
        // After turning to section 203, the row and seat wheels show only that section's rows and
        // the first row's seats.
        assertEquals("9 | 10 | ", TestApp.texts(screen.findViewById(R.id.rows)));
        assertEquals("1 | 3 | ", TestApp.texts(screen.findViewById(R.id.seats)));
        screen.findViewById(R.id.btn_confirm_seat).performClick();
        shadowOf(screen).getNextStartedActivity();
        // The vendors screen is started for a result, so that record is taken and its intent kept
        // to feed back later.
        ShadowActivity.IntentForResult toVendors = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CountersActivity.class.getName(), toVendors.intent.getComponent().getClassName());
        // The first row and seat on the wheels, 9 and 1, are handed on: names Club 203/9/1, then
        // ids level 2, section 203, row 20302, seat 2030201.
        assertEquals("Club 203/9/1 2/203/20302/2030201", Seats.describe((SeatInfo) toVendors.intent.getParcelableExtra("seat_info")));

        // Back from the vendors with a seat saved meanwhile on another level: that level's wheels and seat.
        AppUtil.saveSeatInfo(app, Seats.seat(app, 1, "Field 114 A 10"));
        // Even a cancelled result makes the screen reload from the saved seat, which is on the
        // Field level, so the wheels switch to that level's sections.
        shadowOf(screen).receiveResult(toVendors.intent, Activity.RESULT_CANCELED, null);
        waitForSection(sections, "102");
        screen.findViewById(R.id.btn_confirm_seat).performClick();
        // The seat handed on is now the saved one, not the one picked before.
        assertEquals("Field 114/A/10 1/114/11402/1140210",
                Seats.describe((SeatInfo) shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra("seat_info")));
    }
}
