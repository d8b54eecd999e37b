package com.valtetro.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestClient;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Steps the campus tests share: the campus screen, list rows and map state. */
final class CampusSteps {

    static final String CAMPUS_ID = "3";

    private CampusSteps() {
    }

    /** The campus as VenueFragment passes it to RestaurantsActivity. */
    static Venue campus(Application app) throws Exception {
        return RestClient.getVenueApi(app).getVenue(CAMPUS_ID, CartSteps.TOKEN).execute().body();
    }

    /** Configured app, RestaurantsActivity for the campus with its restaurants loaded. */
    static RestaurantsActivity restaurants() throws Exception {
        Application app = TestApp.configured();
        Intent intent = new Intent(app, RestaurantsActivity.class);
        intent.putExtra("stadium", campus(app));
        final RestaurantsActivity activity = Robolectric.buildActivity(RestaurantsActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return names(list(activity)).size() > 0;
            }
        });
        return activity;
    }

    /** Taps the restaurant in RestaurantsActivity's list and opens the screen it starts. */
    static RestaurantFoodListActivity open(RestaurantsActivity restaurants, String name) throws Exception {
        row(list(restaurants), name).performClick();
        return (RestaurantFoodListActivity) next(restaurants.getApplication());
    }

    /** The first RecyclerView under a view. */
    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All texts of a RecyclerView laid out tall enough for every row. */
    static String shown(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (View row : rows(list)) {
            sb.append(TestApp.texts(row));
        }
        return sb.toString();
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.restaurants_list_frame)).getChildAt(0);
    }

    /** Lays the list out tall enough for every row and returns its rows. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts of the rows' views with the given id, in list order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (View row : rows(list)) {
            TextView view = (TextView) row.findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    static List<String> names(RecyclerView list) {
        return texts(list, R.id.restaurant_name);
    }

    static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            if (TestApp.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + TestApp.texts(list));
    }

    /** Builds the activity the app started last. */
    static Activity next(Application app) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    /** EditCampusCardActivity as SelectMultipleCardsActivity opens it (new card for the campus), or for a stored card; schools loaded. */
    static EditCampusCardActivity editCard(Application app, String cardId) throws Exception {
        Intent intent = new Intent(app, EditCampusCardActivity.class);
        if (cardId == null) {
            intent.putExtra(EditCampusCardActivity.EXTRA_CAMPUS_ID, Long.parseLong(CAMPUS_ID));
        } else {
            intent.putExtra(EditCampusCardActivity.EXTRA_CAMPUS_CARD, cardId);
        }
        final EditCampusCardActivity activity = Robolectric.buildActivity(EditCampusCardActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return activity.findViewById(R.id.campus_card_school_loading).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** Fills the card form and taps Save. */
    static void fillCard(Activity activity, String school, String idNumber, String email, String number) throws Exception {
        AccountSteps.type(activity, R.id.campus_card_school, school);
        AccountSteps.type(activity, R.id.campus_card_id_number, idNumber);
        AccountSteps.type(activity, R.id.campus_card_email, email);
        AccountSteps.type(activity, R.id.campus_card_number, number);
        activity.findViewById(R.id.campus_card_save).performClick();
        CartSteps.idle();
    }

    /** Adds a card through EditCampusCardActivity and waits until it is saved; returns the screen. */
    static EditCampusCardActivity addCard(Application app, String number) throws Exception {
        final EditCampusCardActivity activity = editCard(app, null);
        fillCard(activity, "Westlake University", "4711", "student@westlake.edu", number);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    /** Waits until the app starts a screen of the given class (skipping others) and returns its intent. */
    static Intent started(final Application app, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                    if (cls.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** In the card picker the cart opened for result: picks the card, confirms, and hands the result back to the menu. */
    static void pickCard(Activity menu, Intent pickerIntent, String card) throws Exception {
        SelectMultipleCardsActivity picker = Robolectric.buildActivity(SelectMultipleCardsActivity.class, pickerIntent).setup().get();
        row((RecyclerView) picker.findViewById(R.id.cardsListView), card).performClick();
        picker.findViewById(R.id.confirm_button).performClick();
        CartSteps.idle();
        shadowOf(menu).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The cart drawer's lines, laid out. */
    static String cartLines(Activity menu) {
        ListView list = (ListView) CartSteps.cart(menu).getView().findViewById(R.id.cart_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return TestApp.texts(list);
    }

    /** The map stand-in's state (markers, listeners) behind a MapView. */
    static GoogleMap map(MapView view) throws Exception {
        return (GoogleMap) field(MapView.class, "mMap").get(view);
    }

    static Object state(GoogleMap map, String name) throws Exception {
        return field(GoogleMap.class, name).get(map);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
