/*
 * Shows one food counter's menu as a list grouped under food-type headers, and lets the user
 * filter by type, change cart quantities and open item details. refreshItems fetches the items,
 * then a background task drops MIXER entries, sorts them, inserts headers and fills filterOptions;
 * onPostExecute stores the result in mAllItems and shows it, or hands it to FoodTypeFilteringTask
 * when a still-valid type is selected. Cart changes, details results and cart-info updates all
 * edit the shared mAllItems and refresh the list adapter. Travel time to the counter is requested
 * only once both the user location and the bound RouteTravelTimeService are available. Items can
 * be added only when the opening-hours check in initViews marks the counter open.
 */
package com.valtetro.android;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.FoodType;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.CartFragment;
import com.valtetro.android.fragments.FilterMenuItemTypeFragment;
import com.valtetro.android.fragments.ItemsListFragment;
import com.valtetro.android.fragments.RestaurantInfoFragment;
import com.valtetro.android.rest.util.FoodTypesLoadingHelper;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.RouteTravelTimeService;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestaurantFoodListActivity extends MenuBaseActivity implements FilterMenuItemTypeFragment.OnMenuItemTypeSelectedListener,
        FragmentManager.OnBackStackChangedListener, ServiceConnection {

    public static final String EXTRA_RESTAURANT = "counter";

    private static final String FILTER_MENU_TAG = "FILTER_MENU";
    private static final String INFO_PANEL_TAG = "RESTAURANT_INFO";
    /**
     * Request code for the item details screen; onActivityResult acts only on results that carry
     * it.
     */
    private static final int ITEM_DETAILS = 0xfad0;

    private MyLocation myLocation;
    private Location userLocation;
    private TextView mRestaurantDistance;
    private TextView restaurantFoodTypeLabel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Checkable mRestaurantInfoOpenCloseIndicator;
    private ItemsListFragment itemsListFragment;
    private CartFragment cartFragment;
    
    private RouteTravelTimeCalculator timeTravelCalculator;
    /**
     * True only when bindService in onCreate succeeded, so onDestroy unbinds only a connection
     * that exists.
     */
    private boolean mTravelServiceBound = false;

    /**
     * Food types that got a header in the last refresh, in list order; rebuilt on every refresh
     * and passed to the filter menu.
     */
    private ArrayList<FoodType> filterOptions = new ArrayList<FoodType>();

    /**
     * Set once in initViews from the opening hours; while false, add requests and item details
     * results are ignored.
     */
    private boolean mRestaurantOpen = false;
    
    /**
     * Type chosen in the filter menu; null means the full grouped list is shown, and it is cleared
     * on refresh if that type no longer has a header.
     */
    private FoodType currentFoodTypeSelected = null;

    @Override
    protected void onLogout() {
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartInfo) {
        // Zero every count first so items that left the cart stop showing a quantity.
        for(Item item: mAllItems) {
            item.setInCart(0);
        }
        ArrayList<ItemCart> cartItems = cartInfo.getCartItems();
        int cartsNumber = cartItems.size();
        // Items are matched by id, and the first list entry with that id takes the cart count;
        // e.g. a cart entry for id 7 with count 2 sets that item to 2 and leaves all others at 0.
        for (int i = 0; i < cartsNumber; i++) {
            Item itemInCart = cartItems.get(i).item;
            for (Item item : mAllItems) {
                if (itemInCart.getId() == item.getId()) {
                    item.setInCart(cartItems.get(i).getInCart());
                    break;
                }
            }
        }
        itemsListFragment.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {
    }

    @Override
    protected void stopAdavertisingBeacon() {
        // do nothing
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-client builds with a menu proxy wrap the layout in the proxy's navigation; otherwise
        // the plain layout is used.
        if (!AppUtil.isClientApp(this) && mMenuProxy != null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_restaurant_food_list);
        } else {
            setContentView(R.layout.activity_restaurant_food_list);
        }
        
        // Starts loading the venue's food types when they are absent; refreshItems works with or
        // without them.
        if (mStadium.getAvailableFoodTypes() == null) {
            FoodTypesLoadingHelper loadingHelper = new FoodTypesLoadingHelper(this, mStadium);
            loadingHelper.enhanceWithFoodTypes();
        }

        // initViews must run before forceRefreshItems because the refresh posts to
        // swipeRefreshLayout, which initViews assigns.
        initViews();
        itemsListFragment = new ItemsListFragment();
        // The list fragment goes into the same itemsList container that initViews uses as the
        // SwipeRefreshLayout.
        getSupportFragmentManager().beginTransaction().add(R.id.itemsList, itemsListFragment).commit();
        forceRefreshItems();

        itemsListFragment.setOnItemInteractionsListener(new ItemsListFragment.OnItemInteractionsListener() {
            @Override
            public void onAddItem(View itemRowView, Item item, int position) {
                // Taps on a closed counter do nothing; the user was already told it is closed when
                // the screen opened.
                if (mRestaurantOpen) {
                    // An item counts as alcohol if its type is MIXER_BUILT or its is_alcohol flag
                    // is 1.
                    boolean isAlcoholItem = "MIXER_BUILT".equals(item.getType()) || item.getIs_alcohol() == 1;
                    if (isAlcoholItem) {
                        if (AppUtil.isAdult(RestaurantFoodListActivity.this)) {
                            // An adult who has reached the drink limit gets a dialog and the count
                            // is not changed.
                            if (AppUtil.isDrinkLimitReached(RestaurantFoodListActivity.this, mCounter, mCartInfo)) {
                                DialogUtil.showDrinkLimitDialog(RestaurantFoodListActivity.this, mCounter, mCartInfo);
                            } else {
                                incrementItemInCart(item, position);
                            }
                        } else {
                            // A user not yet known as adult sees the restriction dialog; the item
                            // is added only if the dialog's button saves consent.
                            DialogUtil.showAlcoholRestrictionDialog(RestaurantFoodListActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (AppUtil.saveConsent(RestaurantFoodListActivity.this)) {
                                        incrementItemInCart(item, position);
                                    }
                                }
                            });
                        }
                    } else {
                        incrementItemInCart(item, position);
                    }
                }
            }

            // Updates the local count and the visible row, then forwards a one-unit ItemCart to
            // the cart fragment when one exists.
            private void incrementItemInCart(Item item, int position) {
                item.setInCart(item.getInCart() + 1);
                itemsListFragment.getAdapter().notifyItemChanged(position, item);
                if (cartFragment != null) {
                    cartFragment.onAddItemToCart(new ItemCart(item, 1.0, null, null, null));
                }
            }

            @Override
            public void onRemoveItem(View itemRowView, Item item, int position) {
                // Removal stops at zero, so the count never goes negative and the cart is not
                // asked to remove what the list does not show.
                if (item.getInCart() > 0) {
                    item.setInCart(item.getInCart() - 1);
                    itemsListFragment.getAdapter().notifyItemChanged(position, item);
                    if (cartFragment != null) {
                        cartFragment.onRemoveItemFromCart(new ItemCart(item, 1.0, null, null, null));
                    }
                }
            }

            @Override
            public void onSelectItem(View itemRowView, Item item, int position) {
                // Only items that allow details open the details screen; other taps are ignored.
                if (item.canShowDetails()) {
                    showItemDetailsView(item, itemRowView);
                }
            }
        });

        initActionBar();

        // The location callback stores the position and tries the travel-time request, which also
        // needs the service connection.
        myLocation = new MyLocation(this, new MyLocation.LocationResult() {

            @Override
            public void gotLocation(Location location) {
                userLocation = location;
                tryUpdateTimeTravelInfo();
            }

            @Override
            public void onServiceConnectionFinished(boolean successOrNot) {
                // do nothing
            }
        });
        myLocation.initLocationServices();
        // The result is kept so onDestroy can tell whether to unbind.
        mTravelServiceBound = bindService(new Intent(this, RouteTravelTimeService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The cart fragment is looked up by tag after creation; it may be absent, so every use
        // checks for null.
        cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(CartFragment.class.getSimpleName());
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private void initViews() {
        ImageView mRestaurantImage = (ImageView) findViewById(R.id.restaurant_image);
        TextView mRestaurantName = (TextView) findViewById(R.id.restaurant_name);
        TextView mRestaurantMenuTypes = (TextView) findViewById(R.id.restaurant_menu_types);
        mRestaurantDistance = (TextView) findViewById(R.id.restaurant_distance);
        TextView mRestaurantVotes = (TextView) findViewById(R.id.restaurant_votes);
        RatingBar mRestaurantRating = (RatingBar) findViewById(R.id.restaurant_rating);

        // The counter comes from the launching intent; name, rating, votes, types and image are
        // all read from it.
        Counter restaurant = getIntent().getParcelableExtra(EXTRA_RESTAURANT);
        mRestaurantName.setText(restaurant.getName());
        CampusInfo campusInfo = restaurant.getCampus_info();
        // Rating and votes are shown only when campus info exists; otherwise the views keep their
        // layout defaults.
        if (campusInfo != null) {
            mRestaurantRating.setRating(campusInfo.getRanking());
            mRestaurantVotes.setText("" + campusInfo.getVotes());
        }

        mRestaurantMenuTypes.setText(buildMenuTypesText(restaurant));
        String imageUrl;
        // With no counter image, the venue image from the stadium extra is shown instead.
        if (TextUtils.isEmpty(restaurant.getImage_url())) {
            Venue venue = getIntent().getParcelableExtra("stadium");
            imageUrl = venue.getImageUrl();
        } else {
            imageUrl = restaurant.getImage_url();
        }
        MImageLoader.displayImage(this, imageUrl, mRestaurantImage, R.drawable.event_stub, null, new MImageLoader
                .ColorTintTransformation(getResources().getColor(R.color.venue_bg)));

        restaurantFoodTypeLabel = (TextView) findViewById(R.id.restaurants_food_type_label);

        findViewById(R.id.restaurants_food_type_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the filter menu over the content on the back stack, so back or a selection
                // removes it.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_top, 0, 0, R.anim.slide_out_top)
                        .replace(R.id.content_frame, FilterMenuItemTypeFragment.newInstance(filterOptions), FILTER_MENU_TAG)
                        .addToBackStack(FILTER_MENU_TAG)
                        .commit();
            }
        });

        mRestaurantInfoOpenCloseIndicator = (Checkable) findViewById(R.id.info_open_close_indicator);
        findViewById(R.id.info_open_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator's new state decides the action: checked opens the info panel,
                // unchecked pops it with everything above it.
                mRestaurantInfoOpenCloseIndicator.toggle();
                if (mRestaurantInfoOpenCloseIndicator.isChecked()) {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_top, 0, 0, R.anim.slide_out_top)
                            .replace(R.id.content_frame, RestaurantInfoFragment.createInstance((Counter) getIntent
                                    ().getParcelableExtra(EXTRA_RESTAURANT)), INFO_PANEL_TAG)
                            .addToBackStack(INFO_PANEL_TAG)
                            .commit();
                } else {
                    getSupportFragmentManager().popBackStack(INFO_PANEL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.itemsList);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        // Hours are parsed only when campus info exists, but isNowOpen is read in both cases and
        // decides whether items can be added.
        RestaurantInfoFragment.OpenHoursParser openHoursParser = new RestaurantInfoFragment.OpenHoursParser(this);
        if (campusInfo != null) {
            openHoursParser.parseOpenHours(campusInfo.getOpenHours());
        }
        mRestaurantOpen = openHoursParser.isNowOpen();
        if (!mRestaurantOpen) {
            DialogUtil.showErrorDialog(this, getString(R.string.dialog_restaurant_food_list_closed_now));
        }
    }

    /**
     * Joins the counter's food types with commas; e.g. Pizza and Pasta give "Pizza, Pasta", and an
     * empty list gives an empty string.
     */
    private CharSequence buildMenuTypesText(Counter restaurant) {
        StringBuilder builder = new StringBuilder();
        for (String type : restaurant.getFoodTypes()) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append(type);
        }
        return builder.toString();
    }

    private void initActionBar() {
        actionBarSetupHelper.showCart();
        actionBarSetupHelper.setActionBarTitle(mCounter.getName());
        // Client builds always get the hamburger menu; other builds choose their left button in
        // initActionBarBasedOnProxy.
        if (AppUtil.isClientApp(this)) {
            actionBarSetupHelper.showHamburgerMenu();
        }
        setupActionBarButtonColorsIfTheyExist();
        if (!AppUtil.isClientApp(this)) {
            initActionBarBasedOnProxy();
        }
    }

    /**
     * method that initializes the action bar.
     */
    private void initActionBarBasedOnProxy() {
        // A menu proxy gives a drawer button, an on-back proxy gives a close button it can style,
        // and with neither the whole action bar is hidden.
        if (mMenuProxy != null) {
            actionBarSetupHelper.showHamburgerMenu();
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(RestaurantFoodListActivity.this);
                }
            });
        } else if (mOnBackProxy != null) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(RestaurantFoodListActivity.this);
                }
            });
        } else {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        // Stops location updates so no callback reaches this activity after it is destroyed.
        myLocation.disconnect();
        // Unbinds whenever the bind request in onCreate succeeded.
        if (mTravelServiceBound) {
            unbindService(this);
            mTravelServiceBound = false;
        }
        // Clearing these makes any later tryUpdateTimeTravelInfo call do nothing.
        timeTravelCalculator = null;
        userLocation = null;
        super.onDestroy();
    }

    /**
     * Force refresh while fetching items list for the counter selected
     */
    protected void forceRefreshItems() {
        // Posting waits until the layout is attached, so the spinner shows before the request
        // starts.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshItems();
            }
        });
    }

    /**
     * Common method for loading items either forcibly via swipe gesture or when initially loading the counter with
     * items
     */
    protected void refreshItems() {
        // Both the first load and swipe-to-refresh use this path; success and failure must both
        // stop the spinner.
        AppUtil.getItems(RestaurantFoodListActivity.this, true, mStadium, mCounter, mSeatInfo, new AppUtil.OnItemsGetListener() {
            @Override
            public void onSuccess(final ArrayList<Item> items) {
                // A fresh list is made before the task runs, so its progress updates fill only the
                // options of this refresh.
                filterOptions = new ArrayList<>();
                // Grouping uses the venue's food types. onCreate starts loading them when they
                // are absent, and until they exist each item's own food type names its header.
                final ArrayList<FoodType> availableFoodTypes = mStadium.getAvailableFoodTypes() != null
                        ? mStadium.getAvailableFoodTypes() : new ArrayList<FoodType>();
                new AsyncTask<List<Item>, FoodType, ArrayList<Item>>() {
                    @Override
                    protected ArrayList<Item> doInBackground(List<Item>... params) {
                        List<Item> originalList = params[0];
                        List<Item> newItemsList = new ArrayList<Item>(originalList.size());
                        for (int i = 0, len = originalList.size(); i < len; i++) {
                            Item temp = originalList.get(i);
                            // MIXER entries are dropped here and never appear in the list or its
                            // groups.
                            if (!"MIXER".equalsIgnoreCase(temp.getType())) {
                                newItemsList.add(temp);
                            }
                        }
                        // Sorts by food type and then by name, with untyped items last; e.g. Tea
                        // (Drinks), Apple Pie (Desserts) and Water (none) end as Apple Pie, Tea,
                        // Water.
                        Collections.sort(newItemsList, new Comparator<Item>() {
                            @Override
                            public int compare(Item lhs, Item rhs) {
                                if (lhs.getFoodType() == null) {
                                    if (rhs.getFoodType() == null) {
                                        return lhs.getName().compareTo(rhs.getName());
                                    }
                                    // lhs w/o food type goes to bottom
                                    return 1;
                                }
                                if (rhs.getFoodType() == null) {
                                    // rhs w/o food type goes to bottom
                                    return -1;
                                }
                                int result = lhs.getFoodType().compareTo(rhs.getFoodType());
                                if (result == 0) {
                                    result = lhs.getName().compareTo(rhs.getName());
                                }
                                return result;
                            }
                        });
                        // Walks the sorted list and inserts a header when the type changes; e.g.
                        // Apple Pie, Tea, Water gives Desserts header, Apple Pie, Drinks header,
                        // Tea, Others header, Water.
                        ArrayList<Item> itemsWithHeaders = new ArrayList<Item>();
                        FoodType currentHeader = null;
                        for (Item item : newItemsList) {
                            FoodType type = item.getFoodType();
                            if (type == null) {
                                // Untyped items are sorted last, so an Others header appears only
                                // after a typed group; if no item has a type, no header is added
                                // at all.
                                if (currentHeader != null) {
                                    currentHeader = null;
                                    itemsWithHeaders.add(new ItemsListFragment.HeaderItem(currentHeader, RestaurantFoodListActivity.this.getString(R.string.food_type_others)));
                                }
                            } else if (!type.equals(currentHeader)) {
                                currentHeader = type;
                                // Uses the venue's matching FoodType object when one exists, so
                                // the header and filter option use that instance.
                                for (FoodType availableFoodType : availableFoodTypes) {
                                    if (availableFoodType.equals(type)) {
                                        currentHeader = availableFoodType;
                                        break;
                                    }
                                }
                                itemsWithHeaders.add(new ItemsListFragment.HeaderItem(currentHeader, currentHeader.getName()));
                                // Each new type is sent to onProgressUpdate, which adds it to
                                // filterOptions on the UI thread.
                                publishProgress(currentHeader);
                            }
                            itemsWithHeaders.add(item);
                        }
                        return itemsWithHeaders;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Item> items) {
                        super.onPostExecute(items);
                        mAllItems = items;
                        // A saved selection is kept only if this refresh still has a header for
                        // it; otherwise the full list is shown and the selection is cleared.
                        if (currentFoodTypeSelected != null && filterOptions.contains(currentFoodTypeSelected)) {
                            new FoodTypeFilteringTask().execute(currentFoodTypeSelected);
                        } else {
                            currentFoodTypeSelected = null;
                            itemsListFragment.setItemsList(items);
                        }
                        
                        // The label follows the selection as it stands after the check above.
                        if (currentFoodTypeSelected != null) {
                        	restaurantFoodTypeLabel.setText(currentFoodTypeSelected.getName());
                        } else {
                        	restaurantFoodTypeLabel.setText(R.string.label_select_food_type);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    protected void onProgressUpdate(FoodType... values) {
                        super.onProgressUpdate(values);
                        // this should be always executed on UI thread
                        filterOptions.add(values[0]);
                    }
                }.execute(items);
            }

            @Override
            public void onFailure(String errorMessage) {
                // Stops the spinner first; the dialog then lets the user retry with OK or leave
                // the screen with cancel.
                swipeRefreshLayout.setRefreshing(false);
                AppUtil.showErrorDialog(errorMessage, RestaurantFoodListActivity.this, new AppUtil.DialogListener() {
                    @Override
                    public void onOkClick() {
                        forceRefreshItems();
                    }

                    @Override
                    public void onCancelClick() {
                        finish();
                    }
                });
            }
        });
    }

    public void closeSlidingMenu() {
        // do nothing
    }

    @Override
    public void onMenuItemTypeSelected(FoodType menuItemType) {
        // The filter menu is popped only if it is showing, so a selection made any other way does
        // not pop the back stack.
        Fragment filterMenu = getSupportFragmentManager().findFragmentByTag(FILTER_MENU_TAG);
        if (filterMenu != null) {
            getSupportFragmentManager().popBackStack(FILTER_MENU_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A null type makes the task show the whole mAllItems list.
        new FoodTypeFilteringTask().execute(menuItemType);
        currentFoodTypeSelected = menuItemType;
        
        if (currentFoodTypeSelected != null) {
        	restaurantFoodTypeLabel.setText(currentFoodTypeSelected.getName());
        } else {
        	restaurantFoodTypeLabel.setText(R.string.label_select_food_type);
        }
    }

    @Override
    public void onBackStackChanged() {
        Fragment infoPanel = getSupportFragmentManager().findFragmentByTag(INFO_PANEL_TAG);
        // Unchecks the indicator once the info panel is gone or leaving, so a back press keeps the
        // button in step with the screen.
        if (infoPanel == null || !infoPanel.isAdded() || infoPanel.isRemoving()) {
            mRestaurantInfoOpenCloseIndicator.setChecked(false);
        }
    }

    private void showItemDetailsView(Item item, View rowView) {
        Intent in = new Intent(this, ItemDetailsActivity.class);
        in.putExtra(EXTRA_RESTAURANT, mCounter);
        in.putExtra("stadium", mStadium);
        in.putExtra("seat_info", mSeatInfo);
        // The full grouped list, headers included, goes to the details screen along with the
        // clicked item.
        in.putParcelableArrayListExtra("item", mAllItems);
        in.putExtra("clicked_item", item);
        in.putExtra("cart_info", mCartInfo);
        in.putExtra("com.valtetro.android.ItemDetailsActivity.EXTRA_CUSTOM_ANIMATIONS", true);

        // The restaurant image and the row's icon are shared elements in the transition to the
        // details screen.
        Bundle transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(findViewById(R.id.restaurant_image), "restaurantImage"),
                Pair.create(rowView.findViewById(R.id.list_icon), "itemImage")
        ).toBundle();
        ActivityCompat.startActivityForResult(this, in, ITEM_DETAILS, transitionOptions);
    }

    @Override
    public void updateCartInfoOnly(CartInfo cartInfo) {
        // nothing to do here
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the details screen are applied, and only while the counter is open.
        if (requestCode == ITEM_DETAILS && data != null) {
            if (resultCode == RESULT_OK && mRestaurantOpen) {
                Item item = data.getParcelableExtra("single_item");
                ItemCart itemCart = data.getParcelableExtra("item_cart");
                // The returned item replaces the first entry with the same id in mAllItems.
                for (int i = 0; i < mAllItems.size(); i++) {
                    if (mAllItems.get(i).getId() == item.getId()) {
                        mAllItems.set(i, item);
                        break;
                    }
                }
                // Reapplies the current filter so the list shows the updated item.
                new FoodTypeFilteringTask().execute(currentFoodTypeSelected);
                if(cartFragment != null) {
                    cartFragment.onAddItemToCart(itemCart);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder returned by RouteTravelTimeService is cast and used as the travel-time
        // calculator.
        timeTravelCalculator = (RouteTravelTimeCalculator) service;

        tryUpdateTimeTravelInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // do nothing
    }

    private void tryUpdateTimeTravelInfo() {
        // Runs only when location, calculator and the counter's coordinates are all known, so the
        // second of the location and service callbacks triggers it.
        if (userLocation != null && timeTravelCalculator != null && mCounter.getCampus_info() != null) {
            // The destination starts as a copy of the user location, then gets the counter's
            // latitude and longitude.
            Location destination = new Location(userLocation);
            destination.setLatitude(mCounter.getCampus_info().getLatitude());
            destination.setLongitude(mCounter.getCampus_info().getLongitude());
            timeTravelCalculator.requestTimeTravel(userLocation, destination, new RouteTravelTimeCalculator.Callback() {
                @Override
                public void onTimeTravelObtained(CharSequence formattedTimeTravel) {
                    mRestaurantDistance.setText(formattedTimeTravel);
                }
            });
        }
    }

    /**
     * Narrows mAllItems to one food type in the background and shows the result; a null type shows
     * mAllItems itself.
     */
    private class FoodTypeFilteringTask extends AsyncTask<FoodType, Void, ArrayList<Item>> {
        @Override
        protected ArrayList<Item> doInBackground(FoodType... params) {
            final FoodType type = params[0];
            final ArrayList<Item> filteredCopy;
            if (type == null) {
                filteredCopy = mAllItems;
            } else {
                filteredCopy = new ArrayList<>();
                for (Item item : mAllItems) {
                    // Items are compared by their food type, so headers built with the venue's
                    // equal instance are left out of the filtered list.
                    if (type.equals(item.getFoodType())) {
                        filteredCopy.add(item);
                    }
                }
            }
            return filteredCopy;
        }

        @Override
        protected void onPostExecute(ArrayList<Item> filteredResult) {
            super.onPostExecute(filteredResult);
            // Runs on the UI thread, where the list fragment is given the items to show.
            itemsListFragment.setItemsList(filteredResult);
        }
    }
}
