/*
 * Drives RestaurantsActivity under Robolectric. It covers the map tab's pins and how they narrow
 * the list, the list tab's rows and walking times, the closed and open tap paths, and the sort and
 * food type choosers. The map's markers and click listener are read from the GoogleMap's private
 * state through CampusSteps.state, and a pin tap is made by calling that listener directly. The
 * helpers choose and waitForNames open a chooser dialog, tick its options and confirm, then poll
 * until the list shows exactly the expected names in order.
 */
package com.valtetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void mapAndListShowTheRestaurantsWithWalkingTimesAndOpenOnlyOpenOnes() throws Exception {
        final RestaurantsActivity activity = CampusSteps.restaurants();
        Application app = activity.getApplication();
        final RecyclerView list = CampusSteps.list(activity);

        // Map tab (the default): a pin per restaurant; a tapped pin narrows the list, a map tap shows all again.
        MapView mapView = (MapView) activity.getFragmentManager().findFragmentById(R.id.restaurants_map_frame).getView();
        GoogleMap map = CampusSteps.map(mapView);
        // The marker list and, below, the click listener are fetched by their private field names;
        // the four restaurants give four pins.
        List<Marker> markers = (List<Marker>) CampusSteps.state(map, "mMarkers");
        assertEquals(4, markers.size());
        for (Marker marker : markers) {
            // Only the pin titled "32" is tapped, which narrows the list to the single restaurant
            // behind it.
            if ("32".equals(marker.getTitle())) {
                ((GoogleMap.OnMarkerClickListener) CampusSteps.state(map, "mOnMarkerClickListener")).onMarkerClick(marker);
            }
        }
        assertEquals(Arrays.asList("Taco Truck"), CampusSteps.names(list));
        // A tap on the map view itself clears the pin filter and all four restaurants return.
        mapView.performClick();
        assertEquals(4, CampusSteps.names(list).size());

        // List tab: name, food types, votes and the walking time from the bound travel-time service.
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        assertEquals(View.GONE, activity.findViewById(R.id.restaurants_map_frame).getVisibility());
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // Walking times come back from the travel-time service asynchronously; the wait
                // ends once the joined distance texts split into five pieces on "min walk", as
                // they do when all four rows show a time.
                return CampusSteps.texts(list, R.id.restaurant_distance).toString().split("min walk").length == 5;
            }
        });
        String noodles = TestApp.texts(CampusSteps.row(list, "Noodle House"));
        assertTrue(noodles, noodles.contains("Asian, Drinks") && noodles.contains("128"));

        // A closed restaurant is refused with a toast; an open one opens its menu with the campus.
        CampusSteps.row(list, "Coffee Corner").performClick();
        // A closed restaurant gets a toast naming it and starts nothing.
        assertEquals("Coffee Corner is closed right now.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        CampusSteps.row(list, "Noodle House").performClick();
        // An open restaurant starts its menu with the vendor as "counter" and the campus as
        // "stadium".
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RestaurantFoodListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Noodle House", ((Counter) next.getParcelableExtra("counter")).getName());
        assertEquals("Westlake University", ((Venue) next.getParcelableExtra("stadium")).getName());
    }

    @Test
    public void sortOrdersAndFoodTypeFilterReorderAndNarrowTheList() throws Exception {
        final RestaurantsActivity activity = CampusSteps.restaurants();
        final RecyclerView list = CampusSteps.list(activity);
        // With no choice made, the list stays in its default order.
        waitForNames(list, "Campus Deli", "Noodle House", "Coffee Corner", "Taco Truck"); // nearest first

        // Each choose call confirms the dialog; the new order arrives asynchronously, so
        // waitForNames polls for it.
        choose(activity, R.id.restaurants_filter_type_button, RestaurantsActivity.ORDER_TYPE_TAG, "Rating");
        waitForNames(list, "Coffee Corner", "Noodle House", "Taco Truck", "Campus Deli");
        choose(activity, R.id.restaurants_filter_type_button, RestaurantsActivity.ORDER_TYPE_TAG, "Name Z–A");
        waitForNames(list, "Taco Truck", "Noodle House", "Coffee Corner", "Campus Deli");

        // "All" unticked and a type ticked filters by that type; "All" ticked again shows every restaurant.
        choose(activity, R.id.restaurants_food_type_button, "restaurantTypes", "All", "Mexican");
        // With All unticked and Mexican ticked, only the one restaurant of that type is left.
        waitForNames(list, "Taco Truck");
        assertEquals("Mexican", CartSteps.text(activity.getWindow().getDecorView(), R.id.restaurants_food_type_label));
        // Tapping All again ticks it, which lifts the type filter and brings back every
        // restaurant, still in the last chosen order, Name Z–A.
        choose(activity, R.id.restaurants_food_type_button, "restaurantTypes", "All");
        waitForNames(list, "Taco Truck", "Noodle House", "Coffee Corner", "Campus Deli");
    }

    /** Opens a chooser with its button, taps the options and confirms. */
    private static void choose(RestaurantsActivity activity, int button, String tag, String... taps) throws Exception {
        activity.findViewById(button).performClick();
        // The condition is always true, so waitFor returns at its first check.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return true;
            }
        });
        // The chooser is found by its fragment tag; options are tapped in the order given, so
        // ticks and unticks follow the taps list.
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView options = (RecyclerView) chooser.getView().findViewById(R.id.options_recycler_view);
        for (String option : taps) {
            CampusSteps.row(options, option).performClick();
        }
        // android.R.id.button1 is the dialog's positive button, which applies the choice.
        chooser.getView().findViewById(android.R.id.button1).performClick();
    }

    private static void waitForNames(final RecyclerView list, final String... names) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                // The comparison is exact and ordered, so both the filter and the sort are checked
                // at once; waitFor keeps polling until it holds.
                return CampusSteps.names(list).equals(Arrays.asList(names));
            }
        });
    }
}
