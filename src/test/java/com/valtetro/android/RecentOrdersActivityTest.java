/*
 * Robolectric tests for RecentOrdersActivity that log in through ObmevexSession and place real
 * orders through the server's checkout before opening the screen. The current tab is checked for
 * paging between orders, a timed refresh and a pull refresh that keep the shown order, and a
 * refresh that brings in a new order. The past tab is checked for grouping by venue, opening and
 * reopening order details, and a drink with its mixer shown as one line. Views are compared as the
 * joined text that TestApp.texts returns.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecentOrdersActivityTest {

    /** A vodka with mint and its tonic, as AppUtil.buildCart sends a drink and its mixer (mixer first). */
    private static final String DRINK_WITH_MIXER = "[{\"venue_id\":\"1\",\"quantity\":\"1\",\"name\":\"Tonic Water\",\"food_id\":\"106\",\"cost\":\"1.5\",\"group_id\":\"1\"},"
            + "{\"venue_id\":\"1\",\"quantity\":\"1.0\",\"fast_pass_lane\":\"PICKUP\",\"name\":\"Vodka\",\"food_id\":\"105\",\"cost\":\"7.0\",\"group_id\":\"1\",\"additional_item\":[\"1004\"]}]";

    /** Logs the user in the way LoginActivity does, through ObmevexSession. */
    static Application login(String email, String password) throws Exception {
        final Application app = TestApp.configured();
        // Both handlers are empty; success is detected by polling User.isUserLoggedIn below.
        ObmevexSession.loginOrRegisterUserWithEmail(email, password, null, null, app, new User.UserLoginResponseHandler() {
            public void onSuccess(User user) {
            }

            public void onFailure(Throwable error, String message) {
            }
        });
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return User.isUserLoggedIn(app);
            }
        });
        return app;
    }

    /** Places an order through the server's checkout, paying with a new card. */
    private static void placeOrder(Application app, String vendorId, String cart, String tip) throws Exception {
        UserApi api = RestClient.getUserApi(app);
        String token = ObmevexSession.getInstance(app).getObmevexSettings().getAPIToken();
        String userId = new User(app).getId();
        // Each checkout needs a fresh request id; the stored user id must be numeric for
        // Long.parseLong.
        long requestId = api.getRequestId(token, Long.parseLong(userId)).execute().body().getRequestId();
        // Pays for pickup with a fixed card and expiry, and checks only that the HTTP response was
        // successful.
        assertTrue(api.checkout(cart, userId, "1", vendorId, null, tip, null, null, "PICKUP", null, null, "4111111111111111", "0",
                "12/40", null, null, null, null, null, null, token, requestId).execute().isSuccessful());
    }

    private static RecentOrdersActivity open(Application app) {
        return Robolectric.buildActivity(RecentOrdersActivity.class, new Intent(app, RecentOrdersActivity.class)).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForText(final View root, final int id, final String expected) throws InterruptedException {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Requires the view to be visible as well as hold the text, since text can be set
                // while the view is hidden.
                return root.findViewById(id).getVisibility() == View.VISIBLE && expected.equals(text(root, id));
            }
        });
    }

    private static final String UPDATED = "Last updated a moment ago - Pull down to refresh";

    @Test
    public void currentTabStepsThroughPlacedOrdersAndKeepsThemOnRefresh() throws Exception {
        Application app = login("demo@example.com", "password1");
        // Two orders: the drink with its mixer at vendor 11 with a $1.00 tip, then two of item 202
        // at vendor 12.
        placeOrder(app, "11", DRINK_WITH_MIXER, "1.00");
        placeOrder(app, "12", "[{\"quantity\":\"2\",\"fast_pass_lane\":\"PICKUP\",\"food_id\":\"202\"}]", "0");
        RecentOrdersActivity activity = open(app);
        View root = activity.findViewById(R.id.rootCurrent).getRootView();
        View order = root.findViewById(R.id.rootCurrent);
        // The newest order is shown first, so "Order 1 of 2" is the second order placed.
        waitForText(root, R.id.order_number_current, "Order 1 of 2");
        String newest = TestApp.texts(order);
        // $20.00 + $1.80 tax + $1.00 fee = $22.80.
        assertTrue(newest, newest.contains("| 2 | Pale Ale | $20.00 | Subtotal | $20.00 | Tax | $1.80 | Fee | $1.00 | Total | $22.80 |"));
        assertEquals(activity.getResources().getColor(R.color.black_status), ((TextView) root.findViewById(R.id.second_status)).getCurrentTextColor());

        root.findViewById(R.id.btn_right).performClick();
        assertEquals("Order 2 of 2", text(root, R.id.order_number_current));
        String drink = TestApp.texts(order);
        // $8.75 + $0.78 + $0.44 + $1.00 tip = $10.97.
        assertTrue(drink, drink.contains("| 1 | Tonic Water and Vodka | with Mint | $8.75 | Subtotal | $8.75 | Tax | $0.78 | Fee | $0.44 | Tip | $1.00 | Total | $10.97 |"));
        // Paging away and back twice must rebuild the same text, with no duplicated rows.
        for (int i = 0; i < 2; i++) {
            root.findViewById(R.id.btn_left).performClick();
            root.findViewById(R.id.btn_right).performClick();
        }
        assertEquals(drink, TestApp.texts(order));

        // Advancing the main looper 30 seconds lets any refresh posted within that time run. The
        // same order must stay shown, with the last-updated line added.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        waitForText(root, R.id.order_last_updated, UPDATED);
        assertEquals(drink + UPDATED + " | ", TestApp.texts(order));
        assertEquals("Order 2 of 2", text(root, R.id.order_number_current));

        root.findViewById(R.id.btn_left).performClick();
        // The layout's refresh listener is private, so it is read by reflection and called to
        // stand in for a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.rootView));
        refresh.onRefresh();
        waitForText(root, R.id.order_last_updated, UPDATED);
        // After paging back to order 1, a refresh keeps order 1 rather than jumping.
        assertEquals(newest + UPDATED + " | ", TestApp.texts(order));

        // A refresh that brings a new order shows the newest, and the counter with it.
        root.findViewById(R.id.btn_right).performClick();
        // The new order is placed while order 2 is shown, so a jump to "Order 1 of 3" proves the
        // refresh moves to the newest.
        placeOrder(app, "12", "[{\"quantity\":\"1\",\"fast_pass_lane\":\"PICKUP\",\"food_id\":\"203\"}]", "0");
        refresh.onRefresh();
        waitForText(root, R.id.order_number_current, "Order 1 of 3");
        assertTrue(TestApp.texts(order).contains("Sparkling Water"));
    }

    private static ViewGroup past(final RecentOrdersActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_second_layout).performClick();
        // A one-element array lets the anonymous Condition hand the found layout back, since
        // captured locals must be final.
        final ViewGroup[] list = new ViewGroup[1];
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // The fragment's view is null until the fragment has created it, so it is checked
                // before use.
                View v = activity.getSupportFragmentManager().findFragmentById(R.id.simple_fragment).getView();
                list[0] = v == null ? null : (ViewGroup) v.findViewById(R.id.past_order_layout);
                return list[0] != null && list[0].getChildCount() > 0;
            }
        });
        return list[0];
    }

    private static View detail(RecentOrdersActivity activity, View card) {
        card.findViewById(R.id.list_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first commits the fragment transaction that the click posted, so the tag lookup
        // finds the detail fragment.
        return activity.getSupportFragmentManager().findFragmentByTag("ShowPastOrderDetailFragment").getView();
    }

    @Test
    public void pastTabGroupsOrdersByVenueAndOpensTheirDetail() throws Exception {
        Application app = login("demo@example.com", "password1");
        RecentOrdersActivity activity = open(app);
        ViewGroup list = past(activity);
        String shown = TestApp.texts(list);
        // Each venue name comes before its orders; the refunded order shows that status in place
        // of a normal row.
        assertTrue(shown, shown.startsWith("Harbor Park | ") && shown.contains("| Classic Hot Dog, Lemonade | $23.85 | Riverside Arena | ")
                && shown.endsWith("| Refunded | $17.74 | "));
        // Only the first card shows its divider.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.divider).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.divider).getVisibility());

        View d = detail(activity, list.getChildAt(0));
        String order = TestApp.texts(d);
        // $18.50 + $1.65 + $0.92 + $2.78 = $23.85, the same total the list row shows.
        assertTrue(order, order.contains("| 2 | Classic Hot Dog | with Cheese | $14.50 | 1 | Lemonade | $4.00 | Subtotal | $18.50 | Tax | $1.65 "
                + "| Fee | $0.92 | Tip | $2.78 | Total | $23.85 |"));
        assertEquals(ObmevexSession.getInstance(app).getColorConfigurator().getOrderDetail().getPastOrderDetailsPriceAndQuantityTextColor(),
                ((TextView) d.findViewById(R.id.label_tip)).getCurrentTextColor());
        // Popping and reopening must give identical text, so reopening does not add rows again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(order, TestApp.texts(detail(activity, list.getChildAt(0))));
        activity.getSupportFragmentManager().popBackStackImmediate();
        String refunded = TestApp.texts(detail(activity, list.getChildAt(1)));
        // $16.50 + $1.24 = $17.74, with no fee or tip line.
        assertTrue(refunded, refunded.contains("| Refunded | ") && refunded.contains("| 3 | Pepperoni Slice | $16.50 | Subtotal | $16.50 | Tax | $1.24 | Total | $17.74 |"));
    }

    @Test
    public void reopeningAPastDrinkWithItsMixerShowsItOnce() throws Exception {
        Application app = login("mixer@example.com", "password2");
        RecentOrdersActivity activity = open(app);
        ViewGroup list = past(activity);
        String row = TestApp.texts(list);
        String shown = TestApp.texts(detail(activity, list.getChildAt(0)));
        // $8.75 + $8.00 = $16.75, and $16.75 + $1.49 + $0.84 + $1.68 = $20.76.
        assertTrue(shown, shown.contains("| 1 | Tonic Water and Vodka | with Mint | $8.75 | 1 | Loaded Nachos | $8.00 | Subtotal | $16.75 | Tax | $1.49 "
                + "| Fee | $0.84 | Tip | $1.68 | Total | $20.76 |"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The list row names the drink and its mixer separately, while the detail merges them into
        // one line.
        assertTrue(row, row.contains("| Tonic Water, Vodka, Loaded Nachos | $20.76 |"));
        assertEquals(row, TestApp.texts(list));
        assertEquals(shown, TestApp.texts(detail(activity, list.getChildAt(0))));
    }

    @Test
    public void withNoUserLoggedInTheScreenAsksToLogInAndCloses() throws Exception {
        // A configured app with nobody logged in.
        RecentOrdersActivity activity = open(TestApp.configured());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No user logged in. Please log in.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button answers through a message on the main looper, so the looper is idled before
        // checking that the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
