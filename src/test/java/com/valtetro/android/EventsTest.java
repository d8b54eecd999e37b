/*
 * Robolectric tests of the events list, checking what each row shows and where a tap on an event
 * leads. An event can lead to the vendors screen or the level screen, or to a toast after which
 * the list finishes. With one venue and payment at the counter enabled, the screen goes straight
 * to the event's detail screen. Each test sets the mApp field first, because assertOpens reads it
 * from inside its wait condition. Expected dates come from day(), counted from the current clock,
 * so the assertions hold whatever day the suite runs.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private Application mApp;

    @Test
    public void eventsNearTheDeviceAndWhereATapLeads() throws Exception {
        mApp = TestApp.configured();
        // The opened screen is kept so the last step can check that it finishes after the
        // closed-ordering toast.
        EventsActivity a = VenuesActivityTest.open(EventsActivity.class, new Intent(mApp, EventsActivity.class), R.id.event_list);
        ListView list = (ListView) a.findViewById(R.id.event_list);
        // The expected string joins the row's texts with " | ", including a trailing separator.
        assertEquals("Harbor Hawks vs River Owls | Harbor Park | 07:05 AM, " + day(1) + " | 1.2 miles | ",
                TestApp.texts(VenuesActivityTest.row(list, "Harbor Hawks vs River Owls")));
        assertTrue(TestApp.texts(VenuesActivityTest.row(list, "Summit Season Opener")).contains("12:30 PM, " + day(30)));

        // Two rows lead to different screens, this one to the vendors list and the next to the
        // level picker; each start carries the event's Venue under "stadium".
        assertOpens(list, "River Owls Basketball", CountersActivity.class, "Riverside Arena");
        // The direct jump to the vendors screen leaves no seat saved.
        assertNull(AppUtil.getSavedSeatInfo(mApp));
        assertOpens(list, "Harbor Hawks vs Bay Foxes", LevelActivity.class, "Harbor Park");

        // This event yields only a toast, and the list screen then finishes itself.
        VenuesActivityTest.row(list, "Summit Season Opener").performClick();
        // The toast is polled for because it depends on the answer to the request the tap sends,
        // which the third test waits on at the server.
        waitForToast();
        assertEquals("Mobile ordering is closed right now.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theOnlyEventOpensItsDetailWhenPaymentAtTheCounterIsOn() throws Exception {
        mApp = TestApp.configured();
        // Venue 2, payment at the counter and the Bluetooth LE feature declared on the shadow
        // package manager together set up the single-event case.
        VenuesActivityTest.setSetting(mApp, "venueIdentifier", 2L);
        VenuesActivityTest.setSetting(mApp, "beaconPaymentAtCounterEnabled", true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        VenuesActivityTest.open(EventsActivity.class, new Intent(mApp, EventsActivity.class), R.id.event_list);
        // No row is tapped; the detail start is read straight after the events screen is opened.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EventVenueDetailActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records started activities, so the detail screen is built from the
        // recorded intent and polled until its root view is visible.
        final EventVenueDetailActivity d = Robolectric.buildActivity(EventVenueDetailActivity.class, next).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return d.findViewById(R.id.root).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("River Owls Basketball | Riverside Arena | 07:30 AM, " + day(3) + " | Pay at the counter | Pick up from a vendor | ",
                TestApp.texts(d.findViewById(R.id.root)));
        // Tapping the seat area starts the vendors screen for the event's venue.
        d.findViewById(R.id.seat_layout).performClick();
        next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Riverside Arena", ((Venue) next.getParcelableExtra("stadium")).getName());

        // Two stationary taps at (20, 20), the first from 0 to 50 ms and the second from 150 to
        // 200 ms, then a second of idle time so delayed main-looper work runs.
        touch(d, 0, 20, 20, 50, 20, 20);
        touch(d, 150, 20, 20, 200, 20, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An upward fling from y 400 to y 100 must leave the screen open; only the downward fling
        // from y 100 to y 400 below finishes it.
        swipe(d, 400, -300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(d.isFinishing());
        swipe(d, 100, 300);
        assertTrue(d.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
        assertEquals(1, shadowOf(d).getResultCode());
    }

    @Test
    public void leavingWhileAnEventLoadsLeavesItsAnswerUnused() throws Exception {
        mApp = TestApp.configured();
        EventsActivity a = VenuesActivityTest.open(EventsActivity.class, new Intent(mApp, EventsActivity.class), R.id.event_list);
        // Taken before the tap so the wait below only accepts a request sent by this tap or later.
        final long asked = System.currentTimeMillis();
        VenuesActivityTest.row((ListView) a.findViewById(R.id.event_list), "Summit Season Opener").performClick();
        // The user leaves before the answer is handled; the main looper is not run in between.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnStop(a);
        host.callActivityOnDestroy(a);
        // Waits until the server has seen that request and 500 ms more have passed, giving the
        // answer time to reach the destroyed screen.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ReplacementServer.lastRequest() >= asked && System.currentTimeMillis() > ReplacementServer.lastRequest() + 500;
            }
        });
        // The same row showed a toast in the first test; here the answer arrives after destroy and
        // must not show one.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls until the tap has started something, then pops that start with getNextStartedActivity
     * so the next call sees only its own. It checks the target class, plus the venue name and
     * event carried under "stadium".
     */
    private void assertOpens(ListView list, String event, Class<?> screen, String venue) throws Exception {
        VenuesActivityTest.row(list, event).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(venue, ((Venue) next.getParcelableExtra("stadium")).getName());
        assertEquals(event, ((Venue) next.getParcelableExtra("stadium")).getEvent());
    }

    private static void waitForToast() throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    /** The date n days from now as the events list shows it. */
    private static String day(int n) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the month and year over, so a day count that crosses a month end
        // still gives the right date.
        c.add(Calendar.DATE, n);
        // Locale.ENGLISH fixes the month abbreviation whatever the default locale is.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /** A finger down at (x1, y1) at the given time, lifted at (x2, y2) later. */
    private static void touch(Activity a, long down, float x1, float y1, long up, float x2, float y2) {
        // All three events share the down time t + down, and the move sits halfway in time and
        // position; touch(a, 150, 20, 20, 200, 20, 20) gives down at t+150, a move at t+175 at
        // (20, 20) and up at t+200.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t + down, t + down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t + down, t + (down + up) / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t + down, t + up, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A quick vertical fling from y by dy. */
    private static void swipe(Activity a, float y, float dy) {
        // x stays at 200 and the gesture lasts 60 ms; swipe(a, 400, -300) goes down at y 400,
        // moves through y 250 at 30 ms and lifts at y 100.
        touch(a, 0, 200, y, 60, 200, y + dy);
    }
}
