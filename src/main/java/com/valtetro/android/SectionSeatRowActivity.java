/*
 * Lets the user pick a seat at one venue level with three linked wheels: sections, rows and seats.
 * onCreate reads the venue, level, checkout flag and counter from the intent, then builds the
 * header and wheels; onResume fetches the section tree through the REST client while the section
 * wheel is still empty, and a successful reply fills the wheels via updateAdapters. Change
 * listeners keep the three position fields in step with the wheels, and when the section or row
 * wheel stops scrolling the adapters below it are rebuilt and their positions clamped. The confirm
 * button packs the current items into a SeatInfo and opens CountersActivity; onActivityResult
 * either passes a checkout result back to the caller or restores a saved selection.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Level;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.data.SectionSeatRowParent;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;
import com.valtetro.android.widget.RowWheelAdapter;
import com.valtetro.android.widget.SeatWheelAdapter;
import com.valtetro.android.widget.SectionWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import retrofit2.Response;

/*
 * Activity with sections, rows and seats wheels.
 * Top view shows stadium/event metadata and there is a Confirm seat button to the next activity.
 */
public class SectionSeatRowActivity extends BaseActivity {

    /**
     * Request code used when the checkout flag is set; only a RESULT_OK reply that carries data is
     * passed back to this screen's caller, and every other reply cancels.
     */
    public static final int CHECKOUT_REQUEST_CODE = 0;
    /**
     * Request code for the plain flow; any reply under a code other than CHECKOUT_REQUEST_CODE
     * goes to the restore branch. The swipe handler also reuses it as a result code, so the caller
     * gets 1, which is neither RESULT_OK (-1) nor RESULT_CANCELED (0).
     */
    private static final int REGULAR_REQUEST_CODE = 1;

    private Venue mStadium;
    private Level mLevel;

    private WheelView mSectionsWheel;
    private WheelView mRowsWheel;
    private WheelView mSeatsWheel;

    /**
     * Current item of each wheel, written by the change listeners and by updateAdapters;
     * getSeatInfo and the scroll listeners use them to index the adapters, so they must stay
     * within each adapter's item count.
     */
    private int mSectionPosition;
    private int mRowPosition;
    private int mSeatPosition;

    private SectionWheelAdapter mSectionsAdapter;
    private RowWheelAdapter mRowsAdapter;
    private SeatWheelAdapter mSeatsAdapter;

    /**
     * Decides the request code, which extras go to CountersActivity, and whether the seat is saved
     * for later restoring.
     */
    private boolean mCheckout = false;
    private Counter mCounter;

    private Dialog mPg;
    /**
     * Ids to reselect after new data arrives; updateAdapters only searches when an id is above
     * zero, so both -1 and 0 mean no selection. They are set only in onActivityResult, from the
     * seat saved at confirm.
     */
    private long mSelectedSeatId = -1;
    private long mSelectedRowId = -1;
    private long mSelectedSectionId = -1;
    /**
     * Level id sent with the sections request; starts as the intent level's id and changes only
     * when a restored seat belongs to another level.
     */
    private long mSelectedLevelId;
    @SuppressWarnings("unused")
    private int mSelectedId;
    private WheelView mWheel;

    /**
     * Guard that turns a second getSectionSeatRow call into a no-op while a request is pending;
     * both callbacks clear it.
     */
    private boolean mIsSeatsBeingDownloaded;

    private SimpleGestureFilter detector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.section_row_seat);

        // mLevel is dereferenced right below, so the intent must carry a "level" extra.
        mStadium = getIntent().getParcelableExtra("stadium");
        mLevel = getIntent().getParcelableExtra("level");
        mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
        mCounter = getIntent().getParcelableExtra("counter");

        mSelectedLevelId = mLevel.getId();

        // initScreen creates the three wheel fields, and setViewColorsFromColorConfigurator sets
        // their backgrounds, so this order is required.
        initScreen();
        setViewColorsFromColorConfigurator();
        initActionBar();
    }

    /**
     * Sets the colors from color configurator where it's necessary.
     */
    private void setViewColorsFromColorConfigurator() {
        // Each color is read from the session's color configurator; the wheels are colored last
        // and must already exist.
        findViewById(R.id.rootSection).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBackgroundColor());
        ((TextView) findViewById(R.id.date)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        ((TextView) findViewById(R.id.event_name)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        ((TextView) findViewById(R.id.stadium_name)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getStadiumInfoTextColor());
        ((TextView) findViewById(R.id.section_title)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getSectionTitleTextColor());
        ((TextView) findViewById(R.id.row_title)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getRowTitleTextColor());
        ((TextView) findViewById(R.id.seat_title)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getSeatTitleTextColor());
        AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_confirm_seat), this);
        ((Button) findViewById(R.id.btn_confirm_seat)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        mSectionsWheel.setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor());
        mRowsWheel.setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor());
        mSeatsWheel.setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getLevelAndSeat().getWheelBackgroundColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty section adapter means no data has loaded yet, so the fetch runs on first show
        // but not when coming back from CountersActivity. A failed load that leaves the wheel
        // empty is retried on the next resume.
        if (mSectionsAdapter.getItemsCount() == 0) {
            getSectionSeatRow();
        }
    }

    private void getSectionSeatRow() {
        if (!mIsSeatsBeingDownloaded) {
            // Show progress dialog
            mPg = ProgressDialog.show(SectionSeatRowActivity.this,
                    getString(R.string.please_wait));
            // Set before the call is queued, so a resume or retry while waiting does not start a
            // second request.
            mIsSeatsBeingDownloaded = true;
            // The level id is mSelectedLevelId, which onActivityResult can switch (with mLevel) to
            // the level of a previously saved seat before calling this again.
            RestClient.getVenueApi(this).getSectionSeatRow(String.valueOf(mStadium.getId()), String.valueOf(mSelectedLevelId),
                    ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<SectionSeatRowParent>() {

                @Override
                public void failure(String message, boolean isNetworkError) {
                    // Cleared before the retry dialog appears; otherwise onOkClick would call
                    // getSectionSeatRow and be ignored by the guard.
                    mIsSeatsBeingDownloaded = false;
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }
                    if (ObmevexSession.getInstance(SectionSeatRowActivity.this).getObmevexSettings().getObmevexLogEnabled()) {
                        Log.d("OBMEVEX_SDK_LOG", "Get sections, row, seat failed");
                    }


                    // When offline items exist for this venue, the offline main screen replaces
                    // this one instead of showing the retry dialog.
                    if (ObmevexSession.getInstance(SectionSeatRowActivity.this).isOfflineItemsAvailable(mStadium.getId())) {
                        ObmevexSession.getInstance(SectionSeatRowActivity.this).launchMainActivityOffline(SectionSeatRowActivity.this);
                        finish();

                    } else {
                        // Show retry alert on error
                        AppUtil.showErrorDialog(message, SectionSeatRowActivity.this, new AppUtil.DialogListener() {

                            @Override
                            public void onOkClick() {
                                // Retries the same request, with the current mSelectedLevelId;
                                // cancel closes the screen instead.
                                getSectionSeatRow();
                            }

                            @Override
                            public void onCancelClick() {
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void success(SectionSeatRowParent sectionSeatRowParent, Response response) {
                    // Cleared first so later calls, such as the level switch in onActivityResult,
                    // can fetch again.
                    mIsSeatsBeingDownloaded = false;
                    if (mPg != null && mPg.isShowing()) {
                        mPg.dismiss();
                    }

                    ((TextView) findViewById(R.id.section_title)).setText(sectionSeatRowParent.getSection_title());
                    ((TextView) findViewById(R.id.seat_title)).setText(sectionSeatRowParent.getSeat_title());
                    ((TextView) findViewById(R.id.row_title)).setText(sectionSeatRowParent.getRow_title());


                    // The list may be null, and both the logging and the branch below check for
                    // that before using it.
                    ArrayList<SectionNew> sections = sectionSeatRowParent.getSections();


                    if (ObmevexSession.getInstance(SectionSeatRowActivity.this).getObmevexSettings().getObmevexLogEnabled()) {
                        if (sections != null && sections.size() > 0) {
                            Log.d("OBMEVEX_SDK_LOG", "Parsed " + sections.size() + " Sections");
                        } else {
                            Log.d("OBMEVEX_SDK_LOG", "No Sections Parsed");
                        }
                    }


                    // With no sections there is nothing to pick, so the screen closes after the
                    // toast instead of showing empty wheels.
                    if (sections != null && !sections.isEmpty()) {
                        updateAdapters(sections);
                    } else {
                        Toast.makeText(SectionSeatRowActivity.this, "There are no seats available for this level. ", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            });
        }

    }

    /**
     * Fills the wheels with the given sections and restores the previously selected section, row and seat.
     */
    private void updateAdapters(ArrayList<SectionNew> sections) {
        // The list is stored first and then read back, so the searches below index the adapter's
        // own list rather than the argument.
        mSectionsAdapter.setList(sections);
        mSectionPosition = 0;
        sections = mSectionsAdapter.getList();

        // The first section whose id matches wins; if none matches, the position stays 0. For
        // example, a saved section id found at index 3 sets the position and wheel to 3.
        if (mSelectedSectionId > 0) {
            int sectionsCount = sections.size();
            for (int i = 0; i < sectionsCount; i++) {

                if (mSelectedSectionId == sections.get(i).getSectionId()) {
                    mSectionPosition = i;
                    mSectionsWheel.setCurrentItem(mSectionPosition);

                    break;
                }
            }
        }

        // Guards the indexing below; when called from onActivityResult, the list comes from the
        // adapter and may be empty.
        if (mSectionsAdapter.getItemsCount() > 0) {

            // Rows come from the section at the resolved position, so the section search must
            // finish first; with position 3 these are the rows of sections[3].
            ArrayList<RowNew> rows = sections.get(mSectionPosition).getRows();

            mRowsAdapter.setList(rows);
            mRowPosition = 0;
            rows = mRowsAdapter.getList();

            if (mSelectedRowId > 0) {
                int rowsCount = rows.size();
                for (int i = 0; i < rowsCount; i++) {
                    if (mSelectedRowId == rows.get(i).getRowId()) {

                        mRowPosition = i;
                        mRowsWheel.setCurrentItem(mRowPosition);
                        break;
                    }
                }
            }

            // Seats are taken from the row at the resolved row position, in the same way as rows
            // come from the section.
            if (mRowsAdapter.getItemsCount() > 0) {
                ArrayList<SeatNew> seats = rows.get(mRowPosition).getSeats();
                mSeatsAdapter.setList(seats);
                mSeatPosition = 0;
                seats = mSeatsAdapter.getList();
                if (mSelectedSeatId > 0) {
                    int seatsCount = seats.size();
                    for (int i = 0; i < seatsCount; i++) {
                        if (mSelectedSeatId == seats.get(i).getSeatId()) {
                            mSeatPosition = i;
                            mSeatsWheel.setCurrentItem(mSeatPosition);
                            break;
                        }
                    }
                }
            }

        }
    }

    private void initActionBar() {
        actionBarSetupHelper.setActionBarTransparent();
        actionBarSetupHelper.showBack();
        setupActionBarButtonColorsIfTheyExist();
    }

    private void initScreen() {

        // Without a venue the header keeps its layout defaults; the button and wheels are still
        // set up below.
        if (mStadium != null) {

            // Both branches use the event_stub drawable as the placeholder; the else branch passes
            // no URL.
            if (mStadium.getImageUrl() != null) {
                MImageLoader.displayImage(this, mStadium.getImageUrl(),
                        (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            } else {
                MImageLoader.displayImage(this, null,
                        (ImageView) findViewById(R.id.event_image), R.drawable.event_stub);
            }

            ((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());

            // The event name and date rows are shown only when the venue has an event; otherwise
            // they are GONE and take no space.
            if (mStadium.getEvent() != null) {

                findViewById(R.id.event_name).setVisibility(View.VISIBLE);
                findViewById(R.id.date).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.event_name)).setText(mStadium.getEvent());
                ((TextView) findViewById(R.id.date)).setText(mStadium.getDate());
            } else {
                findViewById(R.id.event_name).setVisibility(View.GONE);
                findViewById(R.id.date).setVisibility(View.GONE);
            }

        }

        findViewById(R.id.btn_confirm_seat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SeatInfo seatInfo = getSeatInfo();
                // No seat to confirm when the selected row has no seats
                if (seatInfo == null) {
                    return;
                }
                // getSeatInfo does not know the venue, so its id is added here.
                seatInfo.setVenueId(mStadium.getId());

                // In the plain flow the seat is saved before launch, and onActivityResult reads it
                // back to restore the wheels. In checkout mode nothing is saved; the counter and
                // flag are forwarded, and the reply is routed through the checkout branch.
                if (!mCheckout) {
                    Intent i = new Intent(SectionSeatRowActivity.this,
                            CountersActivity.class);
                    i.putExtra("stadium", mStadium);
                    AppUtil.saveSeatInfo(SectionSeatRowActivity.this, seatInfo);
                    i.putExtra("seat_info", seatInfo);
                    startActivityForResult(i, REGULAR_REQUEST_CODE);
                } else {
                    Intent i = new Intent(SectionSeatRowActivity.this,
                            CountersActivity.class);

                    i.putExtra("stadium", mStadium);
                    i.putExtra("seat_info", seatInfo);
                    i.putExtra("counter", mCounter);
                    i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", mCheckout);

                    startActivityForResult(i, CHECKOUT_REQUEST_CODE);
                }
            }
        });

        // The filter is fed only by touches on the top layout, via the touch listener below.
        detector = new SimpleGestureFilter(this, new SimpleGestureFilter.SimpleGestureListener() {
            @Override
            public void onSwipe(int direction) {

                // Direction 2 closes the screen
                if (direction == 2) {
                    // Sets result code 1 before closing, so the caller can tell a swipe-close
                    // apart from OK and cancel.
                    setResult(REGULAR_REQUEST_CODE);
                    finish();
                }
            }

            @Override
            public void onDoubleTap() {
            }
        });

        // Returning true claims each touch on the top layout, so the gesture filter keeps
        // receiving the rest of the gesture.
        findViewById(R.id.top_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        // Each setup method assigns its wheel and adapter fields. The section listener reaches the
        // row and seat wheels only after a scroll, by which time all three exist.
        setupSectionsWheel();
        setupRowsWheel();
        setupSeatsWheel();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In the checkout flow this screen always finishes; it returns RESULT_OK only when the
        // reply is OK and carries data.
        if (requestCode == CHECKOUT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    SeatInfo seatInfo = data.getParcelableExtra("seat_info");
                    Counter counter = data.getParcelableExtra("counter");

                    // The seat and counter are put back on the same intent under the same keys,
                    // and that intent is returned to the caller.
                    data.putExtra("seat_info", seatInfo);
                    data.putExtra("counter", counter);

                    setResult(Activity.RESULT_OK, data);
                    finish();

                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {

            // Any other request code is the plain flow, whose confirm step saved the seat; its ids
            // become the targets for updateAdapters.
            SeatInfo storedSeatInfo = AppUtil.getSavedSeatInfo(this);

            mSelectedSeatId = storedSeatInfo.getSeatId();
            mSelectedRowId = storedSeatInfo.getRow_id();
            mSelectedSectionId = storedSeatInfo.getSection_id();

            // A saved seat on another level switches mLevel's id and name and reloads sections;
            // the success callback then restores the ids through updateAdapters. On the same
            // level, the current list is re-applied without a request.
            if (storedSeatInfo.getLevel_id() != mLevel.getId()) {
                mSelectedLevelId = storedSeatInfo.getLevel_id();
                mLevel.setId(mSelectedLevelId);
                mLevel.setName(storedSeatInfo.getLevelName());
                getSectionSeatRow();

            } else {
                updateAdapters(mSectionsAdapter.getList());
            }

        }
    }

    /**
     * Returns null when the seat or row wheel is empty. The section and row positions are assumed to
     * index their adapters.
     */
    private SeatInfo getSeatInfo() {
        // The section item is read without a count check, so this relies on the row count being
        // above zero only when sections are loaded.
        if (mSeatsAdapter.getItemsCount() > 0 && mRowsAdapter.getItemsCount() > 0) {
            SectionNew section = mSectionsAdapter.getItem(mSectionPosition);
            RowNew row = mRowsAdapter.getItem(mRowPosition);
            SeatNew seat = mSeatsAdapter.getItem(mSeatPosition);

            // The level, section and row ids passed last, with the seat id first, are what
            // onActivityResult later reads back to restore the selection.
            return new SeatInfo(seat.getSeatId(), mLevel.getName(),
                    section.getSectionName(), row.getRowName(),
                    seat.getSeatName(),
                    null, null, null,
                    null,
                    mLevel, section, row, seat,//objects
                    mLevel.getId(),//level
                    section.getSectionId(),
                    row.getRowId());
        }

        return null;
    }

    /**
     * The adapter starts with no list, which keeps its item count at zero until data arrives;
     * onResume relies on that to decide whether to fetch.
     */
    private void setupSectionsWheel() {
        mSectionsWheel = (WheelView) findViewById(R.id.sections);
        mSectionsWheel.setVisibleItems(5);
        mSectionsAdapter = new SectionWheelAdapter(this, mSectionsWheel, null);
        mSectionsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(this, mSectionsAdapter);
        mSectionsWheel.setViewAdapter(mSectionsAdapter);

        mSectionsWheel
                .addScrollingListener(new OnWheelScrollListener() {
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    // When the section wheel stops, new row and seat adapters are built from the
                    // section at mSectionPosition, replacing the old adapter objects instead of
                    // calling setList.
                    public void onScrollingFinished(WheelView wheel) {

                        if (mSectionsAdapter.getItemsCount() > 0) {
                            mRowsAdapter = new RowWheelAdapter(
                                    SectionSeatRowActivity.this,
                                    mRowsWheel,
                                    mSectionsAdapter.getItem(mSectionPosition).getRows());
                            mRowsAdapter.setItemResource(R.layout.wheel_text);
                            AppUtil.configHighlitedText(SectionSeatRowActivity.this,
                                    mRowsAdapter);
                            mRowsWheel.setViewAdapter(mRowsAdapter);

                            // Clamps the row position to the new list; with mRowPosition 7 and a
                            // section of 5 rows, the wheel and position both become 4. The
                            // position is kept when it still fits.
                            if (mRowsAdapter.getItemsCount() > 0 && mRowPosition > mRowsAdapter.getItemsCount() - 1) {
                                mRowsWheel.setCurrentItem(mRowsAdapter.getItemsCount() - 1);
                                mRowPosition = mRowsAdapter.getItemsCount() - 1;
                            }

                            // Seats follow the clamped row position, so clamping must come first
                            // or the getItem call could index past the list.
                            if (mRowsAdapter.getItemsCount() > 0) {
                                mSeatsAdapter = new SeatWheelAdapter(SectionSeatRowActivity.this,
                                        mSeatsWheel, mRowsAdapter.getItem(mRowPosition).getSeats());
                                mSeatsAdapter.setItemResource(R.layout.wheel_text);
                                AppUtil.configHighlitedText(SectionSeatRowActivity.this,
                                        mSeatsAdapter);
                                mSeatsWheel.setViewAdapter(mSeatsAdapter);

                                // Same clamp for seats: position 10 with 6 seats becomes 5.
                                if (mSeatsAdapter.getItemsCount() > 0 && mSeatPosition > mSeatsAdapter.getItemsCount() - 1) {
                                    mSeatsWheel.setCurrentItem(
                                            mSeatsAdapter.getItemsCount() - 1);
                                    mSeatPosition = mSeatsAdapter.getItemsCount() - 1;
                                }
                            }
                        }

                    }
                });

        // Runs as the wheel moves, so mSectionPosition already holds the final item when
        // onScrollingFinished reads it.
        mSectionsWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mSectionPosition = newValue;

            }
        });
    }

    private void setupRowsWheel() {
        mRowsWheel = (WheelView) findViewById(R.id.rows);
        mRowsWheel.setVisibleItems(5);
        mRowsAdapter = new RowWheelAdapter(this, mRowsWheel, null);
        mRowsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(this, mRowsAdapter);
        mRowsWheel.setViewAdapter(mRowsAdapter);

        mRowsWheel
                .addScrollingListener(new OnWheelScrollListener() {
                    public void onScrollingStarted(WheelView wheel) {
                    }

                    // A row change rebuilds only the seat wheel; the section wheel is unaffected.
                    public void onScrollingFinished(WheelView wheel) {
                        if (mRowsAdapter.getItemsCount() > 0) {
                            // Seats are taken from the row at the current position, so
                            // mRowPosition must be valid here.
                            mSeatsAdapter = new SeatWheelAdapter(SectionSeatRowActivity.this,
                                    mSeatsWheel, mRowsAdapter.getItem(mRowPosition).getSeats());
                            mSeatsAdapter.setItemResource(R.layout.wheel_text);
                            AppUtil.configHighlitedText(SectionSeatRowActivity.this, mSeatsAdapter);
                            mSeatsWheel.setViewAdapter(mSeatsAdapter);

                            // Keeps the seat position inside the new row; with position 9 and 4
                            // seats, both the wheel and the field become 3.
                            if (mSeatsAdapter.getItemsCount() > 0 && mSeatPosition > mSeatsAdapter.getItemsCount() - 1) {
                                mSeatsWheel.setCurrentItem(mSeatsAdapter.getItemsCount() - 1);
                                mSeatPosition = mSeatsAdapter.getItemsCount() - 1;
                            }
                        }
                    }
                });

        // Keeps mRowPosition current for onScrollingFinished here, for the section listener's
        // clamp, and for getSeatInfo.
        mRowsWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mRowPosition = newValue;

            }
        });
    }

    private void setupSeatsWheel() {
        mSeatsWheel = (WheelView) findViewById(R.id.seats);
        mSeatsWheel.setVisibleItems(5);
        mSeatsAdapter = new SeatWheelAdapter(this, mSeatsWheel, null);
        mSeatsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(this, mSeatsAdapter);
        mSeatsWheel.setViewAdapter(mSeatsAdapter);

        // The seat wheel has no wheel below it, so a change listener that tracks mSeatPosition for
        // getSeatInfo is all it needs.
        mSeatsWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mSeatPosition = newValue;
            }
        });
    }

}
