/*
 * Robolectric tests of the item details screen that the menu starts for a result. They cover a
 * required single-choice add-on, a required merch size picked from a dialog, and the age consent
 * for alcohol. open taps a menu row, keeps the started intent in mStarted and builds the details
 * screen from it. returnResult then hands the details screen's result back to the menu through
 * that intent, so it must follow open within the same test. Each test ends by checking the cart
 * line the menu shows once the result is in.
 */
package com.valtetro.android;

import static com.valtetro.android.MainActivityTest.cart;
import static com.valtetro.android.MainActivityTest.latestDialog;
import static com.valtetro.android.MainActivityTest.message;
import static com.valtetro.android.MainActivityTest.names;
import static com.valtetro.android.MainActivityTest.openMenu;
import static com.valtetro.android.MainActivityTest.press;
import static com.valtetro.android.MainActivityTest.position;
import static com.valtetro.android.MainActivityTest.waitForNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsActivityTest {

    /**
     * Set by each test before open is called, since open reads the list from it.
     */
    private MainActivity mMenu;
    /**
     * The menu's last start for a result; returnResult needs its intent so the menu matches the
     * result to its request.
     */
    private ShadowActivity.IntentForResult mStarted;

    /** Taps the named row of the shown list and builds the details screen the menu starts. */
    private ItemDetailsActivity open(String name) throws Exception {
        // Runs pending main-looper work so the list is filled before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) mMenu.findViewById(R.id.list);
        names(list);
        int position = position(list, name);
        // The row view comes from the adapter, and its position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Pops the start, which must target the details screen.
        mStarted = shadowOf(mMenu).getNextStartedActivityForResult();
        assertEquals(ItemDetailsActivity.class.getName(), mStarted.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ItemDetailsActivity.class, mStarted.intent).setup().get();
    }

    /** Hands the details screen's result back to the menu, as the system does. */
    private void returnResult(ItemDetailsActivity details) {
        // The details screen must have finished itself with RESULT_OK before its result intent is
        // passed on.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(mMenu).receiveResult(mStarted.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void requiredAddOnIsAskedForAndSingleChoiceKeepsOne() throws Exception {
        mMenu = openMenu("11");
        ItemDetailsActivity details = open("Build-a-Burger");
        details.findViewById(R.id.bt_add_to_cart).performClick();
        // Adding without a choice shows a toast and keeps the screen open.
        assertEquals("Please select Item.", ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        ViewGroup addOns = (ViewGroup) details.findViewById(R.id.list);
        // Tapping the second add-on unchecks the first, so only one stays chosen.
        addOns.getChildAt(0).performClick();
        addOns.getChildAt(1).performClick();
        assertFalse(((CheckBox) addOns.getChildAt(0).findViewById(R.id.list_check)).isChecked());
        assertTrue(((CheckBox) addOns.getChildAt(1).findViewById(R.id.list_check)).isChecked());
        // The total is the price with the chosen Veggie patty add-on, as the cart line below
        // confirms.
        assertEquals("$7.50", text(details, R.id.total_cost));
        details.findViewById(R.id.bt_add_to_cart).performClick();
        returnResult(details);
        assertEquals("[1 | Build-a-Burger | with Veggie patty | $7.50 | ]", cart(mMenu));
    }

    @Test
    public void merchSizeIsRequiredAndPickedFromTheOptionsDialog() throws Exception {
        mMenu = openMenu("11");
        // Switches the menu to merch before the Team Cap row is looked up.
        mMenu.findViewById(R.id.section_merch).performClick();
        ItemDetailsActivity details = open("Team Cap");
        details.findViewById(R.id.bt_add_to_cart).performClick();
        assertEquals("Please select Item.", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.more_options).performClick();
        ListView options = latestDialog().getListView();
        // Index 2 of the options dialog is XL, which the label and the cart line confirm.
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        assertEquals("XL", text(details, R.id.label_select_option));
        assertEquals("$27.00", text(details, R.id.total_cost));
        details.findViewById(R.id.bt_add_to_cart).performClick();
        returnResult(details);
        assertEquals("[1 | Team Cap | with XL | $27.00 | ]", cart(mMenu));
    }

    @Test
    public void alcoholNeedsAgeConsentBeforeItIsAdded() throws Exception {
        mMenu = openMenu("11");
        // The alcohol filter narrows the list to two names before the Margarita row is opened.
        mMenu.findViewById(R.id.alcohol_btn).performClick();
        waitForNames((ListView) mMenu.findViewById(R.id.list), "Harbor Lager | Margarita | ");
        ItemDetailsActivity details = open("Margarita");
        details.findViewById(R.id.bt_add_to_cart).performClick();
        AlertDialog consent = latestDialog();
        assertEquals("You must be 21 or older to order alcohol. Please have your ID ready.", message(consent));
        // Declining keeps the screen open and adds nothing, and the next add asks again rather
        // than remembering the refusal.
        press(consent, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(details.isFinishing());
        details.findViewById(R.id.bt_add_to_cart).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnResult(details);
        // No option is chosen, so the cart line has no "with" part.
        assertEquals("[1 | Margarita | $11.00 | ]", cart(mMenu));
    }
}
