/*
 * Drives checkout end to end under Robolectric. Each test logs in or stays a guest, builds a cart
 * through CartSteps and presses checkout. It then hands the payment or seat screen's result intent
 * back to the cart's activity with receiveResult, as the system would on return. The stored order
 * is read back through CartSteps.orders and compared with the confirmation screen, the mail
 * ReplacementServer captured, or the error dialog shown. Setup stops the server before
 * TestApp.configured() runs, and teardown stops it again.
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.valtetro.android.data.Order;
import com.valtetro.android.data.User;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import replacementserver.ReplacementServer;

/** Checkout from the cart drawer: new card, saved card, guest, the Braintree venue, the card and e-mail checks. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Reassigned before each test from TestApp.configured(); shadowOf(app) exposes the queue of
     * activities the app started, which the tests read in order.
     */
    private Application app;

    @Before
    public void freshServer() throws Exception {
        // Stops any server an earlier test left running before the app is configured for this one.
        ReplacementServer.stop();
        app = TestApp.configured();
    }

    @After
    public void leaveAFreshServer() {
        // JUnit runs this after every test, whether it passed or failed.
        ReplacementServer.stop();
    }

    /** The screen the drawer opens at checkout (payment or seat), and the intent it was started with. */
    private Intent paymentIntent(Class<?> expected) {
        // Peek leaves the intent queued instead of taking it. The intent returned is later passed
        // to receiveResult, which matches the result to the request the cart made for that intent.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // Fails with a name mismatch when checkout opened another screen. A logged-in user gets
        // PaymentProfileActivity and a guest gets GuestPaymentActivity in these tests.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newCardOrderIsPlacedConfirmedAndItsReceiptMailed() throws Exception {
        CartSteps.login("demo@example.com", "password1");
        CartFragment cart = CartSteps.grillStandCart(app);
        // The cart's total before checkout; the same 24.78 is expected later on the stored order
        // and on the confirmation screen.
        assertEquals("$24.78", CartSteps.text(cart.getView(), R.id.total));
        CartSteps.checkout(cart, true);
        Intent pay = paymentIntent(PaymentProfileActivity.class);
        // placeOrder fills the payment screen with the card number (spaces kept, as a user might
        // type it), month 12 and year 30, and returns the intent the screen sends back.
        Intent card = CartSteps.placeOrder(CartSteps.start(app), "4111 1111 1111 1111", "12", "30");
        // Delivering that intent as RESULT_OK for the payment request is what sets the order in
        // motion in the cart's activity.
        shadowOf(cart.getActivity()).receiveResult(pay, Activity.RESULT_OK, card);
        Activity confirmation = CartSteps.awaitStarted(app);

        // Reads this user's orders back from the server and takes the first as the one just
        // placed.
        Order order = CartSteps.orders(app, new User(app).getId()).get(0);
        assertEquals("2 x Loaded Nachos, 1 x Lemonade", CartSteps.lines(order));
        assertEquals(24.78, order.getOrder_total(), 0.001);
        assertEquals(order.getConfirmation_code(), CartSteps.text(confirmation, R.id.orderId));
        // The confirmation shows only the last four digits of 4111 1111 1111 1111.
        assertEquals("1111", CartSteps.text(confirmation, R.id.card_number));
        assertEquals("$24.78", CartSteps.text(confirmation, R.id.total_value));
        CartSteps.row((ListView) confirmation.findViewById(R.id.list), "Lemonade");

        confirmation.findViewById(R.id.layout_send_email_btn).performClick();
        CartSteps.idle();
        // The receipt dialog arrives prefilled with the logged-in address, in the field whose id
        // is phone_edit_text.
        assertEquals("demo@example.com", CartSteps.text(CartSteps.dialog().getWindow().getDecorView(), R.id.phone_edit_text));
        CartSteps.press(DialogInterface.BUTTON_POSITIVE);
        // The mail is sent after the click returns, so the test polls the captured mail until the
        // first message appears.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return ReplacementServer.mail().size() > 0;
            }
        });
        Map<String, String> mail = ReplacementServer.mail().get(0);
        assertEquals("demo@example.com", mail.get("to"));
        // The body is passed as the assertion message, so a failure prints what was actually sent.
        assertTrue(mail.get("body"), mail.get("body").contains(order.getConfirmation_code()) && mail.get("body").contains("Total $24.78"));
    }

    /** A tax rate is taken by its decimal value: 6.35 % of $10.00 is $0.635, which rounds half-even to $0.64. */
    @Test
    public void taxAtARateWithoutAnExactBinaryFormRoundsFromItsDecimalValue() {
        // asBigDecimal(6.35) must yield exactly 6.35. The nearest double lies just below 6.35, so
        // 10.00 times that value would come to a hair under 0.635 and round down to 0.63.
        assertEquals("0.64", Money.getPercentage(new BigDecimal("10.00"), Money.asBigDecimal(6.35)).toPlainString());
    }

    /** The server refuses the card; cancelling its error leaves no spinner over the cart. */
    @Test
    public void refusedCardErrorCancelledLeavesNoSpinner() throws Exception {
        CartSteps.login("demo@example.com", "password1");
        CartFragment cart = CartSteps.grillStandCart(app);
        CartSteps.checkout(cart, true);
        Intent pay = paymentIntent(PaymentProfileActivity.class);
        // Expiry month 01 of year 20 is the case the server answers with the expired-card error.
        Intent card = CartSteps.placeOrder(CartSteps.start(app), "4111 1111 1111 1111", "01", "20");
        shadowOf(cart.getActivity()).receiveResult(pay, Activity.RESULT_OK, card);
        String error = CartSteps.awaitDialog();
        assertTrue(error, error.contains("The card has expired"));
        CartSteps.press(DialogInterface.BUTTON_NEGATIVE);
        // ShadowDialog lists every dialog shown during the test, dismissed ones included, so
        // isShowing tells a spinner still on screen from one already closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    /** The seat is changed at checkout (same vendor): the order goes to the new seat. */
    @Test
    public void savedCardOrderIsPlacedToTheSeatPickedAtCheckoutWithTheCardsLogo() throws Exception {
        CartSteps.login("card@example.com", "password3");
        CartFragment cart = CartSteps.grillStandCart(app);
        // Clicks checkout directly instead of using CartSteps.checkout, so the first dialog can be
        // answered with the negative button, which here leads to the seat picker.
        cart.getView().findViewById(R.id.btn_checkout).performClick();
        CartSteps.idle();
        CartSteps.press(DialogInterface.BUTTON_NEGATIVE);
        // Get rather than peek: the seat intent is taken off the queue, so it doesn't stand in the
        // way of the confirmation that follows.
        Intent seatIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LevelActivity.class.getName(), seatIntent.getComponent().getClassName());
        // Hands back seat 108 A 3 and vendor 1/11 as the picker's result, the extras under which
        // the cart reads the new seat and vendor.
        shadowOf(cart.getActivity()).receiveResult(seatIntent, Activity.RESULT_OK, new Intent()
                .putExtra("seat_info", Seats.seat(app, 1, "108 A 3")).putExtra("counter", CartSteps.vendor(app, "1", "11")));
        CartSteps.idle();
        CartSteps.answerPhone("5550123");
        // dialogText joins title, message and each button with " | ". The saved card is offered by
        // its last four digits only.
        assertEquals("Saved card | Use your saved card XXXX1117? | No | Yes | ", CartSteps.dialogText());
        CartSteps.press(DialogInterface.BUTTON_POSITIVE);
        Activity confirmation = CartSteps.awaitStarted(app);

        Order order = CartSteps.orders(app, "3").get(0);
        assertEquals("2 x Loaded Nachos, 1 x Lemonade", CartSteps.lines(order));
        // describe gives the seat's section/row/seat, then its ids after " 1/"; the split keeps
        // only the seat part checked here.
        assertEquals("Field 108/A/3", Seats.describe(order.getSeat_info()).split(" 1/")[0]);
        assertEquals(24.78, order.getOrder_total(), 0.001);
        assertEquals(order.getConfirmation_code(), CartSteps.text(confirmation, R.id.orderId));
        assertEquals("1117", CartSteps.text(confirmation, R.id.card_number));
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.card_logo).getVisibility()); // the Discover logo
    }

    /** A guest pays by card without an account; an American Express card waives the vendor's fee (5 %). */
    @Test
    public void guestOrderWithAnAmexCardIsPlacedWithoutTheFee() throws Exception {
        CartFragment cart = CartSteps.grillStandCart(app);
        // The vendor's fee shown in the cart before checkout, which the stored guest order must
        // not carry.
        assertEquals("$1.00", CartSteps.text(cart.getView(), R.id.fee));
        CartSteps.checkout(cart, true);
        // No login in this test, so checkout opens the guest payment screen.
        Intent payIntent = paymentIntent(GuestPaymentActivity.class);
        final Activity pay = CartSteps.start(app);
        View root = pay.getWindow().getDecorView();
        CartSteps.type(root, R.id.edit_card_number, "378282246310005");
        CartSteps.type(root, R.id.edit_exp_month, "11");
        CartSteps.type(root, R.id.edit_exp_year, "29");
        CartSteps.type(root, R.id.edit_email, "fan@example.com");
        pay.findViewById(R.id.btn_continue).performClick();
        // The guest screen finishes only once its own work is done, so the test waits for
        // isFinishing before reading the result it set.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return pay.isFinishing();
            }
        });
        // The guest user the payment screen created comes back under USER; its id is needed to
        // look up the guest's orders.
        String guestId = ((User) shadowOf(pay).getResultIntent().getParcelableExtra("USER")).getId();
        // Forwards the guest screen's own result intent to the cart's activity, unchanged.
        shadowOf(cart.getActivity()).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        Activity confirmation = CartSteps.awaitStarted(app);

        ArrayList<Order> orders = CartSteps.orders(app, guestId);
        assertEquals(1, orders.size());
        assertEquals("2 x Loaded Nachos, 1 x Lemonade", CartSteps.lines(orders.get(0)));
        // The stored order carries no fee, although the cart showed $1.00.
        assertEquals(0, orders.get(0).getOrder_fee(), 0.001);
        assertEquals(23.70, orders.get(0).getOrder_total(), 0.001);
        assertEquals(orders.get(0).getConfirmation_code(), CartSteps.text(confirmation, R.id.orderId));
        assertEquals("$23.70", CartSteps.text(confirmation, R.id.total_value));
    }

    /** Riverside Arena tokenises cards through Braintree, whose stand-in answers unpaid. */
    @Test
    public void braintreeVenueRefusesTheNewCardAndPlacesNoOrder() throws Exception {
        CartSteps.login("demo@example.com", "password1");
        Activity menu = CartSteps.openVendor(app, "2", "21", null);
        CartSteps.addFromMenu(menu, "Pepperoni Slice");
        CartFragment cart = CartSteps.cart(menu);
        CartSteps.checkout(cart, false);
        Intent pay = paymentIntent(PaymentProfileActivity.class);
        // The same test number, typed here without spaces.
        Intent card = CartSteps.placeOrder(CartSteps.start(app), "4111111111111111", "12", "30");
        shadowOf(cart.getActivity()).receiveResult(pay, Activity.RESULT_OK, card);

        // The token error dialog is the whole outcome: user "1" has no order and the cart still
        // holds its line.
        assertEquals("Error | Error during retrieving payment token | Cancel | Retry | ", CartSteps.awaitDialog());
        assertEquals(0, CartSteps.orders(app, "1").size());
        // lines(cart) renders each cart row as quantity, name and price.
        assertEquals("1 | Pepperoni Slice | $5.50 | ", CartSteps.lines(cart));
    }

    /**
     * Only the expiry year is filled in; pressing Done on that field submits the form, which must
     * raise the empty-field error and keep the screen open.
     */
    @Test
    public void paymentScreenHoldsBackEmptyFields() throws Exception {
        CartSteps.login("demo@example.com", "password1");
        CartFragment cart = CartSteps.grillStandCart(app);
        CartSteps.checkout(cart, true);
        paymentIntent(PaymentProfileActivity.class);
        Activity pay = CartSteps.start(app);
        CartSteps.type(pay.getWindow().getDecorView(), R.id.edit_exp_year, "30");
        ((EditText) pay.findViewById(R.id.edit_exp_year)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs queued main-looper work so the dialog raised by the editor action is showing before
        // its text is read.
        CartSteps.idle();
        assertEquals("Error | Please fill empty fields to proceed. | Okay | ", CartSteps.dialogText());
        assertFalse(pay.isFinishing());
    }

    /** The guest screen needs an e-mail with an @. */
    @Test
    public void guestScreenNeedsAnEmail() throws Exception {
        CartFragment cart = CartSteps.grillStandCart(app);
        CartSteps.checkout(cart, true);
        paymentIntent(GuestPaymentActivity.class);
        Activity pay = CartSteps.start(app);
        View root = pay.getWindow().getDecorView();
        CartSteps.type(root, R.id.edit_card_number, "4111111111111111");
        CartSteps.type(root, R.id.edit_exp_month, "11");
        CartSteps.type(root, R.id.edit_exp_year, "29");
        // The address has no @, so Continue stays disabled although the card fields are filled.
        // Typing a valid address enables it with no click, so the check runs as the text changes.
        CartSteps.type(root, R.id.edit_email, "fan at example.com");
        assertFalse(pay.findViewById(R.id.btn_continue).isEnabled());
        CartSteps.type(root, R.id.edit_email, "fan@example.com");
        assertTrue(pay.findViewById(R.id.btn_continue).isEnabled());
    }
}
