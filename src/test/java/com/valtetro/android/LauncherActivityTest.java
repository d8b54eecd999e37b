/*
 * Robolectric tests that the launcher finishes and hands over to the events screen. With location
 * available, the Harbor event row shows a distance of 1.2 miles. With location off and the
 * settings prompt declined, a toast reports it and the events screen is still started.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void eventLauncherShowsTheEventsNearTheDevice() throws Exception {
        Application app = TestApp.configured();
        // The controller is final so the wait condition can read the activity from it.
        final ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return launcher.get().isFinishing();
            }
        });
        // getNextStartedActivity removes the start, and the events screen is then opened from that
        // intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), next.getComponent().getClassName());
        EventsActivity events = VenuesActivityTest.open(EventsActivity.class, next, R.id.event_list);
        String harbor = TestApp.texts(VenuesActivityTest.row((ListView) events.findViewById(R.id.event_list), "Harbor Hawks vs River Owls"));
        // The row text is passed as the failure message, so a missing distance shows what the row
        // held.
        assertTrue(harbor, harbor.contains("1.2 miles"));
    }

    /** With location off and the settings screen declined, the events still load, without a distance. */
    @Test
    public void locationOffStillLoadsTheEvents() throws Exception {
        Application app = TestApp.configured();
        TestApp.locationOff(app);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Declining happens after setup, while the launcher is still running, so it must not stop
        // the hand-over.
        TestApp.decline(launcher);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return launcher.isFinishing();
            }
        });
        // The toast comes before the hand-over, and no distance check follows.
        assertEquals("Location services are disabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(EventsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
