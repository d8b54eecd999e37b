/*
 * Lets the user pick a level and then a section, row and seat of the venue passed in the intent,
 * and hands the chosen seat to CountersActivity. onCreate fills the header from the venue and
 * requests the levels. The level list goes into PickLevelFragment, whose selection triggers the
 * section/row/seat request and PickSeatFragment, whose selection builds a SeatInfo. The pending
 * network call and its callback are kept in shared fields so onStop can cancel it and onStart can
 * resend a canceled one. Results from CountersActivity are either passed on to this activity's
 * caller or used to restore the saved selection.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Level;
import com.valtetro.android.data.LevelParent;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.Venue;
import com.valtetro.android.fragments.PickLevelFragment;
import com.valtetro.android.fragments.PickSeatFragment;
import com.valtetro.android.fragments.ProgressFragment;
import com.valtetro.android.rest.ActivityStateAwareRestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LevelActivity extends BaseActivity implements PickLevelFragment.OnLevelSelectedListener,
        PickSeatFragment.OnSeatSelectedListener {

    /**
     * Fragment tags used by onActivityResult and the section response to find fragments already in
     * the container instead of creating new ones.
     */
    private static final String TAG_SEATS_FRAGMENT = "seatsFragment";
    public static final String TAG_LEVELS_FRAGMENT = "levelsFragment";
    private PickLevelFragment pickLevelFragment;
    private PickSeatFragment pickSeatFragment;
    private SeatInfo seatInfo;
    /**
     * Request code for CountersActivity in normal mode; its results may carry result code 1, which
     * this activity passes on to its own caller.
     */
    public final static int REGULAR_REQUEST_CODE =1;
    /**
     * Request code for CountersActivity while a checkout is in progress; results come back with
     * the seat and counter extras.
     */
    public final static int CHECKOUT_REQUEST_CODE =0;
    /**
     * The last enqueued call and its callback, set by getLevels and getSectionSeatRow, cleared
     * after a response, and used by onStop and onStart to cancel and resend. Only one request is
     * tracked, so starting a second one replaces the first here.
     */
    private Call currentRequest;
    private Callback currentCallback;
    /**
     * True when the intent carried the checkout extra; chooses which request code and extras
     * onSeatSelected uses.
     */
    private boolean mCheckout =false;
    private Counter mCounter;
    private SimpleGestureFilter detector;
    private Venue mStadium;

    /**
     * The selected level, set from PickLevelFragment or rebuilt from saved seat info, and read by
     * getSectionSeatRow and onSeatSelected, so a level must be chosen before either runs.
     */
    private Level mLevel;
    private ProgressFragment mPg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_screen);

        mStadium = getIntent().getParcelableExtra("stadium");
        mCounter = getIntent().getParcelableExtra("counter");
        mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS",false);

        initScreen();
        setViewColorsFromColorConfigurator();
        initActionBar();
        getLevels();
    }

	private void setViewColorsFromColorConfigurator() {
		// Set root view color
		findViewById(R.id.rootLevel).setBackgroundColor(ObmevexSession
				.getInstance(this).getColorConfigurator().getGeneral()
				.getBackgroundColor());
		// Set date event name and stadium name text color
		((TextView) findViewById(R.id.date)).setTextColor(ObmevexSession
				.getInstance(this).getColorConfigurator().getLevelAndSeat()
				.getStadiumInfoTextColor());
		((TextView) findViewById(R.id.event_name))
				.setTextColor(ObmevexSession
						.getInstance(this).getColorConfigurator()
						.getLevelAndSeat().getStadiumInfoTextColor());
		((TextView) findViewById(R.id.stadium_name)).setTextColor(ObmevexSession
				.getInstance(this).getColorConfigurator().getLevelAndSeat()
				.getStadiumInfoTextColor());
		// Set the wheel container's color
		findViewById(R.id.fragment_content_frame).setBackgroundColor(
				ObmevexSession.getInstance(this).getColorConfigurator()
						.getLevelAndSeat().getWheelBackgroundColor());
	}

    @Override
    public void onLevelSelected(int position, Level item) {
        mLevel = item;
        getSectionSeatRow(false);
    }

    @Override
    public void onSeatSelected(SectionNew selectedSections,RowNew selectedRow,SeatNew selectedSeat) {
        // The seat info holds both the display names and the objects and ids of the chosen level,
        // section, row and seat; the venue id is added right after.
        seatInfo = new SeatInfo(selectedSeat.getSeatId(),mLevel.getName(),selectedSections.getSectionName(),
                selectedRow.getRowName(),selectedSeat.getSeatName(), null, null, null, null,
                mLevel, selectedSections, selectedRow, selectedSeat,
                mLevel.getId(), selectedSections.getSectionId(), selectedRow.getRowId());
        seatInfo.setVenueId(mStadium.getId());
        if (!mCheckout) {
            Intent i = new Intent(this, CountersActivity.class);
            i.putExtra("stadium", mStadium);
            // Only the normal flow saves the seat info, which onActivityResult later reads back to
            // restore the picker after CountersActivity returns.
            AppUtil.saveSeatInfo(this,seatInfo);

            i.putExtra("seat_info", seatInfo);
            startActivityForResult(i, REGULAR_REQUEST_CODE);
        }else {
            // The checkout flow also passes the counter and the checkout flag along, and the saved
            // seat info is left unchanged.
            Intent i = new Intent(this, CountersActivity.class);
            i.putExtra("stadium", mStadium);
            i.putExtra("seat_info", seatInfo);
            i.putExtra("counter", mCounter);
            i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS",mCheckout);
            startActivityForResult(i,CHECKOUT_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initActionBar(){
        actionBarSetupHelper.showBack();
        actionBarSetupHelper.setActionBarTransparent();
        setupActionBarButtonColorsIfTheyExist();
    }

    private void initScreen(){
        // Without a venue the header stays as in the layout, but the swipe handler below is still
        // installed.
        if (mStadium!=null){
            if (mStadium.getImageUrl() != null)
                // Load the image with the image loader
                MImageLoader.displayImage(LevelActivity.this, mStadium.getImageUrl(), (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            else
                // Use the default event image as null url was provided.
                MImageLoader.displayImage(LevelActivity.this, null, (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            ((TextView)findViewById(R.id.stadium_name)).setText(mStadium.getName());

            //display the event name and date only when the venue has an event
            if (mStadium.getEvent()!=null) {
                findViewById(R.id.event_name).setVisibility(View.VISIBLE);
                findViewById(R.id.date).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.event_name)).setText(mStadium.getEvent());
                ((TextView) findViewById(R.id.date)).setText(mStadium.getDate());
            }else {
                findViewById(R.id.event_name).setVisibility(View.GONE);
                findViewById(R.id.date).setVisibility(View.GONE);
            }
        }

		detector = new SimpleGestureFilter(LevelActivity.this,
				new SimpleGestureFilter.SimpleGestureListener() {

					@Override
					public void onSwipe(int direction) {
						// Direction 2 closes this screen with result code 1, the same code that
						// onActivityResult passes up from CountersActivity, so the caller sees
						// both cases the same way.
						if (direction == 2) {
							setResult(1);
							finish();
						}

					}

					@Override
					public void onDoubleTap() {

					}
				});
		findViewById(R.id.top_layout).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Call onTouchEvent of SimpleGestureFilter class
						detector.onTouchEvent(event);
						// Returning true consumes every touch on the top layout, so its child
						// views do not receive these events.
						return true;
					}
				});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In checkout mode a RESULT_OK with data is returned to the caller in the same Intent with
        // its seat and counter extras; any other outcome cancels, and this screen closes in both
        // cases.
        if (requestCode == CHECKOUT_REQUEST_CODE){
            if (resultCode== Activity.RESULT_OK && data!=null){
                SeatInfo seatInfo = data.getParcelableExtra("seat_info");
                Counter counter = data.getParcelableExtra("counter");
                data.putExtra("seat_info", seatInfo);
                data.putExtra("counter", counter);                
                setResult(Activity.RESULT_OK, data);
                finish();
            }else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REGULAR_REQUEST_CODE){
            // Result code 1 is passed up and closes this screen too, so the close request reaches
            // the caller.
            if (resultCode== 1) {
                setResult(1);
                finish();
            } else {
                // Any other result restores the picker from the seat info saved in onSeatSelected;
                // this local seatInfo shadows the field, which still holds the seat picked in this
                // screen.
                SeatInfo seatInfo = AppUtil.getSavedSeatInfo(this);
                PickLevelFragment pickLevelFragment = (PickLevelFragment) getSupportFragmentManager().findFragmentByTag(TAG_LEVELS_FRAGMENT);
                if (pickLevelFragment != null) {
                    pickLevelFragment.selectLevel(seatInfo.getLevel_id());
                }
                //if the saved level differs from the current level we download the sections again
                if (mLevel.getId() != seatInfo.getLevel_id()) {
                    mLevel = new Level();
                    mLevel.setId(seatInfo.getLevel_id());
                    mLevel.setName(seatInfo.getLevelName());
                    getSectionSeatRow(true);
                } else if (this.seatInfo != null) {
                    if (this.seatInfo.getSection_id() != seatInfo.getSection_id() || this.seatInfo.getRow_id() != seatInfo.getRow_id() ||
                            this.seatInfo.getSeatId() != seatInfo.getSeatId()) {
                        PickSeatFragment pickSeatFragment = (PickSeatFragment) getSupportFragmentManager().findFragmentByTag(TAG_SEATS_FRAGMENT);
                        if (pickSeatFragment != null)
                            pickSeatFragment.selectSectionRowAndSeat(seatInfo.getSection_id(), seatInfo.getRow_id(), seatInfo.getSeatId());
                    }
                }
            }
        }


    }

    /**
     * Shows the progress fragment and stores the call and callback in the shared fields before
     * enqueueing, so onStop can cancel the call while it is in flight.
     */
    private void getLevels(){
        showProgressFragment();
        currentRequest = RestClient
                .getVenueApi(this)
                .getLevels(
                        String.valueOf(mStadium.getId()),
                        ObmevexSession.getInstance(this)
                                .getObmevexSettings().getAPIToken());
        currentCallback = new ActivityStateAwareRestCallback<LevelParent>(this){
            @Override
            public void failure(String content, boolean b) {
                // A canceled call stays in currentRequest so onStart can clone and resend it; any
                // other failure clears it.
                if (currentRequest != null && !currentRequest.isCanceled()) currentRequest = null;
                hideProgressFragment();

					// When offline items exist for this venue, the offline screen opens instead of
					// an error dialog and this screen closes; otherwise OK retries and Cancel
					// closes.
					if (ObmevexSession.getInstance(LevelActivity.this)
							.isOfflineItemsAvailable(
									LevelActivity.this.mStadium.getId())) {
						ObmevexSession.getInstance(LevelActivity.this)
								.launchMainActivityOffline(LevelActivity.this);
						finish();
					} else {
						AppUtil.showErrorDialog(content, LevelActivity.this, new AppUtil.DialogListener() {
							@Override
							public void onOkClick() {
							getLevels();
							}

							@Override
							public void onCancelClick() {
								finish();
							}
						});
					}
            }

            @Override
            public void success(LevelParent levelParent,
                    Response response) {
                currentRequest = null;
                hideProgressFragment();
                final ArrayList<Level> levels = levelParent.getLevels();
                // An empty or null level list shows an alert whose OK closes the screen.
                if (levels!=null && !levels.isEmpty()) {
                    pickLevelFragment = PickLevelFragment
                            .newInstance(
                                    levels,
                                    levelParent
                                            .getLevel_title());
                    pickLevelFragment
                            .setOnLevelChosenListener(LevelActivity.this);
                    // replace swaps out whatever is in the container, and this transaction is not
                    // added to the back stack, so back leaves the activity from the level picker.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_content_frame,pickLevelFragment , TAG_LEVELS_FRAGMENT)
                            .commit();
                }else {
                    AppUtil.showAlertWithOkButton("There are no levels for this venue!", LevelActivity.this, new AppUtil.DialogOKListener() {
                        @Override
                        public void onOkClick() {
                            finish();
                        }
                    });
                }
            }
        };
        currentRequest.enqueue(currentCallback);
    }


    private void showProgressFragment() {
        // Each call adds a new fragment and keeps only its reference in mPg, which
        // hideProgressFragment removes.
        mPg = new ProgressFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content_frame, mPg).commit();
    }

    private void hideProgressFragment() {
        // The fragment is removed whether or not it is visible yet, and the reference is cleared.
        if (mPg!=null) {
            getSupportFragmentManager().beginTransaction().remove(mPg).commit();
        }
        mPg = null;
    }

    /**
     * reloadAdaptersFromSeatInfo is true only when called from onActivityResult after the saved
     * level differed; then the seat picker is refilled and set to the saved section, row and seat.
     */
    private void getSectionSeatRow(final boolean reloadAdaptersFromSeatInfo){
        showProgressFragment();
        currentRequest = RestClient
                .getVenueApi(this)
                .getSectionSeatRow(String.valueOf(mStadium.getId()),String.valueOf(mLevel.getId()),
                        ObmevexSession.getInstance(this)
                                .getObmevexSettings().getAPIToken());
        currentCallback = new ActivityStateAwareRestCallback<SectionSeatRowParent>(this) {

            @Override
            public void failure(String content, boolean b) {
                if (currentRequest != null && !currentRequest.isCanceled()) currentRequest = null;
                hideProgressFragment();

						if (ObmevexSession.getInstance(LevelActivity.this)
								.getObmevexSettings().getObmevexLogEnabled())
							Log.d("OBMEVEX_SDK_LOG",
									"Get sections, row, seat failed");

						if (ObmevexSession.getInstance(LevelActivity.this)
								.isOfflineItemsAvailable(
										LevelActivity.this.mStadium.getId())) {
							ObmevexSession.getInstance(LevelActivity.this)
									.launchMainActivityOffline(
											LevelActivity.this);
							finish();
						} else {
							AppUtil.showErrorDialog(content,
								LevelActivity.this,
								new AppUtil.DialogListener() {
									@Override
									public void onOkClick() {
									// The retry keeps the same flag, so a restore after
									// CountersActivity still selects the saved seat.
									getSectionSeatRow(reloadAdaptersFromSeatInfo);
									}

									@Override
									public void onCancelClick() {
										finish();
									}
								});
						}
            }

            @Override
            public void success(SectionSeatRowParent sectionSeatRowParent,
                    Response response) {
                currentRequest = null;
                hideProgressFragment();
                ArrayList<SectionNew> sections = sectionSeatRowParent.getSections();
                if (ObmevexSession.getInstance(LevelActivity.this).getObmevexSettings().getObmevexLogEnabled()) {
					if (sections != null && sections.size() > 0)
						Log.d("OBMEVEX_SDK_LOG",
								"Parsed " + sections.size() + " Sections");
					else
						Log.d("OBMEVEX_SDK_LOG",
								"No Sections Parsed");
				}
                if (sections!=null && !sections.isEmpty()) {
                    // An existing seat fragment is reused; only when none is found is a new one
                    // created and pushed on the back stack with slide animations, so back returns
                    // to the level picker.
                    pickSeatFragment = (PickSeatFragment)getSupportFragmentManager().findFragmentByTag(TAG_SEATS_FRAGMENT);
                    if (pickSeatFragment == null) {
                        pickSeatFragment = PickSeatFragment.newInstance(sections,sectionSeatRowParent.getSection_title(),
                                sectionSeatRowParent.getRow_title(),sectionSeatRowParent.getSeat_title());
                        pickSeatFragment.setOnSeatSelectedListener(LevelActivity.this);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .addToBackStack(null)
                                .setCustomAnimations(
                                        R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left,
                                        R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.fragment_content_frame, pickSeatFragment, TAG_SEATS_FRAGMENT).commit();
                    }

                    // Sections are passed to an existing fragment only here; when the flag is
                    // false, a found fragment keeps the sections it already has.
                    if (reloadAdaptersFromSeatInfo) {
                        final SeatInfo seatInfo = AppUtil.getSavedSeatInfo(LevelActivity.this);
                        pickSeatFragment.setSections(sections);
                        pickSeatFragment .selectSectionRowAndSeat(seatInfo.getSection_id(),seatInfo.getRow_id(),seatInfo.getSeatId());
                    }

                }else {
                    // With no sections a toast is shown and the level picker stays on screen.
                    Toast.makeText(LevelActivity.this, "There are no seats available for this level. ", Toast.LENGTH_LONG).show();
                }


            }
        };
        currentRequest.enqueue(currentCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();        
        // A call canceled by onStop is resent as a clone, since a Retrofit Call can run only once;
        // the saved callback receives the new response.
        if (currentRequest != null) {
            if (currentRequest.isCanceled()) {
                currentRequest = currentRequest.clone();
                currentRequest.enqueue(currentCallback);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The canceled call stays in currentRequest, and failure does not clear a canceled call,
        // so onStart can resend it.
        if (currentRequest != null) {
            if (!currentRequest.isCanceled()) {
                currentRequest.cancel();
            }
        }
    }
}
