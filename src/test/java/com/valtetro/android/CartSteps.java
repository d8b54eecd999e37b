package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.Order;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.VenueApi;
import com.valtetro.android.widget.ProgressDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Steps the cart, checkout and fast order tests share: open a vendor from its counter, add items, answer dialogs. */
final class CartSteps {

    static final String TOKEN = "test-token";

    private CartSteps() {
    }

    /** The screen DummyGetItemsActivity (the counters' next screen) opens for a vendor; seat as text ("114 A 2") or null. */
    static Activity openVendor(Application app, String venueId, String vendorId, String seatText) throws Exception {
        VenueApi api = RestClient.getVenueApi(app);
        Intent intent = new Intent(app, DummyGetItemsActivity.class);
        intent.putExtra("stadium", api.getVenue(venueId, TOKEN).execute().body());
        intent.putExtra("counter", vendor(app, venueId, vendorId));
        if (seatText != null) {
            intent.putExtra("seat_info", api.getSeatObjectFromSuggestedSeatText(venueId, seatText, TOKEN).execute().body());
        }
        final Activity loader = Robolectric.buildActivity(DummyGetItemsActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return loader.isFinishing();
            }
        });
        return start(app);
    }

    /** The vendor as the venue's vendor list gives it. */
    static Counter vendor(Application app, String venueId, String vendorId) throws Exception {
        for (Counter counter : RestClient.getVenueApi(app).getVendorsWithoutSeat(venueId, TOKEN).execute().body()) {
            if (String.valueOf(counter.getId()).equals(vendorId)) {
                return counter;
            }
        }
        throw new AssertionError("no vendor " + vendorId);
    }

    /** Builds the screen the app started last, from a parcelled copy of its intent as a device passes it. */
    static Activity start(Application app) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", next);
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(app.getClassLoader());
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), copy)
                .setup().get();
    }

    /** Waits until the app starts a screen (after a server answer), then builds it. */
    static Activity awaitStarted(final Application app) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return start(app);
    }

    /** Logs in on the login screen, here as the left menu opens it. */
    static void login(String email, String password) throws Exception {
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    static void signIn(final Activity login, String email, String password) throws Exception {
        type(login.getWindow().getDecorView(), R.id.edit_email, email);
        type(login.getWindow().getDecorView(), R.id.edit_password, password);
        login.findViewById(R.id.btn_login).performClick();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return login.isFinishing();
            }
        });
    }

    /** Grill Stand at Harbor Park, seat 114 A 2: two nachos and a lemonade added from the menu; returns the drawer. */
    static CartFragment grillStandCart(Application app) throws Exception {
        Activity menu = openVendor(app, "1", "11", "114 A 2");
        addFromMenu(menu, "Loaded Nachos");
        addFromMenu(menu, "Loaded Nachos");
        menu.findViewById(R.id.drinks_btn).performClick();
        addFromMenu(menu, "Lemonade");
        return cart(menu);
    }

    static CartFragment cart(Activity menu) {
        return (CartFragment) ((FragmentActivity) menu).getSupportFragmentManager()
                .findFragmentByTag(CartFragment.class.getSimpleName());
    }

    /** Taps "+" on the menu row showing the item's name. */
    static void addFromMenu(Activity menu, String name) throws Exception {
        row((ListView) menu.findViewById(R.id.list), name).findViewById(R.id.list_btn_add).performClick();
        idle();
    }

    /** Lays a list out so its rows exist, and returns the first row showing the text. */
    static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + TestApp.texts(list));
    }

    /** The drawer's lines as shown: "2 | Loaded Nachos | $16.00 | 1 | Lemonade | $4.00 | ". */
    static String lines(CartFragment cart) {
        ListView list = (ListView) cart.getView().findViewById(R.id.cart_list);
        row(list, "");
        return TestApp.texts(list);
    }

    /** The drawer's checkout: confirms the seat when asked, gives the phone number. */
    static void checkout(CartFragment cart, boolean seatAsked) throws Exception {
        cart.getView().findViewById(R.id.btn_checkout).performClick();
        idle();
        if (seatAsked) {
            assertEquals("Is this your seat? | Field 114/A/2 | No | Yes | ", dialogText());
            press(DialogInterface.BUTTON_POSITIVE);
        }
        answerPhone("5550123");
    }

    /** Types a card on the payment screen (checkout mode) and places the order; returns its result intent. */
    static Intent placeOrder(Activity pay, String number, String month, String year) {
        View root = pay.getWindow().getDecorView();
        type(root, R.id.edit_card_number, number);
        type(root, R.id.edit_exp_month, month);
        type(root, R.id.edit_exp_year, year);
        assertEquals("Place order", text(root, R.id.btn_save));
        assertTrue("Place order disabled", pay.findViewById(R.id.btn_save).isEnabled());
        pay.findViewById(R.id.btn_save).performClick();
        assertTrue(pay.isFinishing());
        return shadowOf(pay).getResultIntent();
    }

    /** The user's orders in progress on the server, newest first, read through the app's own API. */
    static ArrayList<Order> orders(Application app, String userId) throws Exception {
        return RestClient.getUserApi(app).getCurrentOrders(userId, null, "current", "2000-01-01", TOKEN).execute().body();
    }

    /** "2 x Loaded Nachos, 1 x Lemonade" for an order's lines. */
    static String lines(Order order) {
        StringBuilder sb = new StringBuilder();
        for (ItemCart line : order.getCart()) {
            sb.append(sb.length() > 0 ? ", " : "").append(line.getInCart()).append(" x ").append(line.item.getName());
        }
        return sb.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The dialog on top, the progress spinner aside; null when none shows. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    static String dialogText() {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        return TestApp.texts(d.getWindow().getDecorView());
    }

    /** Waits for a dialog after a server answer; returns its texts. */
    static String awaitDialog() throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return dialog() != null;
            }
        });
        return dialogText();
    }

    /** Presses a button of the alert on top (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    static void press(int which) throws Exception {
        Dialog d = dialog();
        assertTrue("no alert showing", d instanceof AlertDialog);
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    static void answerPhone(String phone) throws Exception {
        assertTrue(dialogText(), dialogText().startsWith("Your phone number for this order"));
        type(dialog().getWindow().getDecorView(), R.id.phone_edit_text, phone);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void idle() throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return true;
            }
        });
    }
}
