/*
 * Shows the food and merchandise vendors ("counters") for a venue and passes the chosen one on to
 * the next screen. Venue, seat and checkout flags come in through the launching intent and are
 * read by getExtras, which calls getCounters to fetch vendors over REST. The seat-specific
 * endpoint is used when a seat is selected. Results are filtered to active vendors in
 * showActiveCounters: a single active vendor is opened or returned at once, while several are
 * listed by showCounters. When the vendor-type selector is enabled, the list is split into
 * delivery and pickup tabs by fast_pass_lane, and mSelectedVendorType records which tab is shown.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class CountersActivity extends BaseActivity {

    /**
     * Active vendors only, rebuilt by showActiveCounters from each response. A null or empty list
     * makes onResume reload from the intent.
     */
    private ArrayList<Counter> mCounters;
    /**
     * Vendor passed in through the "counter" extra. When it is set, it is moved to the front of
     * each tab's list and its row shows the featured divider and label.
     */
    private Counter mCounter;
    private Venue mStadium;
    private SeatInfo mSeatInfo;
    private Dialog mPg;
    /**
     * When true, a chosen vendor is returned to the caller with setResult instead of opening the
     * items screen.
     */
    private boolean mCheckout = false;
    private ListView mList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True while a pull-to-refresh load is running. It suppresses the progress dialog, and each
     * callback clears it when it stops the swipe spinner.
     */
    private boolean isRefresh;
    /**
     * Either "DELIVERY" or "PICKUP"; showDeliveryPickupTabs may override it when only one vendor
     * type exists.
     */
    private String mSelectedVendorType = "DELIVERY";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only views and the refresh listener are set up here; data loading waits until onResume,
        // so it also runs when the activity comes back.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.counter);
        mList = (ListView) findViewById(R.id.counter_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,
                Color.CYAN);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before getExtras so that getCounters skips the blocking dialog, because the
                // swipe layout shows its own spinner.
                isRefresh = true;
                getExtras();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        initActionBar();

        // First display, or a list that came back empty, loads everything from the intent.
        // Otherwise the cached list is reused.
        if (mCounters == null || mCounters.size() == 0) {
            getExtras();
        } else {
            // A seat saved elsewhere since the last load triggers a fresh vendor fetch for that
            // seat. The cached list is still shown until the new response replaces it.
            if (mSeatInfo != null && !mSeatInfo.equals(AppUtil.getSavedSeatInfo(this))) {
                mSeatInfo = AppUtil.getSavedSeatInfo(this);
                getCounters();
            }
            showCounters();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a running loading dialog when the screen leaves the foreground, so it is not left
        // attached.
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
    }

    /**
     * Reads the intent extras into fields and starts a fetch. Pull-to-refresh also calls this, so
     * a refresh re-reads the same extras.
     */
    private void getExtras() {
        mStadium = getIntent().getParcelableExtra("stadium");
        mSeatInfo = getIntent().getParcelableExtra("seat_info");
        // The saved seat is only used when it belongs to this venue. For example, a saved seat
        // with venue id 12 is ignored when the stadium extra has id 15, and the fetch then runs
        // without a seat.
        if (mSeatInfo == null) {
            SeatInfo savedSeatInfo = AppUtil.getSavedSeatInfo(this);
            if (savedSeatInfo != null && mStadium != null
                    && savedSeatInfo.getVenueId() == mStadium.getId()) {
                mSeatInfo = savedSeatInfo;
            }
        }

        mCheckout = getIntent().getBooleanExtra(
                "com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);

        mCounter = getIntent().getParcelableExtra("counter");
        // Without a stadium extra nothing is fetched and the list stays empty.
        if (mStadium != null) {
            getCounters();
        }
    }

    /**
     * Starts an asynchronous vendor fetch and re-registers the list's click handler. Each callback
     * hides the dialog, ends any refresh, and either hands the result to showActiveCounters or
     * falls back to offline mode or a retry dialog.
     */
    private void getCounters() {
        if (!isRefresh) {
            // The list is hidden while loading. On success it is made visible again by
            // showActiveCounters only when more than one active vendor is listed.
            mPg = ProgressDialog.show(this, getString(R.string.please_wait));
            mList.setVisibility(View.INVISIBLE);
        }

        // Level, section and row ids narrow the vendors to the seat. Without a selected seat only
        // the venue id is sent.
        if (mSeatInfo != null && mSeatInfo.isSeatSelected()) {
            RestClient.getVenueApi(this).getVendorsWithSeat(
                    String.valueOf(mStadium.getId()), String.valueOf(mSeatInfo.getLevel_id()),
                    String.valueOf(mSeatInfo.getSection_id()), String.valueOf(mSeatInfo.getRow_id()),
                    ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(
                            new RestCallback<ArrayList<Counter>>() {
                                @Override
                                public void failure(String message, boolean networkError) {
                                    if (mPg != null && mPg.isShowing()) {
                                        mPg.dismiss();
                                    }
                                    mList.setVisibility(View.VISIBLE);
                                    if (isRefresh) {
                                        isRefresh = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .getObmevexSettings().getObmevexLogEnabled()) {
                                        Log.d("OBMEVEX_SDK_LOG",
                                                "Get vendors failed");
                                    }

                                    // If offline items are stored for this venue and seat, the
                                    // offline flow replaces this screen instead of showing an
                                    // error. The -1L argument is passed as-is.
                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .isOfflineItemsAvailable(mStadium.getId(), -1L,
                                                    mSeatInfo.getSeatId())) {
                                        ObmevexSession.getInstance(CountersActivity.this)
                                                .launchMainActivityOffline(CountersActivity.this);
                                        finish();
                                    } else {
                                        // OK retries the same fetch through getCounters. Cancel
                                        // closes the screen.
                                        AppUtil.showErrorDialog(message, CountersActivity.this,
                                                new AppUtil.DialogListener() {
                                                    @Override
                                                    public void onOkClick() {
                                                        getCounters();
                                                    }

                                                    @Override
                                                    public void onCancelClick() {
                                                        finish();
                                                    }
                                                });

                                    }

                                }

                                // The progress dialog is not dismissed here; showActiveCounters
                                // does it as its first step.
                                @Override
                                public void success(ArrayList<Counter> counters,
                                        Response<ArrayList<Counter>> response) {
                                    if (isRefresh) {
                                        isRefresh = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .getObmevexSettings().getObmevexLogEnabled()) {
                                        if (counters != null && counters.size() > 0) {
                                            Log.d("OBMEVEX_SDK_LOG", "Parsed "
                                                    + counters.size() + " Vendors");
                                        } else {
                                            Log.d("OBMEVEX_SDK_LOG",
                                                    "No Vendors Parsed");
                                        }
                                    }

                                    // A null or empty list means no vendors are open, so the user
                                    // is told and the screen closes before anything is shown.
                                    if (counters != null && counters.size() > 0) {
                                        showActiveCounters(counters);
                                    } else {
                                        Toast.makeText(CountersActivity.this,
                                                "Vendors are currently closed!", Toast.LENGTH_SHORT)
                                                .show();
                                        finish();
                                    }

                                }
                            });
        } else {
            // Same handling as the seat branch, but it asks for every vendor at the venue. The
            // offline check uses only the venue id.
            RestClient.getVenueApi(this).getVendorsWithoutSeat(String.valueOf(mStadium.getId()),
                    ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(
                            new RestCallback<ArrayList<Counter>>() {
                                @Override
                                public void failure(String message, boolean networkError) {
                                    if (mPg != null && mPg.isShowing()) {
                                        mPg.dismiss();
                                    }
                                    if (isRefresh) {
                                        isRefresh = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    mList.setVisibility(View.VISIBLE);

                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .getObmevexSettings().getObmevexLogEnabled()) {
                                        Log.d("OBMEVEX_SDK_LOG",
                                                "Get vendors failed");
                                    }

                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .isOfflineItemsAvailable(mStadium.getId())) {
                                        ObmevexSession.getInstance(CountersActivity.this)
                                                .launchMainActivityOffline(CountersActivity.this);
                                        finish();
                                    } else {
                                        // show error message

                                        AppUtil.showErrorDialog(
                                                message,
                                                CountersActivity.this,
                                                new AppUtil.DialogListener() {

                                                    @Override
                                                    public void onOkClick() {
                                                        getCounters();
                                                    }

                                                    @Override
                                                    public void onCancelClick() {
                                                        finish();

                                                    }
                                                });

                                    }
                                }

                                @Override
                                public void success(
                                        ArrayList<Counter> counters,
                                        Response<ArrayList<Counter>> response) {

                                    if (isRefresh) {
                                        isRefresh = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    if (ObmevexSession.getInstance(CountersActivity.this)
                                            .getObmevexSettings().getObmevexLogEnabled()) {
                                        if (counters != null && counters.size() > 0) {
                                            Log.d("OBMEVEX_SDK_LOG", "Parsed "
                                                    + counters.size() + " Vendors");
                                        } else {
                                            Log.d("OBMEVEX_SDK_LOG",
                                                    "No Vendors Parsed");
                                        }
                                    }

                                    if (counters != null && counters.size() > 0) {
                                        showActiveCounters(counters);
                                    } else {
                                        Toast.makeText(CountersActivity.this,
                                                "Vendors are currently closed!", Toast.LENGTH_SHORT)
                                                .show();
                                        finish();
                                    }

                                }
                            });
        }

        // The handler reads the adapter currently attached, so a click maps to the vendor in the
        // active tab rather than to mCounters.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CounterAdapter adapter = (CounterAdapter) mList.getAdapter();
                Counter counter = adapter.getItem(position);

                if (!mCheckout) {
                    // A status of 0 marks a closed vendor. Tapping it only shows the closed
                    // message with the vendor's name.
                    if (counter.getStatus() != 0) {
                        Intent in = new Intent(CountersActivity.this, DummyGetItemsActivity.class);
                        in.putExtra("counter", counter);
                        in.putExtra("stadium", mStadium);
                        in.putExtra("seat_info", mSeatInfo);

                        // False tells the items screen that the user picked this vendor from a
                        // list rather than it being chosen automatically.
                        in.putExtra("selected", false);

                        startActivity(in);
                        // When this list held a single vendor there is nothing to come back to, so
                        // this screen is closed behind the items screen.
                        if (mCounters.size() <= 1) {
                            finish();
                        }
                        // A zero pair of animation resources makes the switch to the items screen
                        // happen without a transition animation.
                        overridePendingTransition(0, 0);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.closed,
                                        counter.getName()),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (counter.getStatus() != 0) {
                        // In checkout mode the vendor and seat go back to the caller as the
                        // activity result.
                        Intent in = new Intent();
                        in.putExtra("counter", counter);
                        in.putExtra("seat_info", mSeatInfo);

                        setResult(RESULT_OK, in);
                        finish();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.closed,
                                        counter.getName()),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Filters the response down to vendors whose status description is "ACTIVE", stores them in
     * mCounters, and decides whether the user needs to choose.
     */
    private void showActiveCounters(final ArrayList<Counter> counters) {
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
        if (!counters.isEmpty()) {
            Counter counter = null;
            boolean selected = false;
            // The list is replaced, not merged, so vendors that closed since the last load
            // disappear.
            mCounters = new ArrayList<Counter>();
            for (int i = 0; i < counters.size(); i++) {
                if ("ACTIVE".equals(counters.get(i).getStatus_description())) {
                    mCounters.add(counters.get(i));
                }
            }
            // Exactly one active vendor is chosen automatically. With zero active vendors,
            // selected stays false and showCounters runs on an empty list.
            if (mCounters.size() == 1) {
                counter = mCounters.get(0);
                selected = true;
            }
            if (!selected) {
                mList.setVisibility(View.VISIBLE);
                showCounters();
            } else if (!mCheckout) {
                Intent in = new Intent(CountersActivity.this, DummyGetItemsActivity.class);
                in.putExtra("counter", counter);
                in.putExtra("stadium", mStadium);
                in.putExtra("seat_info", mSeatInfo);

                in.putExtra("selected", selected);

                startActivity(in);
                if (mCounters.size() <= 1) {
                    finish();
                }
                overridePendingTransition(0, 0);
            } else {
                Intent in = new Intent();
                in.putExtra("counter", counter);
                in.putExtra("seat_info", mSeatInfo);

                setResult(RESULT_OK, in);
                finish();
            }
        } else {
            // An empty response list closes the screen with the ordering-closed message.
            finish();
            // show error message
            Toast.makeText(getApplicationContext(), getString(R.string.mobile_ordering_close),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the delivery and pickup tabs that apply and keeps the selection consistent with them.
     * For example, pickup=true and delivery=false hides the first tab, forces "PICKUP" and marks
     * the second button selected.
     */
    private void showDeliveryPickupTabs(boolean pickup, boolean delivery) {

        // With the vendor-type selector turned off in the settings, the whole tab bar is hidden
        // and mSelectedVendorType is left alone.
        if (ObmevexSession.getInstance(this).getObmevexSettings().getShowVendorTypeSelector()) {
            findViewById(R.id.actionbar_tabs_layout).setVisibility(View.VISIBLE);
            if (delivery) {
                findViewById(R.id.btn_first_layout).setVisibility(View.VISIBLE);

                // Delivery is the only type, so it becomes the selection, and its separator is
                // hidden because there is no neighbouring tab.
                if (!pickup) {
                    mSelectedVendorType = "DELIVERY";
                    findViewById(R.id.btn_first).setSelected(true);
                    findViewById(R.id.btn_second).setSelected(false);
                    findViewById(R.id.sep01).setSelected(true);
                    findViewById(R.id.sep02).setSelected(false);
                    findViewById(R.id.sep01).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.btn_first_layout).setVisibility(View.GONE);
            }
            if (pickup) {
                findViewById(R.id.btn_second_layout).setVisibility(View.VISIBLE);
                if (!delivery) {
                    mSelectedVendorType = "PICKUP";
                    findViewById(R.id.btn_first).setSelected(false);
                    findViewById(R.id.btn_second).setSelected(true);
                    findViewById(R.id.sep01).setSelected(false);
                    findViewById(R.id.sep02).setSelected(true);
                    findViewById(R.id.sep02).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.btn_second_layout).setVisibility(View.GONE);
            }
            // With both types present the user's previous choice is kept, defaulting to delivery.
            // Button and separator selection states are synced to it.
            if (pickup && delivery) {
                findViewById(R.id.sep01).setVisibility(View.VISIBLE);
                findViewById(R.id.sep02).setVisibility(View.VISIBLE);
                if (mSelectedVendorType == null) {
                    mSelectedVendorType = "DELIVERY";
                }
                if (mSelectedVendorType.equalsIgnoreCase("DELIVERY")) {
                    findViewById(R.id.btn_first).setSelected(true);
                    findViewById(R.id.btn_second).setSelected(false);
                    findViewById(R.id.sep01).setSelected(true);
                    findViewById(R.id.sep02).setSelected(false);
                } else {
                    findViewById(R.id.btn_first).setSelected(false);
                    findViewById(R.id.btn_second).setSelected(true);
                    findViewById(R.id.sep01).setSelected(false);
                    findViewById(R.id.sep02).setSelected(true);
                }
            }
        } else {
            findViewById(R.id.actionbar_tabs_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Counts delivery and pickup vendors, sets up the tabs and logo, then attaches an adapter for
     * the list that applies. A null mCounters leaves the screen unchanged.
     */
    private void showCounters() {
        if (mCounters != null) {
            int mpickup = 0;
            int mdelivery = 0;
            for (int i = 0; i < mCounters.size(); i++) {
                // fast_pass_lane 0 or 2 counts as in-seat delivery, and any other value counts as
                // pickup. The same rule is used in vendorByDelivery, vendorByPickup and the row
                // subtitle.
                if (mCounters.get(i).getFast_pass_lane() == 0
                        || mCounters.get(i).getFast_pass_lane() == 2) {
                    mdelivery++;
                } else {
                    mpickup++;
                }
            }

            // Must run before the adapter is chosen below, because it can switch
            // mSelectedVendorType to the only type that has vendors.
            showDeliveryPickupTabs(mpickup > 0, mdelivery > 0);

            showActionBarLogo();
            CounterAdapter adapter = null;
            if (ObmevexSession.getInstance(CountersActivity.this).getObmevexSettings()
                    .getShowVendorTypeSelector()) {
                if (mSelectedVendorType == null) {
                    mSelectedVendorType = "DELIVERY";
                }
                // The adapter comes from the tab matching mSelectedVendorType and only if that tab
                // has vendors. If no list matches, for example when nothing is active, adapter
                // stays null.
                if (vendorByDelivery() != null && vendorByDelivery().size() > 0
                        && mSelectedVendorType.equalsIgnoreCase("DELIVERY")) {
                    adapter = new CounterAdapter(this, vendorByDelivery());
                } else if (vendorByPickup() != null && vendorByPickup().size() > 0
                        && mSelectedVendorType.equalsIgnoreCase("PICKUP")) {
                    adapter = new CounterAdapter(this, vendorByPickup());
                }

            } else {
                // Without the selector every active vendor is listed together in response order.
                adapter = new CounterAdapter(this, mCounters);
            }
            if (adapter != null) {
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                // A null adapter means there is nothing to show under the selector, so the screen
                // closes with the ordering-closed message.
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.mobile_ordering_close),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a new list of delivery vendors on each call, keeping response order, and moves the
     * passed-in vendor to the top.
     */
    private List<Counter> vendorByDelivery() {
        List<Counter> vendorByDeliveryList = new ArrayList<Counter>();
        for (int i = 0; i < mCounters.size(); i++) {
            if (mCounters.get(i).getFast_pass_lane() == 0
                    || mCounters.get(i).getFast_pass_lane() == 2) {
                vendorByDeliveryList.add(mCounters.get(i));
            }
        }
        // Stays -1 when the passed-in vendor is not a delivery vendor, which leaves the order
        // unchanged.
        int currentPosition = -1;
        if (mCounter != null) {
            for (int index = 0; index < vendorByDeliveryList.size(); index++) {
                if (vendorByDeliveryList.get(index).getId() == mCounter.getId()) {
                    currentPosition = index;
                    break;
                }
            }

            // This swap exchanges two positions rather than shifting. For [A, B, C] with mCounter
            // matching C the result is [C, B, A]. A match at index 0 needs no move.
            if (currentPosition > 0) {
                Collections.swap(vendorByDeliveryList, 0, currentPosition);
            }
            return vendorByDeliveryList;
        }
        return vendorByDeliveryList;
    }

    /**
     * Mirror of vendorByDelivery for pickup vendors: every vendor whose fast_pass_lane is neither
     * 0 nor 2, with the passed-in vendor swapped to the top.
     */
    private List<Counter> vendorByPickup() {

        List<Counter> vendorByPickup = new ArrayList<Counter>();
        for (int i = 0; i < mCounters.size(); i++) {
            if (mCounters.get(i).getFast_pass_lane() != 0
                    && mCounters.get(i).getFast_pass_lane() != 2) {
                vendorByPickup.add(mCounters.get(i));
            }
        }
        int currentPosition = -1;
        if (mCounter != null) {
            for (int index = 0; index < vendorByPickup.size(); index++) {
                if (vendorByPickup.get(index).getId() == mCounter.getId()) {
                    currentPosition = index;
                    break;
                }
            }

            if (currentPosition > 0) {
                Collections.swap(vendorByPickup, 0, currentPosition);
            }
            return vendorByPickup;
        }
        return vendorByPickup;
    }

    /**
     * Configures the sliding menu, the tab colours and labels, and the tab click handlers. It runs
     * on every onResume, before any list is shown.
     */
    private void initActionBar() {
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        // TOUCHMODE_NONE stops swipes on the content from opening the right-side menu.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        setViewColorsFromColorConfigurator();

        // Delivery is marked selected by default; showDeliveryPickupTabs later corrects this once
        // the vendor types are known.
        findViewById(R.id.btn_first).setSelected(true);
        findViewById(R.id.sep01).setSelected(true);
        ((Button) findViewById(R.id.btn_first)).setText("Delivery");
        ((Button) findViewById(R.id.btn_second)).setText("Pickup");

        findViewById(R.id.btn_first_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching tabs rebuilds the list from mCounters through vendorByDelivery, so
                // this assumes a list has already been loaded.
                mSelectedVendorType = "DELIVERY";
                findViewById(R.id.btn_first).setSelected(true);
                findViewById(R.id.btn_second).setSelected(false);
                findViewById(R.id.sep01).setSelected(true);
                findViewById(R.id.sep02).setSelected(false);

                CounterAdapter adapter = new CounterAdapter(CountersActivity.this,
                        vendorByDelivery());
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btn_second_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the delivery tab, but it lists pickup vendors and records "PICKUP" for
                // later calls to showCounters.
                mSelectedVendorType = "PICKUP";
                findViewById(R.id.btn_first).setSelected(false);
                findViewById(R.id.btn_second).setSelected(true);
                findViewById(R.id.sep01).setSelected(false);
                findViewById(R.id.sep02).setSelected(true);

                CounterAdapter adapter = new CounterAdapter(CountersActivity.this,
                        vendorByPickup());
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        setupActionBarButtonColorsIfTheyExist();

    }

    /**
     * The logo button is only shown when the vendor-type tabs are hidden, since both use the
     * action bar area.
     */
    private void showActionBarLogo() {
        View blacklogo = findViewById(R.id.blacklogo);
        if (!ObmevexSession.getInstance(this).getObmevexSettings().getShowVendorTypeSelector()) {
            blacklogo.setVisibility(View.VISIBLE);

            String actionBarLogoImageUrl = ObmevexSession.getInstance(this).getColorConfigurator()
                    .getGeneral().getNavigationBarLogoImage();

            // There are three cases: the platform's own logo in a dark or light variant, a
            // configured remote image loaded as the view background, or a transparent button with
            // a text label.
            if (ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
                    .getShouldUseObmevexNavigationBarLogo()) {
                if (ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
                        .getShouldNavigationBarLogoImageBeDark()) {
                    blacklogo.setBackgroundResource(R.drawable.obmevex_logo_black_small);
                } else {
                    blacklogo.setBackgroundResource(R.drawable.obmevex_logo_white_small);
                }
            } else if (!ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
                    .getShouldUseObmevexNavigationBarLogo() && actionBarLogoImageUrl != null
                    && actionBarLogoImageUrl.length() > 0) {
                // Wrap-content sizing lets the downloaded image or the text label set the button's
                // size instead of the layout's fixed bounds.
                ViewGroup.LayoutParams params = blacklogo.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                blacklogo.setLayoutParams(params);
                MImageLoader.loadImage(CountersActivity.this, actionBarLogoImageUrl, 0,
                        new MImageLoader.ViewBackgroundTarget(blacklogo));
            } else {
                ViewGroup.LayoutParams params = blacklogo.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                blacklogo.setLayoutParams(params);

                blacklogo.setBackgroundResource(android.R.color.transparent);
                ((Button) blacklogo).setText("Eat/Shop");
                ((Button) blacklogo).setTextColor(ObmevexSession.getInstance(this)
                        .getColorConfigurator().getGeneral().getActionBarTextColor());
            }
        } else {
            blacklogo.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the configured selected and normal colours to both tab buttons and both separators,
     * so their setSelected state changes their appearance.
     */
    private void setViewColorsFromColorConfigurator() {
        int selectedColor = ObmevexSession.getInstance(this).getColorConfigurator()
                .getSegmentedControl().getMenuSectionSelectedColor();
        int normalColor = ObmevexSession.getInstance(this).getColorConfigurator()
                .getSegmentedControl().getMenuSectionNormalColor();

        AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id.btn_first), selectedColor,
                normalColor);
        AppUtil.setBtnTextColorDrawable((Button) findViewById(R.id.btn_second), selectedColor,
                normalColor);

        AppUtil.setBtnDrawableForView(findViewById(R.id.sep01), selectedColor,
                normalColor);
        AppUtil.setBtnDrawableForView(findViewById(R.id.sep02), selectedColor,
                normalColor);

    }

    /**
     * Binds vendors to list rows. It reads mCounter and mStadium from the activity to mark the
     * featured vendor and to supply a fallback image.
     */
    private class CounterAdapter extends ArrayAdapter<Counter> {

        private final LayoutInflater mInflater = (LayoutInflater) CountersActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CounterAdapter(Context context, List<Counter> objects) {
            // The resource id of 0 is never inflated, because getView builds every row from
            // row_counter itself.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // Rows are inflated once and then recycled, with their child views cached in a
            // ViewHolder stored as the row's tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.row_counter, parent, false);
                holder = new ViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Colours are applied on every bind, so recycled rows always show the current
            // configuration.
            holder.counter_name.setTextColor(ObmevexSession.getInstance(CountersActivity.this)
                    .getColorConfigurator().getVendor().getVendorCellVendorNameTextColor());
            holder.delivery_type.setTextColor(ObmevexSession.getInstance(CountersActivity.this)
                    .getColorConfigurator().getVendor().getVendorCellVendorSubtitleTextColor());
            holder.wait_time.setTextColor(ObmevexSession.getInstance(CountersActivity.this)
                    .getColorConfigurator().getVendor().getVendorCellVendorSubtitleTextColor());

            Counter counter = getItem(position);

            if (counter != null) {
                holder.counter_name.setText(counter.getName());
                // When no vendor was passed in, the divider and label keep whatever visibility the
                // row layout gives them.
                if (mCounter != null) {
                    if (counter.getId() == mCounter.getId()) {
                        // The counter passed to this activity is shown with the
                        // featured label and divider


                        holder.featured_vendor_divider.setVisibility(View.VISIBLE);
                        holder.items_available_at_counter.setVisibility(View.VISIBLE);

                    } else {
                        holder.featured_vendor_divider.setVisibility(View.GONE);
                        holder.items_available_at_counter.setVisibility(View.GONE);
                    }
                }

                String image_url = "";
                // A vendor without its own image shows the venue's image, and the stub drawable is
                // shown until the image loads.
                if (TextUtils.isEmpty(counter.getImage_url())) {
                    image_url = mStadium.getImageUrl();
                } else {
                    image_url = counter.getImage_url();
                }

                MImageLoader.displayImage(CountersActivity.this, image_url, holder.counter_image,
                        R.drawable.event_stub);

                if (counter.getFast_pass_lane() == 0 || counter.getFast_pass_lane() == 2) {
                    holder.delivery_type.setText(getString(R.string.in_seat_delivery));
                } else {
                    holder.delivery_type.setText(getString(R.string.pickup));
                }

                String wait_time = counter.getWaitTime(CountersActivity.this);

                // INVISIBLE rather than GONE keeps the row height the same whether or not a wait
                // time is known.
                if (wait_time != null && wait_time.length() > 0) {
                    holder.wait_time.setVisibility(View.VISIBLE);
                    holder.wait_time.setText("Wait time: " + wait_time);
                } else {
                    holder.wait_time.setVisibility(View.INVISIBLE);
                }
            }

            return row;
        }

        /**
         * Holds the row's child views, looked up once per inflated row.
         */
        private class ViewHolder {

            public final TextView counter_name;

            public final ImageView counter_image;

            public final TextView delivery_type;

            public final RelativeLayout overlay_image;

            public final TextView wait_time;

            public final TextView items_available_at_counter;

            public final View featured_vendor_divider;

            public ViewHolder(View row) {
                counter_name = (TextView) row.findViewById(R.id.name);
                counter_image = (ImageView) row.findViewById(R.id.img_counter);
                delivery_type = (TextView) row.findViewById(R.id.delivery_type);
                overlay_image = (RelativeLayout) row.findViewById(R.id.overlay_image);
                wait_time = (TextView) row.findViewById(R.id.wait_time);
                items_available_at_counter = (TextView) row.findViewById(R.id.item_available_label);
                featured_vendor_divider = row.findViewById(R.id.featured_vendor_divider);
            }
        }

    }
}
