package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtetro.android.TestApp;
import com.valtetro.android.VenuesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchDownloadsConfigurationThenShowsVenuesNearTheDevice() throws Exception {
        final android.app.Application app = TestApp.setUp();
        final ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return launcher.get().isFinishing();
            }
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VenuesActivity.class.getName(), next.getComponent().getClassName());
        VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, next).setup().get();
        String shown = TestApp.texts(venues.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Westlake University"));
    }
}
