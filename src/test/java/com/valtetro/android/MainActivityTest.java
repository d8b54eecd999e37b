/*
 * Robolectric tests for the menu screen MainActivity. openMenu fetches a venue, a vendor and a
 * seat synchronously through the REST API, hands them to DummyGetItemsActivity, waits for it to
 * finish and builds the MainActivity it started. The tests then read lists through helpers that
 * wait for the adapter, find rows by Item name, and read the cart drawer and dialogs after idling
 * the main looper. Together they check tab filtering, the meal-deal card check, adding and
 * removing items, alcohol consent and its limit, the merch category strip, and pull to refresh.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtetro.android.data.Item;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.api.VenueApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A Harbor Park vendor at seat 108 A 1, loaded by DummyGetItemsActivity, which then starts the menu. */
    static MainActivity openMenu(String vendorId) throws Exception {
        final Application app = TestApp.configured();
        // Every VenueApi call below needs this token from the session settings.
        String token = ObmevexSession.getInstance(app).getObmevexSettings().getAPIToken();
        VenueApi api = RestClient.getVenueApi(app);
        Intent in = new Intent(app, DummyGetItemsActivity.class);
        // execute() runs each call on this thread, so the extras are filled before the loader is
        // built.
        in.putExtra("stadium", api.getVenue("1", token).execute().body());
        in.putExtra("counter", CartSteps.vendor(app, "1", vendorId));
        in.putExtra("seat_info", api.getSeatObjectFromSuggestedSeatText("1", "108 A 1", token).execute().body());
        // setup() runs the loader through its create, start and resume steps; the test then waits
        // for it to finish.
        final DummyGetItemsActivity loader = Robolectric.buildActivity(DummyGetItemsActivity.class, in).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return loader.isFinishing();
            }
        });
        // The started activity is recorded on the shadow application; checking its class catches a
        // loader that opened some other screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The names a list shows, once its (asynchronous) filter has run. */
    static String names(final ListView list) throws InterruptedException {
        // Until the adapter exists, getAdapter() returns null and the loop below would fail.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        // Each name is followed by " | ", so items A and B give "A | B | ", and an empty adapter
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((Item) list.getAdapter().getItem(i)).getName()).append(" | ");
        }
        return sb.toString();
    }

    /**
     * Polls until the shown names match exactly. The anonymous met() declares no checked
     * exception, so an interruption is rethrown unchecked.
     */
    static void waitForNames(final ListView list, final String expected) throws InterruptedException {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                try {
                    return names(list).equals(expected);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The row the list builds for the named item. */
    static View row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Item) adapter.getItem(i)).getName())) {
                // A null convertView makes the adapter build a fresh row on every call. A click on
                // one returned row and a later read from another only agree if the change went
                // into the adapter's data.
                return adapter.getView(i, null, list);
            }
        }
        // A missing item fails the test here instead of with a NullPointerException later.
        throw new AssertionError(name + " not listed");
    }

    /**
     * Returns the index of the first item with this name, for use as the position argument of
     * performItemClick.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Item) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The cart drawer's rows, each as its shown texts. */
    static String cart(MainActivity menu) {
        // Runs any posted fragment transactions and adapter updates so the drawer reflects the
        // latest clicks.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) menu.getSupportFragmentManager().findFragmentByTag("CartFragment").getView().findViewById(R.id.cart_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is wrapped in brackets, so an empty cart reads as "" and one row as "[2 |
            // Loaded Nachos | $16.00 | ]".
            sb.append("[").append(TestApp.texts(list.getAdapter().getView(i, null, list))).append("]");
        }
        return sb.toString();
    }

    static AlertDialog latestDialog() {
        // Returns the most recently shown dialog, which may be one that an earlier step already
        // answered.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons answer through a message on the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the framework id of an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuOpensOnFoodAndTabsShowEachKind() throws Exception {
        MainActivity menu = openMenu("11");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sections).getVisibility());
        ListView list = (ListView) menu.findViewById(R.id.list);
        // Vendor "11" opens on the food tab; each tab click then refilters the same list.
        waitForNames(list, "Classic Hot Dog | Loaded Nachos | Build-a-Burger | Soft Pretzel | ");
        menu.findViewById(R.id.drinks_btn).performClick();
        waitForNames(list, "Lemonade | ");
        menu.findViewById(R.id.alcohol_btn).performClick();
        waitForNames(list, "Harbor Lager | Margarita | ");
        menu.findViewById(R.id.meals_btn).performClick();
        // Meals use their own list inside their own swipe layout, not R.id.list.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.meals_swipe_refresh_layout).getVisibility());
        waitForNames((ListView) menu.findViewById(R.id.meals_list), "Game Day Meal | ");
    }

    private static void typeCardForMeal(ListView meals, String card) {
        // Clicking the meal opens a dialog that asks for a card number; the positive button
        // submits what was typed.
        meals.performItemClick(row(meals, "Game Day Meal"), position(meals, "Game Day Meal"), 0);
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.chase_credit_card)).setText(card);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static Intent startedDetails(MainActivity menu) {
        // Drains the queued started-for-result intents and returns the first one for
        // ItemDetailsActivity, or null if there is none. Each call consumes what it reads, so
        // later calls only see newer starts.
        for (ShadowActivity.IntentForResult i = shadowOf(menu).getNextStartedActivityForResult(); i != null;
                i = shadowOf(menu).getNextStartedActivityForResult()) {
            if (ItemDetailsActivity.class.getName().equals(i.intent.getComponent().getClassName())) {
                return i.intent;
            }
        }
        return null;
    }

    @Test
    public void mealDealOpensOnlyForAChaseCard() throws Exception {
        MainActivity menu = openMenu("11");
        menu.findViewById(R.id.meals_btn).performClick();
        ListView meals = (ListView) menu.findViewById(R.id.meals_list);
        waitForNames(meals, "Game Day Meal | ");
        typeCardForMeal(meals, "4111 1111 1111 1111");
        // A refused card shows an error dialog and starts no details screen.
        assertEquals("Typed card is not valid Chase Card", message(latestDialog()));
        assertEquals(null, startedDetails(menu));
        typeCardForMeal(meals, "4147 0912 3456 7890");
        // An accepted card starts ItemDetailsActivity with the meal as the "clicked_item"
        // parcelable.
        assertEquals("Game Day Meal", ((Item) startedDetails(menu).getParcelableExtra("clicked_item")).getName());
    }

    @Test
    public void rowPlusAndMinusAddAndRemoveTheItem() throws Exception {
        MainActivity menu = openMenu("11");
        ListView list = (ListView) menu.findViewById(R.id.list);
        // Called only to wait for the adapter before rows are built.
        names(list);
        row(list, "Loaded Nachos").findViewById(R.id.list_btn_add).performClick();
        row(list, "Loaded Nachos").findViewById(R.id.list_btn_add).performClick();
        assertEquals("2", ((TextView) row(list, "Loaded Nachos").findViewById(R.id.list_total)).getText().toString());
        // A cart row shows quantity, name and line total: 2 × $8.00 gives $16.00.
        assertEquals("[2 | Loaded Nachos | $16.00 | ]", cart(menu));
        row(list, "Loaded Nachos").findViewById(R.id.list_btn_remove).performClick();
        assertEquals("[1 | Loaded Nachos | $8.00 | ]", cart(menu));
        row(list, "Loaded Nachos").findViewById(R.id.list_btn_remove).performClick();
        assertEquals("0", ((TextView) row(list, "Loaded Nachos").findViewById(R.id.list_total)).getText().toString());
        // Removing the last one drops the row itself, not just its count.
        assertEquals("", cart(menu));
    }

    @Test
    public void alcoholRowAsksForAgeConsentThenStopsAtTheOrderLimit() throws Exception {
        MainActivity menu = openMenu("11");
        ListView list = (ListView) menu.findViewById(R.id.list);
        menu.findViewById(R.id.alcohol_btn).performClick();
        waitForNames(list, "Harbor Lager | Margarita | ");
        // The first alcohol add shows the age dialog; declining leaves the cart empty.
        row(list, "Harbor Lager").findViewById(R.id.list_btn_add).performClick();
        AlertDialog consent = latestDialog();
        assertEquals("You must be 21 or older to order alcohol. Please have your ID ready.", message(consent));
        press(consent, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", cart(menu));
        row(list, "Harbor Lager").findViewById(R.id.list_btn_add).performClick();
        // Accepting adds one Lager, and the three adds below bring it to 4. The fifth is refused
        // with the limit dialog, leaving 4 × $9.00 = $36.00.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 3; i++) {
            row(list, "Harbor Lager").findViewById(R.id.list_btn_add).performClick();
        }
        row(list, "Harbor Lager").findViewById(R.id.list_btn_add).performClick();
        assertEquals("You have reached the alcohol limit for one order.", message(latestDialog()));
        assertEquals("[4 | Harbor Lager | $36.00 | ]", cart(menu));
    }

    @Test
    public void merchVendorOpensOnMerchAndTheCategoryStripFilters() throws Exception {
        MainActivity menu = openMenu("15");
        // Vendor "15" hides the food, drinks and alcohol sections and opens straight on its merch.
        assertEquals(View.GONE, menu.findViewById(R.id.sections).getVisibility());
        ListView list = (ListView) menu.findViewById(R.id.list);
        assertEquals("Snapback Hat | Home Jersey | Foam Finger | ", names(list));
        RecyclerView strip = (RecyclerView) menu.findViewById(R.id.category_horizontal_list);
        assertEquals(3, strip.getAdapter().getItemCount());
        // One holder is created and rebound to positions 1 and 2, so categories can be clicked
        // without laying out the RecyclerView.
        RecyclerView.ViewHolder holder = strip.getAdapter().createViewHolder(strip, 0);
        strip.getAdapter().bindViewHolder(holder, 1);
        // Removing the " | " separators leaves just the category label.
        assertEquals("SHIRTS", TestApp.texts(holder.itemView).replace(" | ", ""));
        holder.itemView.performClick();
        assertEquals("Home Jersey | ", names(list));
        strip.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.performClick();
        assertEquals("Foam Finger | ", names(list));
        row(list, "Foam Finger").findViewById(R.id.list_btn_add).performClick();
        assertEquals("[1 | Foam Finger | $12.00 | ]", cart(menu));
    }

    @Test
    public void pullToRefreshReloadsTheItemsAndEmptiesTheCart() throws Exception {
        MainActivity menu = openMenu("11");
        final ListView list = (ListView) menu.findViewById(R.id.list);
        // The item object is kept so the refresh can be shown to replace it rather than reuse it.
        final Item before = (Item) list.getAdapter().getItem(position(list, "Loaded Nachos"));
        row(list, "Loaded Nachos").findViewById(R.id.list_btn_add).performClick();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) menu.findViewById(R.id.swipe_refresh_layout);
        // The refresh is started by hand: the refreshing flag is set, and the listener is read
        // from the layout's private field by reflection and called.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refreshing flag going back to false marks the reload as done.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return !swipe.isRefreshing();
            }
        });
        names(list);
        Item after = (Item) list.getAdapter().getItem(position(list, "Loaded Nachos"));
        // Compares references, so the item is a new object even though it has the same name.
        assertFalse(before == after);
        assertEquals("0", ((TextView) row(list, "Loaded Nachos").findViewById(R.id.list_total)).getText().toString());
        assertEquals("", cart(menu));
    }
}
