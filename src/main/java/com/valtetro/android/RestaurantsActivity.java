/*
 * Loads a venue's vendors from the REST API and shows them in two fragments: a list and a map,
 * switched by tabs. Choosers opened on the support fragment back stack let the user pick food
 * types and one sort order. Each choice runs a FilterRestaurantsTask that sorts and filters a copy
 * of the loaded vendors and gives the result to both fragments. The unfiltered vendors, the
 * parallel label and selection arrays and the one running task are shared by the callbacks. A
 * vendor picked on the map narrows the list to that one vendor until nothing is selected or the
 * list tab is shown again.
 */
package com.valtetro.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.configuration.styles.GeneralStyle;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.OptionsChooserFragment;
import com.valtetro.android.fragments.RestaurantsListFragment;
import com.valtetro.android.fragments.RestaurantsMapFragment;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.rest.util.FoodTypesLoadingHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit2.Response;

/**
 * Registers itself as the tab listener and as the receiver of chooser results, so tab switches and
 * option picks both arrive here.
 */
public class RestaurantsActivity extends MenuBaseActivity implements TabLayout.OnTabSelectedListener, OptionsChooserFragment.OnOptionsSelectedListener {
    /**
     * Tag of the sort-order chooser fragment; onOptionsSelected switches on the fragment tag to
     * tell the two choosers apart.
     */
    public static final String ORDER_TYPE_TAG = "orderType";
    private static final String RESTAURANT_TYPES_TAG = "restaurantTypes";
    /**
     * Both choosers share this back stack name, so opening one pops whichever chooser is already
     * open.
     */
    private static final String OPTIONS_CHOOSER_BACK_STACK = "optionsChooser";

    private Venue mCampus;
    private TabLayout mTabLayout;
    private FrameLayout mMapFrame;
    private FrameLayout mListFrame;
    /**
     * Height in pixels the list frame shrinks to while the map tab is shown.
     */
    private int mMinListHeight;
    /**
     * Food-type labels, with the "all" entry at index 0; first read from resources, then rebuilt
     * from the loaded vendors' food types.
     */
    private String[] restaurantTypes;
    /**
     * Parallel to restaurantTypes: entry i tells whether label i is selected.
     */
    private boolean[] selectedRestaurantTypes;
    /**
     * Sort-order labels; the task maps the index of the first selected entry to a comparator: 0
     * distance, 1 rating, 2 votes, 3 name ascending, 4 name descending.
     */
    private String[] filterTypes;
    private boolean[] selectedSortingOptions;
    private TextView restaurantFoodTypesButton;
    private TextView restaurantFilterTypeButton;
    /**
     * At most one live task: each new run cancels the previous one first.
     */
    private FilterRestaurantsTask filterTask;
    /**
     * Unfiltered vendors from the last successful load; stays null until a load succeeds.
     */
    private ArrayList<Counter> mRestaurants;
    private FloatingActionButton refreshButton;
    private RestaurantsListFragment mListFragment;
    private RestaurantsMapFragment mMapFragment;
    /**
     * Id of the vendor picked on the map, or 0 when none is picked.
     */
    private long mSelectedRestaurantId;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside the client app, the menu proxy wraps the layout with its navigation when one is
        // set.
        if(!AppUtil.isClientApp(this) && mMenuProxy != null){
            mMenuProxy.setContentViewWithNavigation(this,  R.layout.activity_restaurants);
        } else {
            setContentView(R.layout.activity_restaurants);
        }
        initViews();

        // Must be non-null: its id and name are read by loadRestaurants and initActionBar.
        mCampus = getIntent().getParcelableExtra("stadium");

        mListFragment = RestaurantsListFragment.createInstance(mCampus);
        mMapFragment = new RestaurantsMapFragment();
        // List and map go into the platform fragment manager, while choosers use the support
        // manager, so popping the chooser back stack never removes them.
        getFragmentManager().beginTransaction()
                .add(R.id.restaurants_list_frame, mListFragment)
                .add(R.id.restaurants_map_frame, mMapFragment)
                .commit();
        mListFragment.setOnRestaurantSelectedListener(mOnListRestaurantSelectedListener);
        mMapFragment.setOnRestaurantSelectedListener(mOnMapRestaurantSelectedListener);

        mListFrame = ((FrameLayout) findViewById(R.id.restaurants_list_frame));
        mMapFrame = ((FrameLayout) findViewById(R.id.restaurants_map_frame));

        // The map tab starts selected, so drags on the map are kept from moving the sliding menu.
        getSlidingMenu().addIgnoredView(mMapFrame);

        mMinListHeight = getResources().getDimensionPixelSize(R.dimen.row_restaurant_list_height);
        // Asynchronous; the progress bar is not shown for this first load, only for refreshes.
        loadRestaurants();
        new FoodTypesLoadingHelper(this, mCampus).enhanceWithFoodTypes();
        // Run after mCampus is read, since the title is the venue's name.
        initActionBar();
    }

    @Override
    protected void onLogout() {

    }

    @Override
    protected void onLogin() {

    }

    @Override
    protected void stopAdavertisingBeacon() {

    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartinfo) {

    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {

    }

    /**
     * Toggles only while the secondary menu is open; toggling when it is closed would open it.
     */
    @Override
    public void closeSlidingMenu(){
        if(getSlidingMenu().isSecondaryMenuShowing()){
            getSlidingMenu().toggle();
        }
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartinfo) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling makes AsyncTask skip onPostExecute, so no result is delivered to the
        // fragments after the activity stops.
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
    }

    private void initActionBar(){
        actionBarSetupHelper.setActionBarTitle(mCampus.getName());
        // Client app: the hamburger opens the left sliding menu, which can be dragged from
        // anywhere on the screen.
        if(AppUtil.isClientApp(this)){
            actionBarSetupHelper.showHamburgerMenu();
            getSlidingMenu().setMode(SlidingMenu.LEFT);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        setupActionBarButtonColorsIfTheyExist();
        if(!AppUtil.isClientApp(this)){
            initActionBarBasedOnProxy();
        }
    }

    /**
     * Picks the left action-bar button: the menu proxy's drawer first, else the back proxy's close
     * button, else the action bar is hidden.
     */
    private void initActionBarBasedOnProxy(){
        if(mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMenuProxy.handleNavigationDrawer(RestaurantsActivity.this);
                }
            });
        } else if(mOnBackProxy != null){
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnBackProxy.onNavigationPress(RestaurantsActivity.this);
                }
            });
        } else {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }

    private void initViews() {

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // The list tab is added unselected and the map tab selected; the listener is set only
        // afterwards, so this initial selection does not call onTabSelected.
        mTabLayout.addTab(mTabLayout.newTab()
                .setIcon(R.drawable.ic_tab_list_selector)
                .setText(R.string.tab_title_list), false);

        mTabLayout.addTab(mTabLayout.newTab()
                .setIcon(R.drawable.ic_tab_map_selector)
                .setText(R.string.tab_title_map), true);

        mTabLayout.setOnTabSelectedListener(this);

        restaurantTypes = getResources().getStringArray(R.array.restaurant_types);
        selectedRestaurantTypes = new boolean[restaurantTypes.length];
        // Index 0 is the "all" entry, selected by default.
        selectedRestaurantTypes[0] = true;

        restaurantFoodTypesButton = (TextView) findViewById(R.id.restaurants_food_type_label);

        final View btn = findViewById(R.id.restaurants_food_type_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OptionsChooserFragment optionsChooserFragment
                        = OptionsChooserFragment.createInstance(restaurantTypes, selectedRestaurantTypes, 2, true);

                // Pops any chooser already open, inclusive, so only one chooser is on the back
                // stack at a time.
                getSupportFragmentManager().popBackStack(OPTIONS_CHOOSER_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The fragment tag RESTAURANT_TYPES_TAG is what onOptionsSelected later switches
                // on.
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.grow_from_topleft_to_bottomright, R.anim.shrink_from_bottom).
                        add(R.id.restaurants_main_frame, optionsChooserFragment, RESTAURANT_TYPES_TAG).
                        addToBackStack(OPTIONS_CHOOSER_BACK_STACK).commit();

            }
        });

        filterTypes = getResources().getStringArray(R.array.restaurant_orderings);
        selectedSortingOptions = new boolean[filterTypes.length];
        // The first ordering starts selected, which the task treats as sort by distance.
        selectedSortingOptions[0] = true;

        restaurantFilterTypeButton = (TextView) findViewById(R.id.restaurants_filter_type_label);

        findViewById(R.id.restaurants_filter_type_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsChooserFragment optionsChooserFragment
                        = OptionsChooserFragment.createInstance(filterTypes, selectedSortingOptions, 1, false);

                getSupportFragmentManager().popBackStack(OPTIONS_CHOOSER_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().
                                setCustomAnimations(R.anim.grow_from_topright_to_bottomleft, R.anim.shrink_from_bottom).
                                add(R.id.restaurants_main_frame, optionsChooserFragment, ORDER_TYPE_TAG).
                                addToBackStack(OPTIONS_CHOOSER_BACK_STACK).commit();

            }
        });

        final GeneralStyle generalStyle = ObmevexSession.getInstance(this).getColorConfigurator().getGeneral();
        refreshButton = (FloatingActionButton) findViewById(R.id.refresh);
        // Tints the refresh button with the configured action bar colors.
        refreshButton.setBackgroundTintList(ColorStateList.valueOf(generalStyle.getActionBarColor()));
        refreshButton.getDrawable().setColorFilter(AppUtil.getColorFilterWithColor(generalStyle.getActionBarTextColor()));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRestaurantsAndShowProgress();
            }
        });

        // The refresh button is hidden while any chooser is on the support back stack and shown
        // again once it is empty.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if(getSupportFragmentManager().getBackStackEntryCount() == 0){
                    refreshButton.setVisibility(View.VISIBLE);
                } else{
                    refreshButton.setVisibility(View.GONE);
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * The progress bar shown here is hidden by both the success and the failure callback.
     */
    private void loadRestaurantsAndShowProgress() {
        loadRestaurants();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadRestaurants() {
        // Requests the venue's vendors by campus id, sent as a string, with the session's API
        // token.
        RestClient.getVenueApi(this).getVendorsWithoutSeat(String.valueOf(mCampus.getId()), ObmevexSession.getInstance(RestaurantsActivity.this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<ArrayList<Counter>>() {
            @Override
            public void failure(String content, boolean networkError) {
                progressBar.setVisibility(View.GONE);
                if( ObmevexSession.getInstance(RestaurantsActivity.this).getObmevexSettings().getObmevexLogEnabled()) {
                    Log.d("OBMEVEX_SDK_LOG", "Get vendors failed");
                }
                // OK retries the load, without showing the progress bar; Cancel closes the
                // activity.
                AppUtil.showErrorDialog(content, RestaurantsActivity.this, new AppUtil.DialogListener() {
                    @Override
                    public void onOkClick() {
                        loadRestaurants();
                    }

                    @Override
                    public void onCancelClick() {
                        finish();
                    }
                });
            }

            @Override
            public void success(ArrayList<Counter> counters, Response<ArrayList<Counter>> response) {
                progressBar.setVisibility(View.GONE);
                if( ObmevexSession.getInstance(RestaurantsActivity.this).getObmevexSettings().getObmevexLogEnabled()) {
                    if(counters != null && counters.size() > 0){
                        Log.d("OBMEVEX_SDK_LOG", "Parsed " + counters.size() + " Vendors");
                    } else {
                        Log.d("OBMEVEX_SDK_LOG", "No Vendors Parsed");
                    }
                }

                // A null or empty result shows the vendors-closed message and closes the activity.
                if (counters != null && counters.size() > 0) {
                    mRestaurants = counters;

                    // A TreeSet sorts and de-duplicates the labels; vendors with {Pizza, Burgers}
                    // and {Burgers} give [Burgers, Pizza].
                    SortedSet<String> foodTypes = new TreeSet<>();
                    for (Counter restaurant : mRestaurants) {
                        foodTypes.addAll(restaurant.getFoodTypes());
                    }
                    final String[] previousRestaurantTypes = restaurantTypes;
                    final boolean[] previousSelectedRestaurantTypes = selectedRestaurantTypes;
                    // One extra slot for the "all" label at index 0, so the example gives [all,
                    // Burgers, Pizza].
                    restaurantTypes = new String[foodTypes.size()+1];
                    restaurantTypes[0] = getString(R.string.restaurant_types_all);
                    int index = 1;
                    for(String type : foodTypes){
                        restaurantTypes[index++] = type;
                    }

                    // Carries the old selection over by label, since indices move: Pizza selected
                    // at old index 3 becomes index 2 here. Labels that no longer exist are
                    // dropped; if nothing matches, no entry is true and the task then applies no
                    // type filter.
                    selectedRestaurantTypes = new boolean[restaurantTypes.length];
                    for(int i = 0; i < previousSelectedRestaurantTypes.length; ++i){
                        if(previousSelectedRestaurantTypes[i]){
                            final String type = previousRestaurantTypes[i];
                            for(int j = 0; j < restaurantTypes.length; j++){
                                if(type.equals(restaurantTypes[j])){
                                    selectedRestaurantTypes[j] = true;
                                    break;
                                }
                            }
                        }
                    }

                    updateSelectedFoodTypesLabel();

                    // Cancels a running task before starting a new one, so an older result cannot
                    // overwrite this one.
                    if (filterTask != null && !filterTask.isCancelled()) {
                        filterTask.cancel(true);
                    }

                    filterTask = new FilterRestaurantsTask();
                    // The two arrays arrive as params[0] and params[1] in doInBackground; the task
                    // reads the current restaurantTypes when it is constructed.
                    filterTask.execute(selectedRestaurantTypes, selectedSortingOptions);
                } else {
                    Toast.makeText(RestaurantsActivity.this, R.string.vendors_closed_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Reads the position from the tab layout rather than the passed tab; 0 is the list, 1 the
        // map.
        final int selectedTabIndex = mTabLayout.getSelectedTabPosition();
        switch (selectedTabIndex) {
            case 0: // list
                // A map pick has narrowed the list to one vendor, so the filter runs again to
                // refill the list with the filtered set.
                if(mSelectedRestaurantId > 0) {
                    if (filterTask != null && !filterTask.isCancelled()) {
                        filterTask.cancel(true);
                    }
                    filterTask = new FilterRestaurantsTask();
                    filterTask.execute(selectedRestaurantTypes, selectedSortingOptions);
                }
                mMapFrame.setVisibility(View.GONE);
                // Without the map on screen, drags may move the sliding menu again.
                getSlidingMenu().removeIgnoredView(mMapFrame);
                mListFrame.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
                break;
            case 1: // map
                mMapFrame.setVisibility(View.VISIBLE);
                getSlidingMenu().addIgnoredView(mMapFrame);
                // In map mode the list keeps only one row's height.
                mListFrame.getLayoutParams().height = mMinListHeight;
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onOptionsSelected(OptionsChooserFragment optionsChooserFragment, boolean[] selectedOptions) {
        // The fragment tag names which chooser returned: food types or sort order.
        final String tag = optionsChooserFragment.getTag();
        final Bundle arguments = optionsChooserFragment.getArguments();
        // Option labels come from the fragment's arguments; selectedOptions is parallel to this
        // array.
        final CharSequence[] options = arguments.getCharSequenceArray("OptionsChooserFragment.OPTIONS");
        switch (tag) {
            case RESTAURANT_TYPES_TAG:
                // Starts at 1 to see whether any specific type was picked; with none, e.g. [false,
                // false, false], the selection resets to [true, false, false], "all" only.
                boolean typeSelected = false;
                for (int i = 1; i < selectedOptions.length; ++i) {
                    typeSelected = selectedOptions[i];
                    if(typeSelected){
                        break;
                    }
                }
                if (!typeSelected) {
                    selectedRestaurantTypes = new boolean[selectedRestaurantTypes.length];
                    selectedRestaurantTypes[0] = true;
                } else {
                    // Matches each option to restaurantTypes by label, because the list may have
                    // been rebuilt after the chooser opened. Index 0 is copied too, so picking all
                    // plus Pizza leaves index 0 true and the task then skips type filtering.
                    for (int i = 0; i < selectedOptions.length; ++i) {
                        final CharSequence option = options[i];
                        for(int j = 0; j < restaurantTypes.length; j++){
                            if(option.equals(restaurantTypes[j])){
                                selectedRestaurantTypes[j] = selectedOptions[i];
                                break;
                            }
                        }
                    }
                }
                updateSelectedFoodTypesLabel();
                break;
            case ORDER_TYPE_TAG:
                // The chooser's array is used as is; the label shows the first selected ordering.
                selectedSortingOptions = selectedOptions;
                for (int i = 0; i < selectedSortingOptions.length; ++i) {
                    if (selectedSortingOptions[i]) {
                        restaurantFilterTypeButton.setText(options[i]);
                        break;
                    }
                }
                break;
        }

        // Either chooser reruns the filter; the pop then closes the chooser.
        if (filterTask != null && !filterTask.isCancelled()) {
            filterTask.cancel(true);
        }
        filterTask = new FilterRestaurantsTask();
        filterTask.execute(selectedRestaurantTypes, selectedSortingOptions);
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Joins the selected labels in array order, e.g. "Burgers, Pizza"; with nothing selected the
     * label becomes empty.
     */
    private void updateSelectedFoodTypesLabel() {
        final StringBuilder selectedTypes = new StringBuilder();
        for (int i = 0; i < selectedRestaurantTypes.length; ++i) {
            if (selectedRestaurantTypes[i]) {
                if (selectedTypes.length() != 0) {
                    selectedTypes.append(", ");
                }
                selectedTypes.append(restaurantTypes[i]);
            }
        }
        restaurantFoodTypesButton.setText(selectedTypes.toString());
    }

    /**
     * Map picks narrow the list to the tapped vendor, looked up by id in the unfiltered list; ids
     * not found there change nothing.
     */
    private final RestaurantsMapFragment.OnRestaurantSelectedListener mOnMapRestaurantSelectedListener = new RestaurantsMapFragment.OnRestaurantSelectedListener() {

        @Override
        public void onRestaurantSelected(long restaurantId) {
            for (Counter counter : mRestaurants) {
                if (counter.getId() == restaurantId) {
                    mSelectedRestaurantId = restaurantId;
                    // A one-element mutable list holding only the picked vendor.
                    mListFragment.setRestaurants(new ArrayList<>(Arrays.asList(new Counter[]{counter})));
                    break;
                }
            }
        }

        @Override
        public void onNothingSelected() {
            mSelectedRestaurantId = 0;
            // Restores the full unfiltered list to the list fragment; the type filter and sort are
            // not applied again here.
            mListFragment.setRestaurants(mRestaurants);
        }
    };

    private final RestaurantsListFragment.OnRestaurantSelectedListener mOnListRestaurantSelectedListener = new RestaurantsListFragment.OnRestaurantSelectedListener() {
        // Kept so a new closed-vendor message replaces the previous one instead of queuing behind
        // it.
        private Toast currentToast = null;

        @Override
        public void onRestaurantSelected(View v, Counter selectedRestaurant) {

            // Status 0 shows the closed message; any other status opens the vendor's food list.
            if (selectedRestaurant.getStatus() != 0) {

                final ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        RestaurantsActivity.this, v, "restaurantInfo");
                final Intent showFoodList = new Intent(RestaurantsActivity.this, RestaurantFoodListActivity.class);
                // Copies all extras from this activity's intent, including "stadium", then adds
                // the vendor as "counter"; the tapped view is shared in the transition as
                // "restaurantInfo".
                showFoodList.putExtras(RestaurantsActivity.this.getIntent());
                showFoodList.putExtra("counter", selectedRestaurant);
                ActivityCompat.startActivity(RestaurantsActivity.this, showFoodList, optionsCompat.toBundle());
            } else {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(getApplicationContext(), getString(R.string.closed, selectedRestaurant.getName()), Toast.LENGTH_LONG);
                currentToast.show();
            }
        }
    };

    /**
     * Sorts by straight-line distance from the user; a vendor at latitude 0 and longitude 0 counts
     * as having no position and goes last. Both one-element result arrays are reused on every
     * compare, so each instance serves one sort on one thread.
     */
    private static final class DistanceComparator implements Comparator<Counter> {
        private final Location userLocation;
        private final float[] lDistance;
        private final float[] rDistance;

        private DistanceComparator(Location userLocation) {
            this.userLocation = userLocation;
            lDistance = new float[1];
            rDistance = new float[1];
        }

        @Override
        public int compare(Counter lhs, Counter rhs) {
            // With no user location or missing campus info, vendors compare equal;
            // Collections.sort is stable, so they keep their loaded order.
            if (userLocation == null || lhs.getCampus_info() == null || rhs.getCampus_info() == null) {
                return 0;
            }

            // Two vendors without a position compare equal.
            if(lhs.getCampus_info().getLatitude() == 0 && lhs.getCampus_info().getLongitude() == 0 &&
              rhs.getCampus_info().getLatitude() == 0 && rhs.getCampus_info().getLongitude() == 0){
                return 0;
            }
            else {
                if(lhs.getCampus_info().getLatitude() == 0 && lhs.getCampus_info().getLongitude() == 0){
                    // Example: lhs has no position and rhs is 500 m away, so MAX_VALUE against 500
                    // is positive and lhs sorts after rhs.
                    lDistance[0] = Float.MAX_VALUE;
                } else {
                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                            lhs.getCampus_info().getLatitude(), lhs.getCampus_info().getLongitude(),
                            lDistance);
                }

                if(rhs.getCampus_info().getLatitude() == 0 && rhs.getCampus_info().getLongitude() == 0){
                    rDistance[0] = Float.MAX_VALUE;
                } else {
                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                            rhs.getCampus_info().getLatitude(), rhs.getCampus_info().getLongitude(),
                            rDistance);
                }
                return Float.compare(lDistance[0], rDistance[0]);
                }
        }
    }

    /**
     * Sorts by ranking, highest first.
     */
    private static class RatingComparator implements Comparator<Counter>{
        @Override
        public int compare(Counter lhs, Counter rhs) {
            // A vendor without campus info sorts after all vendors that have it.
            if (lhs.getCampus_info() == null) {
                return rhs.getCampus_info() == null ? 0 : 1;
            }
            if (rhs.getCampus_info() == null) {
                return -1;
            }
            // Negating reverses the order: 4.5 against 3.0 gives 1, negated to -1, so the 4.5
            // vendor comes first.
            return -Float.valueOf(lhs.getCampus_info().getRanking()).compareTo(rhs.getCampus_info().getRanking());
        }
    }

    /**
     * Sorts by vote count, most first, with the same null handling as rating.
     */
    private static class VotesComparator implements Comparator<Counter>{
        @Override
        public int compare(Counter lhs, Counter rhs) {
            if (lhs.getCampus_info() == null) {
                return rhs.getCampus_info() == null ? 0 : 1;
            }
            if (rhs.getCampus_info() == null) {
                return -1;
            }

            // Example: 120 against 80 votes gives 1, negated to -1, so 120 comes first.
            return -Integer.valueOf(lhs.getCampus_info().getVotes()).compareTo(rhs.getCampus_info().getVotes());
        }
    }

    /**
     * Sorts by name with String.compareTo, which compares character values and so is
     * case-sensitive.
     */
    private static class NameComparator implements Comparator<Counter> {
        private final boolean ascending;

        public NameComparator(boolean asc) {
            this.ascending = asc;
        }


        @Override
        public int compare(Counter lhs, Counter rhs) {
            final int i = lhs.getName().compareTo(rhs.getName());
            // Descending flips the sign: "Cafe" against "Deli" is negative ascending and positive
            // descending.
            return (ascending ? 1 : -1) * i;
        }
    }

    /**
     * Runs the sort and type filter off the main thread, then gives the result to both fragments
     * on the main thread.
     */
    private class FilterRestaurantsTask extends AsyncTask<boolean[], Void, ArrayList<Counter>> {
        /**
         * Captures the label array on the main thread when the task is built, so indices match the
         * selection array passed to execute.
         */
        private final String[] restaurantTypes = RestaurantsActivity.this.restaurantTypes;

        @Override
        protected ArrayList<Counter> doInBackground(boolean[]... params) {
            final boolean[] selectedRestaurantTypes = params[0];
            final boolean[] selectedSortingOption = params[1];
            ArrayList<Counter> result;

            // With no vendors the result is an empty list, which triggers the no-results message.
            if (mRestaurants == null || mRestaurants.isEmpty()) {
                result = new ArrayList<>();
            } else {
                // Cancellation is checked between stages; a cancelled task's null result never
                // reaches onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                // Index of the first selected ordering, or -1 if none, which leaves the loaded
                // order.
                int selectedFilter = -1;
                for (int i = 0; i < selectedSortingOption.length; ++i) {
                    if (selectedSortingOption[i]) {
                        selectedFilter = i;
                        break;
                    }
                }

                Comparator<Counter> sorterImpl = null;
                switch (selectedFilter) {
                    // Distance sorting needs both location permissions; without them no comparator
                    // is set and the order stays as loaded. The passive provider's last location
                    // may be null, in which case every pair compares equal.
                    case 0:

                        //check for permissions before reading the device location
                        if (ActivityCompat.checkSelfPermission(RestaurantsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                &&
                           ActivityCompat.checkSelfPermission(RestaurantsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            sorterImpl = new DistanceComparator(((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                        }
                        break;
                    case 1:
                        sorterImpl = new RatingComparator();
                        break;
                    case 2:
                        sorterImpl = new VotesComparator();
                        break;
                    case 3:
                        sorterImpl = new NameComparator(true);
                        break;
                    case 4:
                        sorterImpl = new NameComparator(false);
                        break;
                }

                if (isCancelled()) {
                    return null;
                }
                // Sorts a copy, so the order of mRestaurants, which the map listener uses, is not
                // changed.
                result = new ArrayList<>(mRestaurants);
                if (sorterImpl != null) {
                    Collections.sort(result, sorterImpl);
                }

                if (isCancelled()) {
                    return null;
                }
                // Collects the chosen labels only when "all" is unselected; an empty set means no
                // type filtering.
                final Collection<String> selectedTypes = new HashSet<>();
                if(!selectedRestaurantTypes[0]){
                    for(int i = 1; i < selectedRestaurantTypes.length; i++){
                        if(selectedRestaurantTypes[i]){
                            selectedTypes.add(restaurantTypes[i]);
                        }
                    }
                }
                if (!selectedTypes.isEmpty()) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Drops vendors sharing no food type with the selection: with {Pizza} chosen,
                    // a {Burgers} vendor is removed. They are gathered first and removed after the
                    // loop so indices stay valid.
                    Set<Counter> trash = new HashSet<>();
                    for (int i = 0; i < result.size(); ++i) {
                        if (Collections.disjoint(selectedTypes, result.get(i).getFoodTypes())) {
                            trash.add(result.get(i));
                        }

                    }
                    result.removeAll(trash);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Counter> restaurants) {
            super.onPostExecute(restaurants);
            // Repeats the cancellation check before touching the fragments.
            if (!isCancelled()) {
                mListFragment.setRestaurants(restaurants);
                mMapFragment.setRestaurants(restaurants);
                // Shows a message when the filter leaves no vendors.
                if (restaurants.isEmpty()) {
                    Toast.makeText(mListFragment.getActivity(), R.string.message_no_restaurants_for_filter, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
