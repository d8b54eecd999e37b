/*
 * Shows an event or a venue and sends the user on to seat levels, vendors or beacon payment at the
 * counter. onCreate reads either an event or a venue from the intent. An event first has its
 * detail fetched over REST. In both cases the screen is only filled when beacon payment at the
 * counter is enabled and supported; otherwise showVenueDetail launches the next screen and this
 * activity finishes at once. The venue chosen into mStadium decides whether LevelActivity or
 * CountersActivity is opened. A swipe, or RESULT_FIRST_USER coming back from level picking,
 * finishes this screen with RESULT_FIRST_USER.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

/**
 * Shows details of an event
 *
 */
public class EventVenueDetailActivity extends MenuBaseActivity implements ActionBarSettings, SimpleGestureFilter.SimpleGestureListener {
    /**
     * Request code for the LevelActivity launch, matched in onActivityResult so that a
     * RESULT_FIRST_USER result from level picking is passed on to this screen's caller.
     */
    private static final int REQUEST_PICK_LEVELS = 291;
    /**
     * Event taken from the "event_selected" extra; when it is non-null it wins over the "stadium"
     * extra in onCreate.
     */
    private Event mEvent;
    /**
     * Set only by a successful getEventDetail response; once set, initScreen and showVenueDetail
     * take the venue from it instead of from the "stadium" extra.
     */
    private EventDetail mEventDetail;
    /**
     * Progress dialog shown while a REST call runs; both callbacks dismiss it, but only if it is
     * still showing.
     */
    private Dialog mPg;
    /**
     * Fed every touch by dispatchTouchEvent and reports back through onSwipe and onDoubleTap.
     */
    private SimpleGestureFilter detector;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-client builds with a menu proxy get the layout wrapped in the proxy's navigation;
        // every other case uses the plain layout.
        if(!AppUtil.isClientApp(this) && mMenuProxy !=null) {
            mMenuProxy.setContentViewWithNavigation(this, R.layout.event_detail);
        }else {
            setContentView(R.layout.event_detail);
        }
        mEvent = getIntent().getParcelableExtra("event_selected");
        mStadium = getIntent().getParcelableExtra("stadium");
        // Colours are applied before any branch, including the branches that call finish()
        // straight away.
        initViewsWithColorConfigurators();
        if(mEvent !=null) {
            // The event branch defers all screen setup until the REST response arrives; on failure
            // only an error dialog appears.
            getEventDetail();
        }else if(mStadium !=null){
            // This is the same condition that updateBeaconPayment and the event success callback
            // test: the screen is used only when beacon payment at the counter is enabled and the
            // device supports beacons.
            if (ObmevexSession.getInstance(this).getObmevexSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(this).isBeaconSupported()) {
                initScreenForVenue();
            } else {
                // Without beacon payment the level or vendor screen is launched and this activity
                // finishes right after, leaving that screen on top.
                showVenueDetail();
                finish();
            }
        }
        else{
            // Neither an event nor a venue extra was supplied.
            Toast.makeText(this,"Venue is closed. Please try again later.", Toast.LENGTH_LONG).show();
            finish();
        }
        // Detect touched area
        detector = new SimpleGestureFilter(this,this);
    }

    private void initViewsWithColorConfigurators()
    {
        // All three labels get the same stadium-info text colour from the session's colour
        // configurator.
        TextView tv = (TextView)findViewById(R.id.date);
        tv.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        tv = (TextView)findViewById(R.id.event_name);
        tv.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        tv = (TextView)findViewById(R.id.stadium_name);
        tv.setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        // The gesture filter only observes; the event still goes through normal dispatch, so taps
        // on views keep working.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // direction 2 closes the screen
        if (direction == 2) {
            // The same result code that onActivityResult passes on from level picking, so both
            // ways of closing look alike to the caller.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is rebuilt on every resume, so the login and menu buttons follow the
        // current mUser each time the screen returns.
        initActionBar();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().show();

        // A user counts as logged in when mUser exists and has a non-null id. Then the sliding
        // menu opens from the left with full-screen touch. Otherwise it cannot be dragged open,
        // and the login button shows only in the client app.
        if (mUser != null && mUser.getId() != null) {
            findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.VISIBLE);
            getSlidingMenu().setMode(SlidingMenu.LEFT);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            if(AppUtil.isClientApp(this)) {
                findViewById(R.id.btn_actionbar_login).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.GONE);
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        /**
         * make main root view transparent, so when side menu comes, we don't see that overlapped
         */
        findViewById(R.id.main_root).setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

        // Listeners are set again on each call, replacing the ones from the previous resume.
        findViewById(R.id.btn_actionbar_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EventVenueDetailActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.btn_actionbar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSlidingMenu().toggle();
            }
        });

        // For non-client builds this runs last, so the proxy setup overrides the menu button's
        // visibility and click listener chosen above.
        if(!AppUtil.isClientApp(this)){
            initActionBarBasedOnProxy();
        }

        setupActionBarButtonColorsIfTheyExist();
    }

    /**
     * The menu proxy takes precedence over the back proxy; with neither proxy the whole toolbar is
     * hidden.
     */
    private void initActionBarBasedOnProxy(){
        if(mMenuProxy!=null)
        {
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_custom_close).setVisibility(View.GONE);
            findViewById(R.id.btn_actionbar_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuProxy.handleNavigationDrawer(EventVenueDetailActivity.this);
                }
            });
        }
        else if (mOnBackProxy != null)
        {
            findViewById(R.id.btn_actionbar_menu).setVisibility(View.GONE);
            findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
            findViewById(R.id.btn_custom_close).setVisibility(View.VISIBLE);
            mOnBackProxy.setupActionBar(this);
            findViewById(R.id.btn_custom_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnBackProxy.onNavigationPress(EventVenueDetailActivity.this);
                }
            });
        }
        else
        {
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }

    /**
     * Get the event detail. It contains the venue information related to the event
     */
    private void getEventDetail() {
        mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        // Requests the detail by event id with the session's API token; the callbacks run later,
        // so the screen stays unfilled until then.
        RestClient.getVenueApi(this).getEventDetail(mEvent.getEventId(), ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<EventDetail>() {
            @Override
            public void failure(String content, boolean networkError) {
                if (mPg != null && mPg.isShowing())
                    mPg.dismiss();
                AppUtil.showErrorDialog(content, EventVenueDetailActivity.this);
            }

            @Override
            public void success(EventDetail eventDetail, Response response) {
                if (mPg != null && mPg.isShowing())
                    mPg.dismiss();
                mEventDetail = eventDetail;
                // The root view is made visible only on success, so a failed fetch shows nothing
                // but the error dialog.
                findViewById(R.id.root).setVisibility(View.VISIBLE);
                // Either fills the screen for the event or, without beacon support, jumps into the
                // venue flow and finishes, just as onCreate does for a venue.
                if (ObmevexSession.getInstance(EventVenueDetailActivity.this).getObmevexSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isBeaconSupported()) {
                    initScreenForEvent();
                } else {
                    showVenueDetail();
                    finish();
                }
            }
        });
    }

    private void startBeacon() {
        // Opens BeaconInfoActivity only when the device is not yet transmitting; otherwise the
        // user only sees a toast.
        if(!ClientBeaconManager.getBeaconManager(this).isDeviceTransmitting())
        {
            Intent intent = new Intent(this,BeaconInfoActivity.class);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this,"Beacons has been already enabled.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initialize the screen views
     */
    private void initScreen() {
        findViewById(R.id.counter_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the session says to use its own login at checkout, a logged-in user goes
                // straight to startBeacon. Others go to LoginActivity with the LOGIN code, and
                // onActivityResult calls startBeacon on RESULT_OK. When that setting is off, only
                // a toast appears.
                if (ObmevexSession.getInstance(EventVenueDetailActivity.this).getObmevexSettings().getShouldUseObmevexLoginOnCheckout()) {
                    if (User.isUserLoggedIn(EventVenueDetailActivity.this)) {
                        startBeacon();
                    } else {
                        Intent intent = new Intent(EventVenueDetailActivity.this, LoginActivity.class);
                        startActivityForResult(intent, LOGIN);
                    }
                } else {
                    Toast.makeText(EventVenueDetailActivity.this, "No user logged in. Please log in to proceed with beacon payments.", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.seat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the onCreate paths, this does not finish, so a RESULT_FIRST_USER from
                // LevelActivity comes back here.
                showVenueDetail();
            }
        });


        // The event's venue replaces the "stadium" extra, so the label below and later
        // showVenueDetail calls use the same venue.
        if (mEventDetail != null)
            mStadium = mEventDetail.getVenue();

        if (mStadium != null) {
            // A seatRequired of 1 gives the "from seat" label and any other value gives "from
            // vendor", the same rule showVenueDetail uses to pick LevelActivity or
            // CountersActivity.
            if (mStadium.getSeatRequired() == 1)
                ((TextView) findViewById(R.id.seat_layout_label)).setText(R.string.from_seat);
            else
                ((TextView) findViewById(R.id.seat_layout_label)).setText(R.string.from_vendor);
        }

        updateBeaconPayment();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3001: login request
        if (requestCode == LOGIN) {
            if (resultCode == RESULT_OK) {
                //start beacon
                startBeacon();
            }
        } else if (requestCode == REQUEST_PICK_LEVELS && resultCode == RESULT_FIRST_USER) {
            // Level picking ended with RESULT_FIRST_USER, so the same code is passed upward and
            // this screen closes as well.
            setResult(RESULT_FIRST_USER);
            finish();
        }

    }

    /**
     * Called during screen setup and again on login and logout; it repeats the beacon condition
     * used in onCreate so the counter option can be hidden.
     */
    private void updateBeaconPayment() {
        if (ObmevexSession.getInstance(EventVenueDetailActivity.this).getObmevexSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(EventVenueDetailActivity.this).isBeaconSupported()) {
            findViewById(R.id.counter_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.counter_layout).setVisibility(View.GONE);
        }
    }

    /**
     * mStadium is non-null here, because onCreate calls this only in the branch where the venue
     * extra is present.
     */
    private void initScreenForVenue() {
        findViewById(R.id.root).setVisibility(View.VISIBLE);
        initScreen();

        //image
        if (mStadium.getImageUrl() != null && mStadium.getImageUrl().length() > 0) {
            MImageLoader.displayImage(this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        } else {
            // With no URL, null is passed together with the stub drawable.
            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        }

        TextView eventName = (TextView) findViewById(R.id.event_name);
        TextView eventDate = (TextView) findViewById(R.id.date);

        if (mStadium != null && mStadium.getEvent() != null && mStadium.getEvent().length() > 0) {
            // The venue's event text is split on hyphens, e.g. "Final-Sat 8pm" gives name "Final"
            // and date "Sat 8pm". Text without a hyphen gives one part, so the date view is
            // hidden, and any parts after the second hyphen are dropped.
            String[] event_info = null;
            if (mStadium.getEvent() != null && mStadium.getEvent().length() > 0)
                event_info = mStadium.getEvent().split("-");

            if (event_info != null) {
                if (event_info.length > 1) {
                    eventName.setVisibility(View.VISIBLE);
                    eventName.setText(event_info[0]);
                    eventDate.setVisibility(View.VISIBLE);
                    eventDate.setText(event_info[1]);
                } else if (event_info.length > 0) {
                    eventName.setVisibility(View.VISIBLE);
                    eventName.setText(event_info[0]);
                    eventDate.setVisibility(View.GONE);
                }
            }
        } else {
            eventName.setVisibility(View.GONE);
            eventDate.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());

    }

    /**
     * after loading event detail , we set the event and stadium information
     */
    private void initScreenForEvent() {

        // initScreen runs first so mStadium is replaced by the event's venue before the labels are
        // set.
        initScreen();

        //image
        if (mEventDetail.getImageUrl() != null && mEventDetail.getImageUrl().size() > 0) {
            // Only the first image of the list is shown.
            MImageLoader.displayImage(this, mEventDetail.getImageUrl().get(0).getImage(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        } else {
            MImageLoader.displayImage(this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
        }

        ((TextView) findViewById(R.id.event_name)).setText(mEventDetail.getName());
        ((TextView) findViewById(R.id.stadium_name)).setText(mEventDetail.getVenue().getName());
        //date
        SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The date stays empty when parsing fails, so the date view is cleared rather than showing
        // the raw string. A parsed value is reformatted from "yyyy-MM-dd HH:mm:ss" to "hh:mm aa,
        // MMM dd, yyyy" with English month and AM/PM names.
        String event_date = "";
        try {
            Date date2 = formatTime.parse(mEventDetail.getDatetime());
            SimpleDateFormat dtos = new SimpleDateFormat("hh:mm aa, MMM dd, yyyy", Locale.ENGLISH);
            event_date = dtos.format(date2);
        } catch (ParseException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        ((TextView) findViewById(R.id.date)).setText(event_date);
    }

    /**
     * Show the venue detail. The venue is hierarchical. If we want to show it in order, we need to show each of them
     */
    private void showVenueDetail() {

        if (AppUtil.isNetworkAvailable(this)) {
            Venue venue = null;
            // The fetched event's venue is preferred over the venue extra when both exist.
            if (mEventDetail != null) {
                venue = mEventDetail.getVenue();
            } else if (mStadium != null) {
                venue = mStadium;
            }

            // The flow continues only when the open flag is exactly 1 and at least one vendor
            // exists. An open venue with zero vendors gets the same "closed" toast as a closed
            // one, and a missing venue is reported with the literal name "Venue".
            if (venue != null && venue.getIsOpen() == 1 && venue.getVendorCount() > 0) {
                if (venue.getSeatRequired() == 1) {
                    showVenueLevels(venue);
                } else {
                    showVendorsForVenue(venue);
                }
            } else if (venue != null) {
                //stadium is closed
                Toast.makeText(this, getString(R.string.closed, venue.getName()), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.closed, "Venue"), Toast.LENGTH_SHORT).show();
            }

        } else {
            //no network
            Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show vendors for venue
     */
    private void showVendorsForVenue(Venue venue) {
        // Started without a request code, so nothing comes back from the vendor screen.
        Intent i = new Intent(this, CountersActivity.class);
        i.putExtra("stadium", venue);
        startActivity(i);
    }

    /**
     * show venue level
     */
    private void showVenueLevels(Venue venue) {
        Intent i = new Intent(this, LevelActivity.class);
        i.putExtra("stadium", venue);
        // Started for a result so that onActivityResult can see RESULT_FIRST_USER and close this
        // screen too.
        startActivityForResult(i, REQUEST_PICK_LEVELS);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onLogout() {
        // Logout refreshes the action bar buttons and the counter option's visibility, as onLogin
        // does.
        initActionBar();
        updateBeaconPayment();
    }

    @Override
    protected void onLogin() {
        initActionBar();
        updateBeaconPayment();
    }

    @Override
    protected void stopAdavertisingBeacon() {

    }

    @Override
    protected void onUpdateCartInfo(CartInfo cartinfo) {

    }

    @Override
    public void updateCartInfoOnly(CartInfo cartinfo) {
        //not applicable
    }

    @Override
    protected void onUpdateSeatInfo(SeatInfo seatInfo) {

    }

    @Override
    public void setActionBarTitle(String title) {
        //not applicable
    }

    @Override
    public void setActionBarTitleFontFromAssets(String font) {
        //not applicable
    }

    @Override
    public void setActionBarTitleFontSize(float size) {
        //not applicable
    }

    @Override
    public void setActionBarImageResource(int resId) {
        //not applicable
    }

    @Override
    public void closeSlidingMenu() {
        // Toggles only while the secondary menu is showing, so this can close it but never opens
        // it.
        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().toggle();
        }
    }
}
