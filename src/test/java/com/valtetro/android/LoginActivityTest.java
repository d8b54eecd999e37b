/*
 * Robolectric tests that drive the login screen end to end, starting from TestApp.configured() and
 * typing into fields through AccountSteps.type. One test follows the account-settings click from
 * VenuesActivity into LoginActivity, logs in with valid credentials, and waits until the login
 * closes and the venues menu shows its account entries. The other presses login with an empty
 * email, then an empty password, then a wrong password, and expects a matching dialog each time
 * with nobody logged in.
 */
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

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emailLoginShowsAccountEntriesInTheMenu() throws Exception {
        Application app = TestApp.configured();
        final VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class, new Intent(app, VenuesActivity.class)).setup().get();
        // The logout entry is hidden before login, so the later VISIBLE check can only come from
        // the login itself.
        assertEquals(View.GONE, venues.findViewById(R.id.btn_logout).getVisibility());
        venues.findViewById(R.id.account_settings).performClick();
        // The click is only recorded on the shadow application, not launched, so the test builds
        // LoginActivity itself from the recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        AccountSteps.type(login, R.id.edit_email, "demo@example.com");
        AccountSteps.type(login, R.id.edit_password, "password1");
        login.findViewById(R.id.btn_login).performClick();
        // Login completes asynchronously, so the wait covers both the login screen closing and the
        // venues screen updating its menu.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return login.isFinishing() && venues.findViewById(R.id.btn_logout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(View.VISIBLE, venues.findViewById(R.id.recent_orders).getVisibility());
        // Read back through a fresh User built on the application, so the name must have been
        // stored, not just shown.
        assertEquals("Demo Fan", new User(app).getName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        Application app = TestApp.configured();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("venue_id", "0")).setup().get();
        // The dialogs are matched by text in this order: empty email, then email without password,
        // then a wrong password.
        login.findViewById(R.id.btn_login).performClick();
        AccountSteps.waitForDialog(login.getString(R.string.valid_email));
        AccountSteps.type(login, R.id.edit_email, "demo@example.com");
        login.findViewById(R.id.btn_login).performClick();
        AccountSteps.waitForDialog(login.getString(R.string.valid_password));
        AccountSteps.type(login, R.id.edit_password, "not-the-password");
        login.findViewById(R.id.btn_login).performClick();
        // This message is compared as a literal, unlike the two validation messages, which come
        // from string resources.
        AccountSteps.waitForDialog("Invalid e-mail or password");
        assertFalse(login.isFinishing());
        assertFalse(User.isUserLoggedIn(app));
    }
}
