/*
 * Robolectric tests of AccountInfoActivity against ReplacementServer, each starting from
 * TestApp.configured and a user created through AccountSteps. open builds the screen and waits
 * until its loading dialog is gone, and enterPassword answers the password prompt that name and
 * photo changes raise. Each test taps a view, types into the dialog it opens, and then waits with
 * TestApp.waitFor until the screen, the stored User or the server shows the result. Server calls
 * made directly through RestClient set up or check the state on the server.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ImageChooserActivity;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    /** Opens the screen as the left menu does and waits for the payment profile. */
    static AccountInfoActivity open(Intent intent) throws InterruptedException {
        // setup brings the activity to resumed, which starts loading the payment profile.
        final AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // AccountSteps.dialog returns the latest dialog; while loading, that is the
                // progress dialog, and it closes when the profile has arrived.
                return !AccountSteps.dialog().isShowing();
            }
        });
        return account;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types into the prompt's text1 field and confirms it, so it must only be called while the
     * password prompt is the latest dialog.
     */
    static void enterPassword(String password) {
        AlertDialog ask = (AlertDialog) AccountSteps.dialog();
        AccountSteps.type(ask, android.R.id.text1, password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsThePaymentProfileAndEditsTheNameWithThePassword() throws Exception {
        final Application app = TestApp.configured();
        AccountSteps.newUser(app);
        // The API token saved in the session when the app was configured is passed with each
        // direct server call.
        String token = ObmevexSession.getInstance(app).getObmevexSettings().getAPIToken();
        // The card is stored on the server before the screen opens, so it comes back with the
        // profile load.
        RestClient.getUserApi(app).savePaymentMethod(new User(app).getId(), null, null, null, "4111111111111111", "12/30", token).execute();
        final AccountInfoActivity account = open(new Intent(app, AccountInfoActivity.class));
        String shown = TestApp.texts(account.findViewById(R.id.layout_payment_methods));
        // Only the last four digits of the saved number 4111111111111111 are shown, after XXXX.
        assertTrue(shown, shown.contains("XXXX1111"));
        assertEquals("Ann Account", text(account, R.id.name));

        account.findViewById(R.id.name).performClick();
        Dialog edit = AccountSteps.dialog();
        AccountSteps.type(edit, R.id.edit_value, "Ann Renamed");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving the name raises a password prompt, and the change is sent only after it is
        // answered.
        enterPassword(AccountSteps.PASSWORD);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return "Ann Renamed".equals(text(account, R.id.name));
            }
        });
        // The edit dialog closes once the renamed profile comes back.
        assertFalse(edit.isShowing());
        // A fresh User reads the stored account, which shows that the new name was saved locally
        // and not only displayed.
        assertEquals("Ann Renamed", new User(app).getName());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        final Application app = TestApp.configured();
        String email = AccountSteps.newUser(app);
        AccountInfoActivity account = open(new Intent(app, AccountInfoActivity.class));
        account.findViewById(R.id.btn_change_password).performClick();
        final Dialog change = AccountSteps.dialog();
        AccountSteps.type(change, R.id.edit_old_password, "wrong-password");
        // A five-character new password keeps Save disabled, while the ten-character one below
        // enables it.
        AccountSteps.type(change, R.id.edit_new_password, "short");
        assertFalse(change.findViewById(R.id.btn_save).isEnabled());
        AccountSteps.type(change, R.id.edit_new_password, "new-secret");
        assertTrue(change.findViewById(R.id.btn_save).isEnabled());
        change.findViewById(R.id.btn_save).performClick();
        // A wrong old password produces a "Wrong password" dialog and leaves the change dialog
        // open for another try.
        AccountSteps.waitForDialog("Wrong password");

        // Only the old password is retyped; the new one kept from the first attempt is reused.
        AccountSteps.type(change, R.id.edit_old_password, AccountSteps.PASSWORD);
        change.findViewById(R.id.btn_save).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return !change.isShowing();
            }
        });
        assertEquals(account.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        String token = ObmevexSession.getInstance(app).getObmevexSettings().getAPIToken();
        // Logging in with the new password checks that the change reached the server.
        assertTrue(RestClient.getUserApi(app).login(email, "new-secret", null, "0", token).execute().isSuccessful());
    }

    @Test
    public void photoFromTheImageChooserIsSentWithThePasswordAndShownFromTheReturnedUrl() throws Exception {
        final Application app = TestApp.configured();
        AccountSteps.newUser(app);
        final AccountInfoActivity account = open(new Intent(app, AccountInfoActivity.class));
        account.findViewById(R.id.user_image).performClick();
        // Tapping the photo starts ImageChooserActivity for a result, which the test takes from
        // the shadow instead of launching.
        ShadowActivity.IntentForResult choose = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(ImageChooserActivity.class.getName(), choose.intent.getComponent().getClassName());
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, choose.intent).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 400 by 300 JPEG, so the loaded image can be identified later by its 4:3 ratio.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these bytes when the chooser opens the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The chooser's own gallery request is answered with the picked URI, as a gallery app
        // would answer it.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // The chooser's result is handed back to the account screen under the original request.
        shadowOf(account).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Sending the photo needs the password, so the upload starts only after this.
        enterPassword(AccountSteps.PASSWORD);

        final ImageView photo = (ImageView) account.findViewById(R.id.user_image);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Picasso batches its results on a delayed message, which waits for the host's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Drawable d = photo.getDrawable();
                // 300 * 4 / 3 = 400, so a match means the uploaded photo was shown, loaded back
                // from the returned URL.
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth()
                        == ((BitmapDrawable) d).getBitmap().getHeight() * 4 / 3;
            }
        });
        String url = new User(app).getProfile_photo();
        // The stored photo URL has to point into the server's photos/ path.
        assertTrue(url, url.startsWith(ReplacementServer.url() + "photos/"));
    }

    @Test
    public void promoCodesFromTheDeepLinkAndTypedAreAddedUnknownOnesRefused() throws Exception {
        final Application app = TestApp.configured();
        AccountSteps.newUser(app);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valberen://promo?promocode=SAVE10"));
        // The manifest must route the link to AccountInfoActivity, just as the system would.
        assertEquals(AccountInfoActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass only adds the target; the link's data with the promocode parameter stays in the
        // intent.
        final AccountInfoActivity account = open(link.setClass(app, AccountInfoActivity.class));
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return "SAVE10".equals(text(account, R.id.promo_code));
            }
        });
        // After the linked code is applied, no dialog may still be showing; the texts of a failing
        // dialog become the message.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(TestApp.texts(shown.getWindow().getDecorView()), shown.isShowing());
        }

        account.findViewById(R.id.promo_code).performClick();
        final Dialog typed = AccountSteps.dialog();
        AccountSteps.type(typed, R.id.edit_value, "FIVEOFF");
        typed.findViewById(R.id.btn_save).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return "FIVEOFF".equals(text(account, R.id.promo_code)) && !typed.isShowing();
            }
        });

        account.findViewById(R.id.promo_code).performClick();
        AccountSteps.type(AccountSteps.dialog(), R.id.edit_value, "BOGUS");
        AccountSteps.dialog().findViewById(R.id.btn_save).performClick();
        // An unknown code brings up "Promo code not found", and the previously applied code stays
        // in the field.
        AccountSteps.waitForDialog("Promo code not found");
        assertEquals("FIVEOFF", text(account, R.id.promo_code));
    }
}
