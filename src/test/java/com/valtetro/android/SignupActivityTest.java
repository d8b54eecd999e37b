/*
 * Walks sign-up from the login screen. The register button opens SignupActivity for a result. It
 * rejects a password below the minimum length and an e-mail the server already has, then creates a
 * fresh account, logs it in and finishes with RESULT_OK, after which the login screen closes too.
 * AccountSteps types into fields and waits for the error dialogs.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valtetro.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void signupFromLoginRefusesAShortPasswordAndATakenEmailThenLogsTheNewUserIn() throws Exception {
        Application app = TestApp.configured();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("venue_id", "0")).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        // The request code lets the login screen recognise the sign-up result later.
        assertEquals(SignupActivity.SIGNUP_REQUEST_CODE, next.requestCode);
        final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next.intent).setup().get();

        AccountSteps.type(signup, R.id.edit_name, "Sam Signup");
        AccountSteps.type(signup, R.id.edit_email, "demo@example.com");
        AccountSteps.type(signup, R.id.edit_password, "short");
        signup.findViewById(R.id.btn_signup).performClick();
        // The short-password message takes the minimum length, 8, as its format argument; "short"
        // has only 5 characters.
        AccountSteps.waitForDialog(String.format(signup.getString(R.string.short_pswd), 8));
        AccountSteps.type(signup, R.id.edit_password, "long-enough");
        signup.findViewById(R.id.btn_signup).performClick();
        // The longer password passes the length check, so the server's answer for the demo e-mail
        // refuses this attempt, and no one is logged in.
        AccountSteps.waitForDialog("That e-mail is already registered");
        assertFalse(User.isUserLoggedIn(app));

        // A nanoTime stamp gives an e-mail the server cannot have seen, so the third attempt
        // succeeds on every run.
        String email = "sam" + System.nanoTime() + "@example.com";
        AccountSteps.type(signup, R.id.edit_email, email);
        signup.findViewById(R.id.btn_signup).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return signup.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertTrue(User.isUserLoggedIn(app));
        // The logged-in user read back carries the e-mail and name just entered.
        assertEquals(email, new User(app).getEmail());
        assertEquals("Sam Signup", new User(app).getName());
        // Feeding RESULT_OK back for the sign-up request makes the login screen finish as well.
        shadowOf(login).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }
}
