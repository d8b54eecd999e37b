/*
 * Drives the campus card form, EditCampusCardActivity, under Robolectric after signing up a fresh
 * user, and reads the result back through CampusCardsStorage. The first test adds a card, checks
 * that its stored bytes do not hold the plain number, then reopens the card and saves a changed
 * e-mail. The second test checks what the form refuses. A card is looked up by the user's id and
 * "XXXX" followed by the card number's last four digits.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import com.valtetro.android.data.CampusCardsStorage;
import com.valtetro.android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CampusCardsTest {

    @Test
    public void addedCardIsStoredEncryptedAndOpensAgainForEditing() throws Exception {
        Application app = TestApp.configured();
        AccountSteps.newUser(app);
        EditCampusCardActivity add = CampusSteps.addCard(app, "6000111122223333");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result extra is the card's id, not its number: 6000111122223333 gives "XXXX3333".
        assertEquals("XXXX3333", shadowOf(add).getResultIntent().getStringExtra(EditCampusCardActivity.EXTRA_CAMPUS_CARD));
        byte[] stored = CampusCardsStorage.readCampusCardDataForId(app, new User(app).getId(), "XXXX3333").getEncodedCardData();
        // ISO-8859-1 maps each byte to one char, so if the digits were stored as plain text they
        // would appear here as a substring.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("6000111122223333"));

        // Editing (as the account screen opens a stored card): the fields come back, the number is locked.
        final EditCampusCardActivity edit = CampusSteps.editCard(app, "XXXX3333");
        // The helper ends each field with " | ", so a trailing separator is expected. The last
        // field is the number, which comes back in full.
        assertEquals("Westlake University | 4711 | student@westlake.edu | 6000111122223333 | ", texts(edit));
        assertFalse(edit.findViewById(R.id.campus_card_number).isEnabled());
        AccountSteps.type(edit, R.id.campus_card_email, "sam@westlake.edu");
        edit.findViewById(R.id.campus_card_save).performClick();
        // Saving does not finish at once. Reopening before the screen finishes could read the old
        // e-mail.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return edit.isFinishing();
            }
        });
        assertEquals("Westlake University | 4711 | sam@westlake.edu | 6000111122223333 | ", texts(CampusSteps.editCard(app, "XXXX3333")));
    }

    @Test
    public void cardIsRefusedForShortNumberOtherSchoolOrUnconfirmedDeviceCredential() throws Exception {
        Application app = TestApp.configured();
        AccountSteps.newUser(app);
        EditCampusCardActivity edit = CampusSteps.editCard(app, null);
        // A four-digit number is refused before the school is looked at. The empty e-mail does not
        // stop this check.
        CampusSteps.fillCard(edit, "Westlake University", "4711", "", "6000");
        assertEquals("The campus card number is too short.", ShadowToast.getTextOfLatestToast());
        // The schools have already loaded, since editCard waits for that. A school name the form
        // does not accept is refused even with a valid number.
        CampusSteps.fillCard(edit, "Eastlake College", "4711", "", "6000111122223333");
        assertEquals("Please select a school.", ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the form, so the same screen is used again below.
        assertFalse(edit.isFinishing());

        // With a device credential set, saving waits for its confirmation; a refused confirmation saves nothing.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        CampusSteps.fillCard(edit, "Westlake University", "4711", "", "6000111122223333");
        // With the device marked secure, Save starts the credential confirmation for a result
        // instead of storing the card.
        ShadowActivity.IntentForResult confirm = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        shadowOf(edit).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AccountSteps.waitForDialog("Your campus card could not be unlocked.").length() > 0);
        // A null read shows that the cancelled confirmation stored nothing under the card's id.
        assertNull(CampusCardsStorage.readCampusCardDataForId(app, new User(app).getId(), "XXXX3333"));
    }

    private static String texts(Activity edit) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.campus_card_school, R.id.campus_card_id_number, R.id.campus_card_email, R.id.campus_card_number}) {
            sb.append(((TextView) edit.findViewById(id)).getText()).append(" | ");
        }
        return sb.toString();
    }
}
