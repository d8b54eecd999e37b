/*
 * A single Robolectric test that adds a card from AccountInfoActivity. The add option starts
 * PaymentProfileActivity for a result; its number field groups digits as they are typed, the month
 * field refuses values that are not months, and save stays disabled until the number is complete.
 * Saving refuses a bad number with a dialog and stores a good one masked. The result is then
 * passed back to the account screen, which lists the card, and clicking the card reopens the
 * profile filled with the stored values.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valtetro.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentProfileActivityTest {

    @Test
    public void cardAddedFromAccountInfoIsFormattedCheckedSavedAndShownMasked() throws Exception {
        Application app = TestApp.configured();
        AccountSteps.newUser(app);
        AccountInfoActivity account = AccountInfoActivityTest.open(new Intent(app, AccountInfoActivity.class));
        // button1 opens a list dialog whose first entry starts adding a card.
        account.findViewById(android.R.id.button1).performClick();
        ListView options = ((AlertDialog) AccountSteps.dialog()).getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // The intent is kept so the payment result can be delivered to the account screen later.
        ShadowActivity.IntentForResult add = shadowOf(account).getNextStartedActivityForResult();
        final PaymentProfileActivity payment = Robolectric.buildActivity(PaymentProfileActivity.class, add.intent).setup().get();
        EditText number = (EditText) payment.findViewById(R.id.edit_card_number);
        EditText month = (EditText) payment.findViewById(R.id.edit_exp_month);
        View save = payment.findViewById(R.id.btn_save);

        number.setText("378282246310005");
        // Grouping depends on the number: 15 digits starting with 37 split 4-6-5, while 15 digits
        // starting with 4 split 4-4-4-3.
        assertEquals("3782 822463 10005", number.getText().toString());
        number.setText("411111111111111");
        assertEquals("4111 1111 1111 111", number.getText().toString());
        month.setText("1");
        month.append("3");
        // Appending "3" to "1" would make month 13, so the field keeps "1"; appending "2" then
        // gives "12".
        assertEquals("1", month.getText().toString());
        month.append("2");
        AccountSteps.type(payment, R.id.edit_exp_year, "30");
        // With a 15-digit Visa-style number save stays disabled; 16 digits enable it.
        assertFalse(save.isEnabled());
        number.setText("4111111111111112");
        assertTrue(save.isEnabled());
        save.performClick();
        // This number is complete yet refused, and it differs from the accepted one only in its
        // last digit.
        AccountSteps.waitForDialog("Invalid card number");
        AccountSteps.dialog().dismiss();

        number.setText("4111111111111111");
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        save.performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return payment.isFinishing();
            }
        });
        // Only the last four digits are stored, behind "XXXX".
        assertEquals("XXXX1111", new User(app).getCreditCard());
        // Separately built activities don't pass results to each other, so the payment's result
        // code and intent are delivered to the account screen by hand.
        shadowOf(account).receiveResult(add.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // The new card appears as the second child of the payment methods layout.
        View card = ((ViewGroup) account.findViewById(R.id.layout_payment_methods)).getChildAt(1);
        assertEquals("XXXX1111", TestApp.texts(card).replace(" | ", ""));

        card.performClick();
        PaymentProfileActivity shown = Robolectric.buildActivity(PaymentProfileActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        assertEquals("XXXX1111", ((EditText) shown.findViewById(R.id.edit_card_number)).getText().toString());
        assertEquals("12", ((EditText) shown.findViewById(R.id.edit_exp_month)).getText().toString());
        // Opening a stored card fills the number (masked) and the month 12, and shows layout_btn.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.layout_btn).getVisibility());
    }
}
