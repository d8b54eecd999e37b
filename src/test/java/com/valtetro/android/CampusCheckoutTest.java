/*
 * Runs campus checkouts from start to finish against ReplacementServer. Each test opens the campus
 * restaurants screen, signs up a user, adds a campus card and puts one item in the cart. After
 * that, each screen the app starts is built from its recorded intent, and each result is handed
 * back to the menu by hand with receiveResult, as the framework would do. Pickup restaurants go
 * straight to the card picker, while delivering ones pass through the delivery options first.
 * Charges are worked out from the server's card balance before and after the order. Map markers
 * are read by reflection from the map object behind each MapView.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.google.android.gms.maps.MapView;
import com.valtetro.android.data.Dorm;
import com.valtetro.android.data.PaymentMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CampusCheckoutTest {

    /**
     * Stored under the id "XXXX3333", its last four digits.
     */
    private static final String CARD = "6000111122223333";

    @Test
    public void pickupOrderPaidWithStoredCampusCardIsChargedAndConfirmed() throws Exception {
        RestaurantsActivity restaurants = CampusSteps.restaurants();
        Application app = restaurants.getApplication();
        AccountSteps.newUser(app);
        CampusSteps.addCard(app, CARD);
        // Taken before ordering so the difference afterwards is exactly what this order charged.
        BigDecimal before = ReplacementServer.campusCardBalance(CARD);

        // Campus Deli is a pickup restaurant (and has no image of its own): checkout goes straight to the card picker.
        RestaurantFoodListActivity menu = addToCart(restaurants, "Campus Deli", "Club Sandwich");
        CartSteps.cart(menu).getView().findViewById(R.id.btn_checkout).performClick();
        // started skips any other screens the app started until it finds the picker's intent. The
        // picker's result then goes back to the menu, which goes on to place the order.
        CampusSteps.pickCard(menu, CampusSteps.started(app, SelectMultipleCardsActivity.class), "XXXX3333");

        OrderConfirmationActivity confirmation = Robolectric.buildActivity(OrderConfirmationActivity.class,
                CampusSteps.started(app, OrderConfirmationActivity.class)).setup().get();
        String shown = TestApp.texts(confirmation.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Pick up at Campus Deli") && shown.contains("Student Union, ground floor"));
        String summary = CampusSteps.shown((RecyclerView) confirmation.findViewById(R.id.order_summary_list));
        assertTrue(summary, summary.contains("Club Sandwich") && summary.contains("XXXX3333"));
        // The charge is the balance lost, for example 20.00 before and 11.50 after gives 8.50. It
        // must be positive and printed in the summary as "$8.50 |".
        BigDecimal charged = before.subtract(ReplacementServer.campusCardBalance(CARD));
        assertTrue(charged + " in " + summary, charged.signum() > 0 && summary.contains("$" + charged + " |"));

        // The pickup map: the restaurant's pin, and a full-screen map with the way there.
        assertEquals(1, ((List<?>) CampusSteps.state(CampusSteps.map((MapView) confirmation.findViewById(R.id.order_pickup_map)), "mMarkers")).size());
        confirmation.findViewById(R.id.order_pickup_full_screen_map).performClick();
        Activity fullMap = CampusSteps.next(app);
        // Lets the full-screen map finish its setup before its markers are counted.
        CartSteps.idle();
        MapView fullMapView = (MapView) fullMap.getFragmentManager().findFragmentById(R.id.map_view).getView();
        // The full-screen map holds two markers, one more than the small map on the confirmation.
        assertEquals(2, ((List<?>) CampusSteps.state(CampusSteps.map(fullMapView), "mMarkers")).size());
    }

    @Test
    public void dormDeliveryNeedsDormAndRoomAndIsConfirmedToThatRoom() throws Exception {
        RestaurantsActivity restaurants = CampusSteps.restaurants();
        Application app = restaurants.getApplication();
        AccountSteps.newUser(app);
        CampusSteps.addCard(app, CARD);
        RestaurantFoodListActivity menu = addToCart(restaurants, "Noodle House", "Dumplings");
        CartSteps.cart(menu).getView().findViewById(R.id.btn_checkout).performClick();

        // Noodle House delivers: the delivery options come first, with the campus's active dorms.
        Intent optionsIntent = CampusSteps.started(app, CampusDeliveryOptionActivity.class);
        // Built from the recorded intent because the menu started it for a result.
        final CampusDeliveryOptionActivity options = Robolectric.buildActivity(CampusDeliveryOptionActivity.class, optionsIntent).setup().get();
        final Spinner dorms = (Spinner) options.findViewById(R.id.delivery_address_dorm);
        // The dorm list and the walking distance both arrive from the server. The spinner is only
        // checked once it is enabled and the distance reads "min walk".
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return dorms.isEnabled() && CartSteps.text(options.getWindow().getDecorView(), R.id.restaurant_distance).contains("min walk");
            }
        });
        // The campus offers exactly these two dorms, in this order. Selection 1 is South Hall.
        assertEquals(2, dorms.getCount());
        assertEquals("North Hall", ((Dorm) dorms.getItemAtPosition(0)).getName());
        assertEquals("South Hall", ((Dorm) dorms.getItemAtPosition(1)).getName());
        // Save stays disabled until both a dorm and a room are given.
        assertFalse(options.findViewById(R.id.btn_save).isEnabled());
        dorms.setSelection(1);
        AccountSteps.type(options, R.id.delivery_address_room_number, "12 B!");
        // A room with a space and a "!" is not trimmed. The field ends up empty.
        assertEquals("", CartSteps.text(options.getWindow().getDecorView(), R.id.delivery_address_room_number));
        AccountSteps.type(options, R.id.delivery_address_room_number, "12B");
        // Letters and digits are accepted, and Save is enabled.
        assertTrue(options.findViewById(R.id.btn_save).isEnabled());
        options.findViewById(R.id.btn_save).performClick();
        // The menu receives the chosen delivery address and then opens the card picker.
        shadowOf(menu).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());

        CampusSteps.pickCard(menu, CampusSteps.started(app, SelectMultipleCardsActivity.class), "XXXX3333");
        OrderConfirmationActivity confirmation = Robolectric.buildActivity(OrderConfirmationActivity.class,
                CampusSteps.started(app, OrderConfirmationActivity.class)).setup().get();
        String shown = TestApp.texts(confirmation.getWindow().getDecorView());
        assertTrue(shown, shown.contains("South Hall, room 12B") && shown.contains("Delivery in "));
        // The pickup frame, with its map, stays hidden for a delivery.
        assertFalse(confirmation.findViewById(R.id.order_pickup_frame).isShown());
    }

    @Test
    public void campusCardWithoutEnoughBalanceIsRefusedWithTheServersMessage() throws Exception {
        RestaurantsActivity restaurants = CampusSteps.restaurants();
        Application app = restaurants.getApplication();
        AccountSteps.newUser(app);
        // This card is refused below, and the last line checks that its balance is still 5.
        CampusSteps.addCard(app, "6000444455556666");
        RestaurantFoodListActivity menu = addToCart(restaurants, "Campus Deli", "Club Sandwich");
        CartSteps.cart(menu).getView().findViewById(R.id.btn_checkout).performClick();
        // One picker intent is reused for three builds. Two of them change only the extras; the
        // payment itself uses the intent as the app sent it.
        Intent pickerIntent = CampusSteps.started(app, SelectMultipleCardsActivity.class);
        // Paying with several cards: the picker's second tab shows what is left to cover.
        SelectMultipleCardsActivity several = Robolectric.buildActivity(SelectMultipleCardsActivity.class,
                new Intent(pickerIntent).putExtra(SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD, false)).setup().get();
        ((TabLayout) several.findViewById(R.id.tabBar)).getTabAt(1).select();
        String remaining = CartSteps.text(several, R.id.amount_remaining);
        // The remaining amount is always shown with two decimals, for example "Remaining: $12.40".
        assertTrue(remaining, remaining.matches("Remaining: \\$\\d+\\.\\d\\d"));
        // Amounts handed in are taken to the cent: $1.15 on one card and the rest on another cover the total.
        CampusSteps.addCard(app, CARD);
        // The split is made with BigDecimal so that 12.40 minus 1.15 is exactly 11.25 before it
        // becomes a double. The two parts then add up to the remaining amount to the cent.
        ArrayList<PaymentMethod> split = new ArrayList<>();
        split.add(new PaymentMethod(PaymentMethod.PaymentMethodType.CAMPUS_CARD, "XXXX6666", 1.15));
        split.add(new PaymentMethod(PaymentMethod.PaymentMethodType.CAMPUS_CARD, "XXXX3333",
                new BigDecimal(remaining.substring("Remaining: $".length())).subtract(new BigDecimal("1.15")).doubleValue()));
        SelectMultipleCardsActivity preselected = Robolectric.buildActivity(SelectMultipleCardsActivity.class,
                new Intent(pickerIntent).putExtra(SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD, false)
                        .putParcelableArrayListExtra(SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS, split)).setup().get();
        // A split that covers the total enables Confirm. This screen is only checked and not used
        // to pay.
        assertTrue(preselected.findViewById(R.id.confirm_button).isEnabled());
        // The actual payment uses the original single-method picker and only card XXXX6666.
        CampusSteps.pickCard(menu, pickerIntent, "XXXX6666");
        AccountSteps.waitForDialog("Insufficient campus card balance");
        // A refused payment takes nothing from the card.
        assertEquals(new BigDecimal("5"), ReplacementServer.campusCardBalance("6000444455556666"));
    }

    /** Opens the restaurant from the list and adds the item with its "+" button. */
    private static RestaurantFoodListActivity addToCart(RestaurantsActivity restaurants, String restaurant, final String item) throws Exception {
        // The menu's items load from the server, so the row is looked up only once the list shows
        // the item.
        final RestaurantFoodListActivity menu = CampusSteps.open(restaurants, restaurant);
        final RecyclerView items = CampusSteps.recycler(menu.findViewById(R.id.itemsList));
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return CampusSteps.shown(items).contains(item);
            }
        });
        CampusSteps.row(items, item).findViewById(R.id.list_btn_add).performClick();
        return menu;
    }
}
