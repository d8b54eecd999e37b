/*
 * Drives RestaurantFoodListActivity end to end under Robolectric against the test server. It
 * covers a restaurant's menu header, its item list grouped by food type, adding to the cart, the
 * food type grid, the info panel and opening an item's details. CampusSteps opens screens and
 * reads rows, CartSteps reads texts and idles, and TestApp.waitFor polls for results that arrive
 * asynchronously. The other two tests build the screen straight from an Intent carrying "stadium"
 * and "counter" extras: once with the vendor's campus info removed, once with its hours moved so
 * it is closed.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RestaurantFoodListActivityTest {

    @Test
    public void openRestaurantShowsItemsByFoodTypeFiltersShowsInfoAndDetails() throws Exception {
        // Opens the named restaurant's menu from the restaurants screen, as a user would.
        final RestaurantFoodListActivity menu = CampusSteps.open(CampusSteps.restaurants(), "Noodle House");
        Application app = menu.getApplication();
        final RecyclerView items = CampusSteps.recycler(menu.findViewById(R.id.itemsList));
        // Both the item rows and the walking time load in the background; waiting on both keeps
        // the later header and list checks from reading a half-filled screen.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return CampusSteps.shown(items).contains("Ramen")
                        && CartSteps.text(menu.getWindow().getDecorView(), R.id.restaurant_distance).contains("min walk");
            }
        });
        // An open restaurant shows no closed notice, so no dialog has been shown at all at this
        // point.
        assertEquals("no closed notice", null, ShadowDialog.getLatestDialog());
        String header = TestApp.texts(menu.getWindow().getDecorView());
        // The header string joins every text on the screen, so one check covers the name, the food
        // types and the vote count 128.
        assertTrue(header, header.contains("Noodle House") && header.contains("Asian, Drinks") && header.contains("128"));
        String shown = CampusSteps.shown(items);
        // The pattern fixes the order: each food type header is followed by its own items, Asian
        // with Dumplings and Ramen before Drinks with Bubble Tea.
        assertTrue(shown, shown.matches(".*Asian.*Dumplings.*Ramen.*Drinks.*Bubble Tea.*"));

        // Adding from the list counts the item.
        CampusSteps.row(items, "Dumplings").findViewById(R.id.list_btn_add).performClick();
        // One tap on the add button raises the row's total to 1 and puts a matching line in the
        // cart.
        assertEquals("1", CartSteps.text(CampusSteps.row(items, "Dumplings"), R.id.list_total));
        assertTrue(CampusSteps.cartLines(menu).contains("Dumplings"));

        // Food type filter: the grid offers the loaded types; picking one shows only its items.
        menu.findViewById(R.id.restaurants_food_type_button).performClick();
        // Idling runs the pending main-thread work so the type grid is in content_frame before it
        // is read.
        CartSteps.idle();
        RecyclerView types = CampusSteps.recycler(menu.findViewById(R.id.content_frame));
        // The grid lists All first, then only the food types found among the loaded items, each
        // text followed by the " | " separator.
        assertEquals("All | Asian | Drinks | ", CampusSteps.shown(types));
        CampusSteps.row(types, "Drinks").performClick();
        // Filtering is applied asynchronously, so the test waits until Ramen, an Asian item, has
        // left the list.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return !CampusSteps.shown(items).contains("Ramen");
            }
        });
        assertTrue(CampusSteps.shown(items).contains("Bubble Tea"));
        // The label next to the food type button shows the chosen type.
        assertEquals("Drinks", CartSteps.text(menu.getWindow().getDecorView(), R.id.restaurants_food_type_label));

        // Info panel: address, open now and the week's hours.
        menu.findViewById(R.id.info_open_close_btn).performClick();
        CartSteps.idle();
        String info = TestApp.texts(menu.findViewById(R.id.content_frame));
        // The info panel takes content_frame in place of the grid; "Open now: " and a "Monday: "
        // line show that the week's hours are listed.
        assertTrue(info, info.contains("2400 Campus Way") && info.contains("Open now: ") && info.contains("Monday: "));

        // An item with options opens its details.
        menu.findViewById(R.id.info_open_close_btn).performClick();
        // The info panel is closed first, then "All" in the grid restores the full list so Ramen
        // can be tapped.
        menu.findViewById(R.id.restaurants_food_type_button).performClick();
        CartSteps.idle();
        CampusSteps.row(CampusSteps.recycler(menu.findViewById(R.id.content_frame)), "All").performClick();
        CartSteps.idle();
        CampusSteps.row(items, "Ramen").performClick();
        // The tap starts ItemDetailsActivity through the application, so the intent is read from
        // the application's shadow; the tapped Item travels as the "clicked_item" parcelable.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Ramen", ((Item) details.getParcelableExtra("clicked_item")).getName());
    }

    /** A vendor without campus info (no hours, no place) still lists its items once location and travel service arrive. */
    @Test
    public void restaurantWithoutCampusInfoListsItsItems() throws Exception {
        Application app = TestApp.configured();
        // The menu is built straight from an Intent here instead of through the restaurants
        // screen.
        Intent intent = new Intent(app, RestaurantFoodListActivity.class);
        Counter noodles = CartSteps.vendor(app, CampusSteps.CAMPUS_ID, "31");
        // Reflection clears the private campus_info field, leaving a vendor with no hours and no
        // place.
        Field campusInfo = Counter.class.getDeclaredField("campus_info");
        campusInfo.setAccessible(true);
        campusInfo.set(noodles, null);
        intent.putExtra("stadium", CampusSteps.campus(app));
        intent.putExtra("counter", noodles);
        // setup() takes the activity through create, start and resume before returning.
        final RestaurantFoodListActivity menu = Robolectric.buildActivity(RestaurantFoodListActivity.class, intent).setup().get();
        final RecyclerView items = CampusSteps.recycler(menu.findViewById(R.id.itemsList));
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Passing means the list filled even though the hours and walking time had nothing
                // to work from.
                return CampusSteps.shown(items).contains("Dumplings");
            }
        });
    }

    @Test
    public void closedRestaurantSaysSoAndAddsNothing() throws Exception {
        Application app = TestApp.configured();
        Counter noodles = CartSteps.vendor(app, CampusSteps.CAMPUS_ID, "31");
        // Open one hour a day that does not hold the present hour (the server's hours are America/Los_Angeles time).
        int hour = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles")).get(Calendar.HOUR_OF_DAY);
        for (CampusInfo.OpenHours day : noodles.getCampus_info().getOpenHours()) {
            // Every day gets a one-hour window that misses the current hour and stays inside 0 to
            // 23: at hour 9 it is 11 to 12, at 11 it is 13 to 14, at 12 it is 9 to 10, at 15 it is
            // 12 to 13.
            day.setOpenHour(hour < 12 ? hour + 2 : hour - 3);
            day.setCloseHour(hour < 12 ? hour + 3 : hour - 2);
        }
        Intent intent = new Intent(app, RestaurantFoodListActivity.class);
        intent.putExtra("stadium", CampusSteps.campus(app));
        intent.putExtra("counter", noodles);
        final RestaurantFoodListActivity menu = Robolectric.buildActivity(RestaurantFoodListActivity.class, intent).setup().get();
        // The closed notice is shown while the activity is set up, so it is already the latest
        // dialog when setup() returns.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(notice.getWindow().getDecorView()).contains("This restaurant is closed now."));

        final RecyclerView items = CampusSteps.recycler(menu.findViewById(R.id.itemsList));
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Even when the restaurant is closed, its items still load and show.
                return CampusSteps.shown(items).contains("Dumplings");
            }
        });
        View dumplings = CampusSteps.row(items, "Dumplings");
        dumplings.findViewById(R.id.list_btn_add).performClick();
        // On a closed restaurant the add tap leaves the row's total at 0 and puts no line for the
        // item in the cart.
        assertEquals("0", CartSteps.text(CampusSteps.row(items, "Dumplings"), R.id.list_total));
        assertFalse(CampusSteps.cartLines(menu).contains("Dumplings"));
    }
}
