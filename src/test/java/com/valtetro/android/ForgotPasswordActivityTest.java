/*
 * One end-to-end test of password reset, starting with a new user who asks for a reset mail. The
 * link in that mail is resolved through the manifest to the reset screen. The screen rejects a
 * too-short password and then a mismatched pair with toasts. It accepts a matching pair and
 * finishes once its confirmation dialog is okayed. Logging in with the new password, until the
 * login screen finishes, shows that the change took effect on the server.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.valtetro.android.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void resetLinkFromTheMailRefusesShortOrUnequalPasswordsThenSetsOneThatLogsIn() throws Exception {
        Application app = TestApp.configured();
        String email = AccountSteps.newUser(app);
        // The reset mail, as the web page the login screen opens has it sent.
        RestClient.getUserApi(app).forgotPassword(email, "a", ObmevexSession.getInstance(app).getObmevexSettings().getAPIToken()).execute();
        String link = null;
        for (Map<String, String> mail : ReplacementServer.mail()) {
            if (email.equals(mail.get("to"))) {
                link = mail.get("body").replaceAll(".*(valberen://\\S+).*", "$1");
            }
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving the implicit intent checks that the manifest routes the link to the reset
        // screen; the class is then set explicitly so buildActivity launches that screen with the
        // link as data.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ForgotPasswordActivity.class.getName(), target.activityInfo.name);
        view.setClassName(app, target.activityInfo.name);
        final ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, view).setup().get();

        AccountSteps.type(reset, R.id.edit_new_password, "short");
        AccountSteps.type(reset, R.id.edit_repeat_password, "short");
        reset.findViewById(R.id.btn_save).performClick();
        // "short" has 5 characters, and the message is formatted with 8 as the minimum length.
        assertEquals(String.format(reset.getString(R.string.msg_new_password), 8), ShadowToast.getTextOfLatestToast());
        AccountSteps.type(reset, R.id.edit_new_password, "new-secret");
        // The two fields differ only by a trailing s.
        AccountSteps.type(reset, R.id.edit_repeat_password, "new-secrets");
        reset.findViewById(R.id.btn_save).performClick();
        assertEquals(reset.getString(R.string.msg_password_not_matching), ShadowToast.getTextOfLatestToast());

        // Only the repeat field is retyped, because the new-password field still holds new-secret.
        AccountSteps.type(reset, R.id.edit_repeat_password, "new-secret");
        reset.findViewById(R.id.btn_save).performClick();
        AccountSteps.waitForDialog(reset.getString(R.string.password_changed));
        ((AlertDialog) AccountSteps.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return reset.isFinishing();
            }
        });

        // A separate login screen with venue_id "0"; its finishing is taken as a successful login
        // with the new password.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("venue_id", "0")).setup().get();
        AccountSteps.type(login, R.id.edit_email, email);
        AccountSteps.type(login, R.id.edit_password, "new-secret");
        login.findViewById(R.id.btn_login).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return login.isFinishing();
            }
        });
    }
}
