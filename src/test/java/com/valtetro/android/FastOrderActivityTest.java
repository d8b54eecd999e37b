/*
 * Robolectric tests of the Express Bar fast-order screen, each ordering Harbor Lager and paying
 * through instant order. lagers opens the vendor for seat 201 A 1, adds the lager the given number
 * of times and accepts the alcohol warning on the first add. One test signs in and then uses the
 * saved card; the other logs in first and enters a new card. Each reads the stored order back from
 * the server and compares it with the confirmation screen. The 9 % tax falls on the items only: 9
 * % of 18.00 is 1.62, while 9 % of 19.00 would be 1.71.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valtetro.android.data.Order;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacementserver.ReplacementServer;

/** Express Bar (quick order view, fast pass lane): beers ordered at once, $1 order fee and 9 % tax, no tip. */
@RunWith(RobolectricTestRunner.class)
public class FastOrderActivityTest {

    private Application app;

    @Before
    public void freshServer() throws Exception {
        // The server is stopped before configured() so the test does not build on a server that an
        // earlier test left running.
        ReplacementServer.stop();
        app = TestApp.configured();
    }

    @After
    public void leaveAFreshServer() {
        // Stopping again afterwards hands the next test class a stopped server as well.
        ReplacementServer.stop();
    }

    /** Opens Express Bar from its counter and adds Harbor Lager (the first row) the given times, consenting to alcohol once. */
    private FastOrderActivity lagers(int count) throws Exception {
        // The arguments name the venue, the counter and the seat, and the screen reached must be
        // the fast-order one.
        Activity screen = CartSteps.openVendor(app, "1", "12", "201 A 1");
        assertEquals(FastOrderActivity.class, screen.getClass());
        ListView list = (ListView) screen.findViewById(R.id.fast_item_list);
        for (int i = 0; i < count; i++) {
            // The row is found by its $9.00 price, and idling lets the warning dialog appear
            // before it is read.
            CartSteps.row(list, "$9.00").findViewById(R.id.btn_add).performClick();
            CartSteps.idle();
            // Only the first add is checked for the warning; a count of 0 adds nothing and returns
            // the screen as opened.
            if (i == 0) {
                assertEquals("Warning | You must be 21 or older to order alcohol. Please have your ID ready. | Cancel | Okay | ", CartSteps.dialogText());
                CartSteps.press(DialogInterface.BUTTON_POSITIVE);
            }
        }
        return (FastOrderActivity) screen;
    }

    @Test
    public void instantOrderSignsInThenPaysWithTheSavedCard() throws Exception {
        FastOrderActivity fast = lagers(2);
        assertEquals("Total with fee of 20.62", CartSteps.text(fast, R.id.total_text)); // 18.00 + 1.00 fee + 1.62 tax
        // With no user signed in, instant order asks for a login first; peek reads the start
        // without removing it.
        fast.findViewById(R.id.btn_instant_order).performClick();
        Intent login = shadowOf(app).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("1", login.getStringExtra("venue_id"));
        // The login screen is driven separately, and its OK result is handed back by hand because
        // Robolectric does not deliver results itself.
        CartSteps.signIn(CartSteps.start(app), "card@example.com", "password3");
        shadowOf(fast).receiveResult(login, Activity.RESULT_OK, null);
        CartSteps.idle();
        assertEquals("Saved card | Use your saved card XXXX1117? | No | Yes | ", CartSteps.dialogText());
        // Yes accepts the saved card ending in 1117, and the phone number is answered before the
        // confirmation screen starts.
        CartSteps.press(DialogInterface.BUTTON_POSITIVE);
        CartSteps.answerPhone("5550123");
        Activity confirmation = CartSteps.awaitStarted(app);

        // Reads back the first order the server stored, so its lines, total and code can be
        // compared with what the screens showed.
        Order order = CartSteps.orders(app, "3").get(0);
        assertEquals("2 x Harbor Lager", CartSteps.lines(order));
        // The stored total equals the one shown before ordering: 2 × 9.00 + 1.00 fee + 1.62 tax.
        assertEquals(20.62, order.getOrder_total(), 0.001);
        assertEquals(order.getConfirmation_code(), CartSteps.text(confirmation, R.id.orderId));
        assertEquals("Pickup at: Club level bar", CartSteps.text(confirmation, R.id.pickup_info));
        assertEquals(View.INVISIBLE, fast.findViewById(R.id.total_text).getVisibility()); // the cart is emptied
        assertFalse(fast.findViewById(R.id.btn_instant_order).isEnabled());
    }

    /** A new card whose network the app does not know (a 2-series Mastercard) still goes through. */
    @Test
    public void instantOrderWithANewCardOfAnUnnamedNetwork() throws Exception {
        // The login happens before the vendor is opened, so instant order goes to the card entry
        // screen instead of the login screen.
        CartSteps.login("demo@example.com", "password1");
        FastOrderActivity fast = lagers(1);
        fast.findViewById(R.id.btn_instant_order).performClick();
        Intent pay = shadowOf(app).peekNextStartedActivity();
        assertEquals(PaymentProfileActivity.class.getName(), pay.getComponent().getClassName());
        // A card number with expiry month 12 and year 30; the resulting intent is passed back as
        // the payment screen's OK result.
        Intent card = CartSteps.placeOrder(CartSteps.start(app), "2223000048400011", "12", "30");
        shadowOf(fast).receiveResult(pay, Activity.RESULT_OK, card);
        CartSteps.idle();
        CartSteps.answerPhone("5550123");
        Activity confirmation = CartSteps.awaitStarted(app);

        Order order = CartSteps.orders(app, "1").get(0);
        assertEquals("1 x Harbor Lager", CartSteps.lines(order));
        assertEquals(10.81, order.getOrder_total(), 0.001); // 9.00 + 1.00 fee + 0.81 tax
        assertEquals(order.getConfirmation_code(), CartSteps.text(confirmation, R.id.orderId));
        // The confirmation shows only the last four digits of the card.
        assertEquals("0011", CartSteps.text(confirmation, R.id.card_number));
    }
}
