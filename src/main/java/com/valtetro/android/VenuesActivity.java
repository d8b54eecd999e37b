/*
 * Shows venues in two tabs, campuses and all other venues, with a city or current-location spinner
 * in the action bar. If the app is not a client build and a positive venue identifier is
 * configured, it instead fetches that one venue, opens a screen chosen from the venue's fields and
 * finishes. onCreate leads to showVenueFragment, which builds the spinner, tabs and fragment;
 * onVenueList, also called by the fragment, rebuilds the place list. Spinner picks and tab clicks
 * change the shared selection fields, then call updateFilterInVenueFragment, which combines the
 * tab and location filters into the fragment's filter.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.configuration.styles.SegmentedControlStyle;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.VenueFragment;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Response;

public class VenuesActivity extends HomeActivity implements VenueFragment.UpdateVenueListListener{

    /**
     * Bundle key that carries mSelectedTab across recreation; onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String KEY_SELECTED_TAB = "com.valtetro.android.HomeActivity.SELECTED_TAB";
    private static final int TAB_CAMPUSES = 1;
    private static final int TAB_VENUES = 0;

    private VenueFragment mVenueFragment;
    private ArrayList<Venue> mVenueList;
    private LocalizationsSpinnerAdapter mPlacesAdapter;
    private Spinner mLocalizationsSpinner;

    /**
     * Starts on the campuses tab. After recreation it takes the saved value, or TAB_VENUES if the
     * bundle has no such key.
     */
    private int mSelectedTab = TAB_CAMPUSES;
    private ArrayList<String> mLocalizationsList = new ArrayList<>();
    /**
     * "City, ST" string as built by preparePlaceName. Null means every place, and it is always
     * null while the current-location row is chosen.
     */
    private String mSelectedCity = null;
    /**
     * Set by onVenueList when any venue has a non-empty distance. It adds the current-location row
     * at spinner position 0 and shifts every other row down by one.
     */
    private boolean mUserLocationAvailable = false;
    private boolean mSelectedCurrentLocation = false;


    /**
     * Location part of the list filter. With current location chosen, a venue passes only if its
     * distance parses to 1.0 or less; an unparseable distance counts as not near. Otherwise a
     * venue passes when no city is chosen or its place name equals mSelectedCity exactly.
     */
    private final VenueFragment.VenueFilter selectedLocationFilter = new VenueFragment.VenueFilter() {
        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            boolean near = false;
            if (mSelectedCurrentLocation && !TextUtils.isEmpty(venue.getDistance())) {
                try {
                    near = Double.valueOf(venue.getDistance()) <= 1.0;
                } catch (NumberFormatException ignored) {}
            }
            // The second clause is false whenever current location is chosen, so far or
            // distance-less venues are then dropped.
            return near
                    || !mSelectedCurrentLocation && (mSelectedCity == null || mSelectedCity.equals(preparePlaceName(venue)));
        }
    };

    private final VenueFragment.VenueFilter campusesFilter = new VenueFragment.VenueFilter() {
        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            return Venue.CAMPUS_TYPE == venue.getType();
        }
    };

    private final VenueFragment.VenueFilter venuesFilter = new VenueFragment.VenueFilter() {
        @Override
        public boolean shouldShowVenueOnList(Venue venue) {
            return Venue.CAMPUS_TYPE != venue.getType();
        }
    };

    /**
     * Spinner rows: an optional current-location row, then a null "all places" row, then the
     * sorted place names. With location available and places [A, B], positions 0..3 are location,
     * all, A, B.
     */
    private class LocalizationsSpinnerAdapter extends BaseAdapter {
        private ArrayList<String> mPlaces;
        private final TypedValue tempTypedValue = new TypedValue();

        private final LayoutInflater mInflater;

        LocalizationsSpinnerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void setPlaces(ArrayList<String> places) {
            this.mPlaces = places;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for "all places" and one more for current location. For example, 3
            // places with location gives 5; with no place list set the count is 1 or 0.
            return (mPlaces != null ? mPlaces.size() + 1 : 0) + (mUserLocationAvailable ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Both special rows return null, which onItemSelected treats as "no city filter".
            // Position 2 with location maps to mPlaces.get(0).
            return position < specialFieldsCount() ? null : mPlaces.get(position - specialFieldsCount());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) mInflater.inflate(R.layout.places_spinner_item, parent, false);
            }
            // The closed spinner shows the same prompt text for either special row rather than
            // their own labels.
            if (position < specialFieldsCount()) {
                textView.setText(R.string.places_select_location);
            } else {
                String text = (String) getItem(position);
                textView.setText(text);
            }
            // The text colour follows the configured action-bar text colour so it matches the bar
            // it sits in.
            textView.setTextColor(ObmevexSession.getInstance(VenuesActivity.this).
                    getColorConfigurator().getGeneral().getActionBarTextColor());
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // The current-location row uses its own layout and is always inflated fresh. It is
            // drawn in the "selected" theme colour only while that row is the active choice.
            if (position == 0 && mUserLocationAvailable) {
                View view = mInflater.inflate(R.layout.places_find_location_dropdown_item, parent, false);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                if (mSelectedCurrentLocation) {
                    Resources.Theme theme = text.getContext().getTheme();
                    theme.resolveAttribute(R.attr.placesDropdownItemSelectedColor, tempTypedValue, true);
                    text.setTextColor(tempTypedValue.data);
                } else {
                    text.setTextColor(getResources().getColor(R.color.places_my_location_text_color));
                }
                return view;
            } else {
                // A recycled view is reused only if it is a TextView, because the location row's
                // layout may not be one.
                if (convertView instanceof TextView) {
                    textView = (TextView) convertView;
                }
                if (textView == null) {
                    textView = (TextView) mInflater.inflate(R.layout.places_city_and_state_dropdown_item, parent, false);
                }

                String text = (String) getItem(position);
                Resources.Theme theme = textView.getContext().getTheme();
                // A city row is highlighted only when it matches mSelectedCity and current
                // location is not active. The "all places" row (text null) matches a null
                // mSelectedCity.
                if (TextUtils.equals(mSelectedCity, text) && !mSelectedCurrentLocation) {
                    theme.resolveAttribute(R.attr.placesDropdownItemSelectedColor, tempTypedValue, true);
                } else {
                    theme.resolveAttribute(R.attr.placesDropdownItemDefaultColor, tempTypedValue, true);
                }
                textView.setTextColor(tempTypedValue.data);
                if (text == null) {
                    textView.setText(R.string.places_all_places);
                } else {
                    textView.setText(text);
                }
            }
            return textView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-client builds with a menu proxy wrap the layout in navigation; other builds set it
        // directly.
        if(!AppUtil.isClientApp(this) && mMenuProxy != null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.activity_venues);
        } else {
            setContentView(R.layout.activity_venues);
        }
        initActionBar();

        // The venue list passed in the intent, if any, is handed to the fragment later by
        // showVenueFragment.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mVenueList = bundle.getParcelableArrayList("venue_list");
        }

        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, TAB_VENUES);
        }

        // Client builds and a missing or zero venue identifier show the list; otherwise the single
        // configured venue is loaded and this screen forwards or closes.
        if(AppUtil.isClientApp(this) || ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier() <= 0) {
            showVenueFragment();
        } else {
            getVenue(ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier());
        }
    }

    @Override
    protected void onLocationPermissionResult(boolean permitted) {
        if(permitted) {
            mVenueFragment.getVenues();
        } else {
            mVenueFragment.getVenues(null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment gets the result first, then the base activity handles it.
        mVenueFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters. The adapter and spinner must exist before onVenueList calls setPlaces and
     * setSelection, and mVenueFragment must exist before setupVenuesCampusesTabsView. That
     * method's final performClick reaches updateFilterInVenueFragment, which calls setVenueFilter
     * on the fragment.
     */
    protected void showVenueFragment() {
        findViewById(R.id.action_bar_spinner_layout).setVisibility(View.VISIBLE);
        mLocalizationsSpinner = (Spinner) findViewById(R.id.action_bar_spinner);
        mPlacesAdapter = new LocalizationsSpinnerAdapter(this);
        mLocalizationsSpinner.setAdapter(mPlacesAdapter);
        mLocalizationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the location row only when location is available. Any other
                // position, including "all places", sets the city from getItem, which may be null.
                if (mUserLocationAvailable && position == 0) {
                    mSelectedCurrentLocation = true;
                    mSelectedCity = null;
                } else {
                    mSelectedCurrentLocation = false;
                    mSelectedCity = (String)parent.getAdapter().getItem(position);
                }

                updateFilterInVenueFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Make the dropdown span the screen width
            mLocalizationsSpinner.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
        }

        // Right padding equal to the menu area's width plus the standard margin keeps the spinner
        // text clear of the menu buttons. On JELLY_BEAN and above the listener removes itself
        // after the first layout; below that it stays registered and reapplies the padding on each
        // layout pass.
        mLocalizationsSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mLocalizationsSpinner.setPadding(0, 0, findViewById(R.id.actionbar_menu_layout).getWidth() +
                        getResources().getDimensionPixelOffset(R.dimen.ab_default_left_right_margin), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mLocalizationsSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        ImageView spinnerArrow = (ImageView)findViewById(R.id.action_bar_spinner_arrow);
        spinnerArrow.setColorFilter(AppUtil.getColorFilterWithColor(ObmevexSession.getInstance(this).
                getColorConfigurator().getGeneral().getActionBarTextColor()));

        mVenueFragment = new VenueFragment();
        // Seeds the spinner from the intent's list before the fragment reports its own.
        onVenueList(mVenueList);
        findViewById(R.id.venues_tabs_layout).setVisibility(View.VISIBLE);
        setupVenuesCampusesTabsView();

        Bundle b = new Bundle();
        b.putParcelableArrayList("venue_list", mVenueList);
        // Passes the caller's BLOCK_USING_FIRST_VENUE_ON_THE_LIST flag through, defaulting to
        // false.
        b.putBoolean(VenueFragment.BLOCK_USING_FIRST_VENUE_ON_THE_LIST, getIntent().getBooleanExtra(VenueFragment.BLOCK_USING_FIRST_VENUE_ON_THE_LIST, false));
        mVenueFragment.setArguments(b);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace with a tag swaps out any fragment already in the container.
        ft.replace(R.id.simple_fragment, mVenueFragment, VenueFragment.class.getSimpleName());
        ft.commit();
    }

    private void setupVenuesCampusesTabsView() {
        final View venues_btn_top = findViewById(R.id.btn_venues);
        final View venues_btn_sep = findViewById(R.id.sep_venues);
        final View campuses_btn_top = findViewById(R.id.btn_campuses);
        final View campuses_btn_sep = findViewById(R.id.sep_campuses);

        // Each tab click records the tab, marks its button and separator selected and the other
        // pair unselected, then refilters. updateFilterInVenueFragment also triggers these clicks
        // to move away from an empty tab.
        findViewById(R.id.btn_venues_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTab = TAB_VENUES;

                venues_btn_top.setSelected(true);
                venues_btn_sep.setSelected(true);
                campuses_btn_top.setSelected(false);
                campuses_btn_sep.setSelected(false);

                updateFilterInVenueFragment();
            }
        });

        findViewById(R.id.btn_campuses_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTab = TAB_CAMPUSES;

                venues_btn_top.setSelected(false);
                venues_btn_sep.setSelected(false);
                campuses_btn_top.setSelected(true);
                campuses_btn_sep.setSelected(true);

                updateFilterInVenueFragment();
            }
        });

        SegmentedControlStyle segmentedStyle = ObmevexSession.getInstance(this).getColorConfigurator().getSegmentedControl();
        int selectedColor = segmentedStyle.getMenuSectionSelectedColor();
        int normalColor = segmentedStyle.getMenuSectionNormalColor();
        // The disabled colour is the normal colour tinted with a resource colour. It is used when
        // a tab has nothing to show and updateFilterInVenueFragment disables it.
        int colorDisabled = AppUtil.applyTintToColor(normalColor, getResources().getColor(R.color.venues_tab_disabled));
        AppUtil.setBtnTextColorDrawable((Button)venues_btn_top, selectedColor, normalColor, colorDisabled);
        AppUtil.setBtnTextColorDrawable((Button)campuses_btn_top, selectedColor, normalColor, colorDisabled);

        selectedColor = segmentedStyle.getMenuSectionSelectedColor();
        normalColor = segmentedStyle.getMenuSectionNormalColor();
        AppUtil.setBtnDrawableForView(venues_btn_sep, selectedColor,normalColor, colorDisabled);
        AppUtil.setBtnDrawableForView(campuses_btn_sep, selectedColor, normalColor, colorDisabled);

        // The icon bitmaps are recoloured into state drawables so the icons change with the
        // selected and disabled states like the text.
        BitmapDrawable venuesDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.venues_icon);
        ((Button)venues_btn_top).setCompoundDrawablesWithIntrinsicBounds(AppUtil.createStateDrawableWithColors(getResources(),
                venuesDrawable.getBitmap(), selectedColor, normalColor, colorDisabled), null, null, null);

        BitmapDrawable campusesDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_campus);
        ((Button)campuses_btn_top).setCompoundDrawablesWithIntrinsicBounds(AppUtil.createStateDrawableWithColors(getResources(),
                campusesDrawable.getBitmap(), selectedColor, normalColor, colorDisabled), null, null, null);

        findViewById(R.id.venues_tabs_layout).setBackgroundColor(ObmevexSession.
                getInstance(this).getColorConfigurator().getGeneral().getActionBarColor());

        // Clicking the saved tab both restores its highlight and applies the first filter.
        if(mSelectedTab == TAB_VENUES) {
            findViewById(R.id.btn_venues_layout).performClick();
        } else {
            findViewById(R.id.btn_campuses_layout).performClick();
        }
    }

    /**
     * Tabs are enabled or disabled only when the fragment already holds a list. Without one, the
     * code skips to building the filter. The location filter is applied in both scans so the
     * counts reflect the chosen place.
     */
    private void updateFilterInVenueFragment() {
        if(mVenueFragment != null && mVenueFragment.getVenueList() != null) {

            boolean areAnyCampuses = false;
            for(Venue venue : mVenueFragment.getVenueList()) {
                if(campusesFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue)) {
                    areAnyCampuses = true;
                    break;
                }
            }

            boolean areAnyVenues = false;
            for(Venue venue : mVenueFragment.getVenueList()) {
                if(venuesFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue)) {
                    areAnyVenues = true;
                    break;
                }
            }

            // With neither kind in the chosen place, both tabs end up disabled, no tab switch
            // happens, and the current tab's empty filter is still applied.
            if(!areAnyCampuses && !areAnyVenues) {
                Toast.makeText(this, R.string.campuses_venues_no_data_found_message, Toast.LENGTH_SHORT).show();
            }

            View campuses_btn_top = findViewById(R.id.btn_campuses);
            View campuses_btn_sep = findViewById(R.id.sep_campuses);
            if(!areAnyCampuses) {
                campuses_btn_top.setEnabled(false);
                campuses_btn_sep.setEnabled(false);

                // Example: "Austin, TX" has two venues and no campuses while the campuses tab is
                // selected. Campuses are disabled, the venues tab is clicked, the nested run sets
                // the venue filter, and the return stops this run from overwriting it. The nested
                // run cannot switch back, because the new tab has matches.
                if(areAnyVenues && mSelectedTab == TAB_CAMPUSES) {
                    // The click handler re-runs this method for the other tab
                    findViewById(R.id.btn_venues_layout).performClick();
                    return;
                } else if(areAnyVenues){
                    Toast.makeText(this, R.string.campuses_venues_no_campuses_found_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                campuses_btn_top.setEnabled(true);
                campuses_btn_sep.setEnabled(true);
            }

            View venues_btn_top = findViewById(R.id.btn_venues);
            View venues_btn_sep = findViewById(R.id.sep_venues);
            if(!areAnyVenues) {
                venues_btn_top.setEnabled(false);
                venues_btn_sep.setEnabled(false);

                // Mirror of the campus case: move to campuses when this place has campuses but no
                // other venues.
                if(areAnyCampuses && mSelectedTab == TAB_VENUES) {
                    findViewById(R.id.btn_campuses_layout).performClick();
                    return;
                } else if(areAnyCampuses){
                    Toast.makeText(this, R.string.campuses_venues_no_venues_found_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                venues_btn_top.setEnabled(true);
                venues_btn_sep.setEnabled(true);
            }
        }

        // The tab is captured now. The location filter reads the live fields, so those fields must
        // be updated before this method is called.
        final VenueFragment.VenueFilter tabFilter = mSelectedTab == TAB_CAMPUSES ? campusesFilter : venuesFilter;
        mVenueFragment.setVenueFilter(new VenueFragment.VenueFilter() {
            @Override
            public boolean shouldShowVenueOnList(Venue venue) {
                return tabFilter.shouldShowVenueOnList(venue) && selectedLocationFilter.shouldShowVenueOnList(venue);
            }
        });
    }

    /**
     * On success or failure this activity hands off or closes, except when an error dialog is
     * shown. There, the user can retry or cancel.
     */
    public void getVenue(final long venueId) {
        final Dialog mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        // Retry repeats the whole call with a new progress dialog; cancel closes this activity.
        final AppUtil.DialogListener retryOrClose = new AppUtil.DialogListener() {
            @Override
            public void onOkClick() {
                getVenue(venueId);
            }

            @Override
            public void onCancelClick() {
                finish();
            }
        };
        RestClient.getVenueApi(this).getVenue(String.valueOf(venueId),
                ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Venue>() {

            @Override
            public void failure(String restErrors, boolean networkError) {
                if(mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                // Stored offline items for this venue let the app open offline instead of showing
                // the error.
                if(ObmevexSession.getInstance(VenuesActivity.this).isOfflineItemsAvailable(venueId)) {
                    ObmevexSession.getInstance(VenuesActivity.this).launchMainActivityOffline(VenuesActivity.this);
                    finish();
                } else {
                    AppUtil.showErrorDialog(restErrors, VenuesActivity.this, retryOrClose);
                }
            }

            @Override
            public void success(Venue venue, Response response) {
                if(mPg != null && mPg.isShowing()) {
                    mPg.dismiss();
                }
                if(venue != null) {
                    // Only open venues (flag 1) with at least one vendor are saved and opened. A
                    // closed or vendor-less venue shows a toast, and the activity still finishes
                    // below.
                    if (venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
                        AppUtil.saveVenue(VenuesActivity.this, venue);
                        // Routing order: campuses first, then beacon counter payment when both
                        // enabled and supported, then seat selection when required, else counters.
                        // Each target gets the venue under "stadium" with no transition animation.
                        if(venue.getType() == Venue.CAMPUS_TYPE) {
                            Intent i = new Intent(VenuesActivity.this, RestaurantsActivity.class);
                            i.putExtra("stadium", venue);
                            startActivity(i);
                            overridePendingTransition(0,0);
                        } else if (ObmevexSession.getInstance(VenuesActivity.this).getObmevexSettings().getBeaconPaymentAtCounterEnabled() &&
                                ClientBeaconManager.getBeaconManager(VenuesActivity.this).isBeaconSupported()) {
                            Intent i = new Intent(VenuesActivity.this, EventVenueDetailActivity.class);
                            i.putExtra("stadium", venue);
                            startActivity(i);
                            overridePendingTransition(0,0);
                        } else if (venue.getSeatRequired() == 1) {
                            Intent i = new Intent(VenuesActivity.this, LevelActivity.class);
                            i.putExtra("stadium", venue);
                            startActivity(i);
                            overridePendingTransition(0,0);
                        } else {
                            Intent i = new Intent(VenuesActivity.this, CountersActivity.class);
                            i.putExtra("stadium", venue);
                            startActivity(i);
                            overridePendingTransition(0,0);
                        }
                    } else {
                        Toast.makeText(VenuesActivity.this, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AppUtil.showErrorDialog(getString(R.string.error_loading_data_message), VenuesActivity.this, retryOrClose);
                    // Returning keeps this activity alive so the error dialog's retry or cancel
                    // can act on it.
                    return;
                }
                finish();
            }
        });
    }


    /**
     * Builds the key shared by the spinner entries and the location filter, so both must use this
     * method. For example, "Austin" and "TX" give "Austin, TX".
     */
    private static String preparePlaceName(Venue venue) {
        return venue.getCity_name() + ", " + venue.getShort_state();
    }

    @Override
    public void onVenueList(ArrayList<Venue> venueList) {
        mVenueList = venueList;
        Set<String> tempSet = new HashSet<>();

        mUserLocationAvailable = false;
        mSelectedCurrentLocation = false;
        if (venueList != null) {
            for (Venue venue : venueList) {
                // Venues without a city are left out of the spinner. The HashSet removes duplicate
                // place names before sorting in natural String order.
                if (venue.getCity_name() != null) {
                    tempSet.add(preparePlaceName(venue));
                }
                if (!TextUtils.isEmpty(venue.getDistance())) {
                    mUserLocationAvailable = true;
                }
            }
        }
        mLocalizationsList = new ArrayList<>(tempSet);
        Collections.sort(mLocalizationsList);
        mPlacesAdapter.setPlaces(mLocalizationsList);
        // Keeps the chosen city if it is still listed. With location rows, ["Austin, TX", "Boston,
        // MA"] and "Boston, MA" chosen, the selection is 1 + 2 = 3.
        if(mSelectedCity != null) {
            int index = mLocalizationsList.indexOf(mSelectedCity);
            if(index > -1) {
                mLocalizationsSpinner.setSelection(index + specialFieldsCount());
                return;
            }
        }
        // Otherwise "all places" is chosen: position 1 after the location row, or 0 without it.
        if(mUserLocationAvailable) {
            mLocalizationsSpinner.setSelection(1);
        } else {
            mLocalizationsSpinner.setSelection(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab is saved. The city and location choice are rebuilt from the venue list.
        outState.putInt(KEY_SELECTED_TAB, mSelectedTab);
    }

    /**
     * Number of rows before the first place name: "all places", plus the current-location row when
     * it exists.
     */
    private int specialFieldsCount() {
        return mUserLocationAvailable ? 2 : 1;
    }
}
