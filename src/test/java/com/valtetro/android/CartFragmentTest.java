/*
 * Tests the cart drawer of Grill Stand at seat 114 A 2, starting with two Loaded Nachos and a
 * Lemonade. It checks amounts, tips, edit mode, promo codes and checkout. Each expected total is
 * items plus tip plus a 5 % fee plus 8.5 % tax on items and fee, for example 20.00 + 2.00 + 1.00 +
 * 1.78 = 24.78. ReplacementServer is stopped before the app is configured and again after each
 * test. Helpers in CartSteps lay out the drawer's list and read its texts, and the tests tap views
 * directly and wait for server answers.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valtetro.android.fragments.CartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacementserver.ReplacementServer;

/** The cart drawer on the menu screen (Grill Stand: 5 % service fee, 8.5 % tax on total and fee, tips preset to 10 %). */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

    private Application app;
    private CartFragment cart;
    private View view;

    @Before
    public void cartWithTwoNachosAndALemonade() throws Exception {
        // Stopped before TestApp.configured so this test does not begin against the server a
        // previous test left running.
        ReplacementServer.stop();
        app = TestApp.configured();
        cart = CartSteps.grillStandCart(app);
        view = cart.getView();
    }

    @After
    public void leaveAFreshServer() {
        ReplacementServer.stop();
    }

    private String total() {
        return CartSteps.text(view, R.id.total);
    }

    private void tap(int id) {
        view.findViewById(id).performClick();
    }

    /** Taps + or - in edit mode on the drawer line showing the name. */
    private void tapOnLine(String name, int button) {
        // The + and - buttons act on one line of the drawer's list. The row is found by the name
        // it shows.
        CartSteps.row((ListView) view.findViewById(R.id.cart_list), name).findViewById(button).performClick();
    }

    private void applyPromo(String code) throws Exception {
        CartSteps.type(view, R.id.promo_edit_text, code);
        tap(R.id.apply_promo_btn);
        // The promo request goes to the server. Reading amounts while the loading view still shows
        // would catch the old discount.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return view.findViewById(R.id.loading).getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void drawerShowsLinesFeeTaxTipsAndTotalAndATipTapsOff() throws Exception {
        assertEquals("2 | Loaded Nachos | $16.00 | 1 | Lemonade | $4.00 | ", CartSteps.lines(cart));
        // The three tip buttons show 10, 15 and 20 % of the 20.00 items: 2.00, 3.00 and 4.00.
        assertEquals("$2.00 | $3.00 | $4.00", CartSteps.text(view, R.id.actual_tip_1) + " | " + CartSteps.text(view, R.id.actual_tip_2)
                + " | " + CartSteps.text(view, R.id.actual_tip_3));
        // The fee is 5 % of 20.00, which is 1.00. Tax is 8.5 % of 21.00, which is 1.785, shown as
        // 1.78.
        assertEquals("$1.00 | $1.78", CartSteps.text(view, R.id.fee) + " | " + CartSteps.text(view, R.id.tax));
        assertTrue(view.findViewById(R.id.layout_btn_tip_10).isSelected());
        assertEquals("$24.78", total()); // 20.00 + 2.00 tip + 1.00 fee + 1.78 tax
        assertEquals("$24.78", CartSteps.text(cart.getActivity(), R.id.btn_actionbar_cart));

        // Choosing 15 % swaps the 2.00 tip for 3.00, so 24.78 becomes 25.78.
        tap(R.id.layout_btn_tip_15);
        assertEquals("$25.78", total());
        // Tapping the selected tip again turns it off and leaves no tip: 20.00 + 1.00 + 1.78 =
        // 22.78.
        tap(R.id.layout_btn_tip_15);
        assertFalse(view.findViewById(R.id.layout_btn_tip_15).isSelected());
        assertEquals("$22.78", total());
    }

    @Test
    public void editModeUpdateKeepsNewCountsAndCancelDropsThem() throws Exception {
        tap(R.id.edit_cart_layout);
        tapOnLine("Loaded Nachos", R.id.list_btn_remove);
        tapOnLine("Lemonade", R.id.list_btn_add);
        // One nachos and two lemonades come to 8.00 + 8.00 = 16.00. Only the edit total shows
        // these counts; the lines still show the old ones.
        assertEquals("$19.83", CartSteps.text(view, R.id.total_on_edit)); // 16.00 + 1.60 tip + 0.80 fee + 1.43 tax
        // Cancel drops every change made in edit mode, and the old lines and total come back.
        tap(R.id.cancel_cart_layout);
        assertEquals("2 | Loaded Nachos | $16.00 | 1 | Lemonade | $4.00 | ", CartSteps.lines(cart));
        assertEquals("$24.78", total());

        tap(R.id.edit_cart_layout);
        tapOnLine("Loaded Nachos", R.id.list_btn_remove);
        tapOnLine("Loaded Nachos", R.id.list_btn_remove);
        tapOnLine("Lemonade", R.id.list_btn_add);
        tap(R.id.update_cart_layout);
        // A line whose count drops to zero is removed from the drawer.
        assertEquals("2 | Lemonade | $8.00 | ", CartSteps.lines(cart));
        assertEquals("$9.91", total()); // 8.00 + 0.80 tip + 0.40 fee + 0.71 tax
    }

    @Test
    public void promoCodeTakesTheServersDiscountUntilClearedOrTheCountsChange() throws Exception {
        applyPromo("SAVE10");
        assertEquals("Clear", CartSteps.text(view, R.id.apply_promo_btn));
        assertEquals("-$2.00", CartSteps.text(view, R.id.discount));
        // The 2.00 discount is taken off the items before tip, fee and tax: 20.00 - 2.00 = 18.00.
        assertEquals("$22.31", total()); // 18.00 + 1.80 tip + 0.90 fee + 1.61 tax

        // While a code is applied, the same button reads "Clear" and removes it.
        tap(R.id.apply_promo_btn);
        assertEquals("Apply", CartSteps.text(view, R.id.apply_promo_btn));
        assertEquals(View.GONE, view.findViewById(R.id.discount).getVisibility());
        assertEquals("$24.78", total());

        applyPromo("SAVE10");
        tap(R.id.edit_cart_layout);
        tapOnLine("Loaded Nachos", R.id.list_btn_add);
        tap(R.id.update_cart_layout);
        // Changing the counts drops the discount, so the new items are charged in full.
        assertEquals(View.GONE, view.findViewById(R.id.discount).getVisibility());
        assertEquals("3 | Loaded Nachos | $24.00 | 1 | Lemonade | $4.00 | ", CartSteps.lines(cart));
        assertEquals("$34.70", total()); // 28.00 + 2.80 tip + 1.40 fee + 2.50 tax
    }

    @Test
    public void refusedPromoCodeShowsTheServersReasonAndRetrySendsItAgain() throws Exception {
        applyPromo("SAVE20");
        // The dialog shows the server's own reason for refusing the code, and the total keeps no
        // discount.
        assertEquals("Error | Promo code SAVE20 is not valid | Cancel | Retry | ", CartSteps.dialogText());
        assertEquals("$24.78", total());
        // Retry sends the same code again. Once the server answers, the same refusal shows again.
        CartSteps.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error | Promo code SAVE20 is not valid | Cancel | Retry | ", CartSteps.awaitDialog());
    }

    @Test
    public void checkoutAsksToConfirmTheSeatAndALoginOnlyVendorSignsInFirst() throws Exception {
        tap(R.id.btn_checkout);
        CartSteps.idle();
        // "No" to the seat question opens LevelActivity to choose a seat, marked as part of a
        // checkout.
        CartSteps.press(DialogInterface.BUTTON_NEGATIVE);
        Intent level = shadowOf(app).getNextStartedActivity();
        assertEquals(LevelActivity.class.getName(), level.getComponent().getClassName());
        assertTrue(level.getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false));

        // Vendor 16 at venue 1 is one whose cart offers Login in place of Checkout until the user
        // signs in.
        Activity suite = CartSteps.openVendor(app, "1", "16", "201 A 1");
        CartSteps.addFromMenu(suite, "Shrimp Platter");
        View suiteCart = CartSteps.cart(suite).getView();
        assertEquals(View.GONE, suiteCart.findViewById(R.id.btn_checkout).getVisibility());
        suiteCart.findViewById(R.id.btn_login).performClick();
        // Peeked rather than taken, so CartSteps.start can still build the login screen from it.
        Intent login = shadowOf(app).peekNextStartedActivity();
        assertEquals("1", login.getStringExtra("venue_id"));
        CartSteps.signIn(CartSteps.start(app), "demo@example.com", "password1");
        // The login result is given to the vendor's screen by hand. After that, checkout shows and
        // the phone number dialog opens.
        shadowOf(suite).receiveResult(login, Activity.RESULT_OK, null);
        CartSteps.idle();
        assertEquals(View.VISIBLE, suiteCart.findViewById(R.id.btn_checkout).getVisibility());
        assertTrue(CartSteps.dialogText(), CartSteps.dialogText().startsWith("Your phone number for this order"));
    }
}
