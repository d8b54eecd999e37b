package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.valtetro.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void facebookSaysItFailedThenEmailLoginShowsAccountEntriesInTheMenuUntilLogout() throws Exception {
        Application app = TestApp.setUp();
        final ActivityController<com.valberen.android.LauncherActivity> launcher =
                Robolectric.buildActivity(com.valberen.android.LauncherActivity.class).setup();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return launcher.get().isFinishing();
            }
        });
        final VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, venues.findViewById(R.id.btn_logout).getVisibility());
        venues.findViewById(R.id.account_settings).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();

        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login_with_facebook).getVisibility());
        login.findViewById(R.id.btn_login_with_facebook).performClick();
        AccountSteps.waitForDialog("Facebook sign-in is not available.");
        AccountSteps.dialog().dismiss();
        assertFalse(login.isFinishing());

        AccountSteps.type(login, R.id.edit_email, "demo@example.com");
        AccountSteps.type(login, R.id.edit_password, "password1");
        login.findViewById(R.id.btn_login).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return login.isFinishing() && venues.findViewById(R.id.btn_logout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(View.VISIBLE, venues.findViewById(R.id.recent_orders).getVisibility());
        assertEquals("Demo Fan", new User(app).getName());

        venues.findViewById(R.id.btn_logout).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return venues.findViewById(R.id.btn_logout).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, venues.findViewById(R.id.recent_orders).getVisibility());
        assertFalse(User.isUserLoggedIn(app));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        Application app = TestApp.configured();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("venue_id", "0")).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        AccountSteps.waitForDialog(login.getString(R.string.valid_email));
        AccountSteps.type(login, R.id.edit_email, "demo@example.com");
        login.findViewById(R.id.btn_login).performClick();
        AccountSteps.waitForDialog(login.getString(R.string.valid_password));
        AccountSteps.type(login, R.id.edit_password, "not-the-password");
        login.findViewById(R.id.btn_login).performClick();
        AccountSteps.waitForDialog("Invalid e-mail or password");
        assertFalse(login.isFinishing());
        assertFalse(User.isUserLoggedIn(app));
    }
}
