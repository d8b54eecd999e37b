/*
 * Offers the user a stored venue and seat, with buttons to use the saved seat, pick a new one or
 * change venue. onCreate reads the stadium, event and seat_info extras. When neither stadium nor
 * event arrived and settings hold a venue id above zero, getVenue fetches that venue over REST,
 * saves it and then builds the screen; otherwise the screen is built at once. The seat buttons
 * read the saved venue in an AsyncTask before starting CountersActivity or LevelActivity, and a
 * LevelActivity result under request code 200 is passed on to DummyGetItemsActivity. A venue that
 * needs no seat and matches the configured id skips this screen and goes straight to
 * CountersActivity.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

public class StoredVenueVendorSeatActivity extends BaseActivity {
	private SeatInfo mSeatInfo = null;
	private Venue mStadium = null;
	private Event mEvent = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.empty_layout);

		mStadium = getIntent().getParcelableExtra("stadium");
		mEvent = getIntent().getParcelableExtra("event");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");
		setContentView(R.layout.suggested_seat_chooser_screen);

		initActionBar();

		// The fetch runs only when nothing came in the intent. With a venue id of 0 or less the
		// screen is built from the extras, which may all be null.
		if (mStadium == null && mEvent == null
					&& ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier() > 0l) {
			getVenue();
		}
		else {
			initViews();
		}
	}

	private void initViews() {
		initScreen();
	}

	/**
	 * On failure, the error dialog's click calls getVenue again and cancelling it finishes the
	 * activity. On success the venue replaces mStadium and is saved through AppUtil before
	 * initViews, so the button handlers' later getSavedVenue calls can read it.
	 */
	private void getVenue() {
		final Dialog pg = ProgressDialog.show(this, "Please wait");
		RestClient.getVenueApi(this).getVenue(String.valueOf(ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier()),
				ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(
				new RestCallback<Venue>() {

					@Override
					public void failure(String restErrors, boolean networkError) {
						if (pg != null && pg.isShowing()) pg.dismiss();
						DialogUtil.showErrorDialog(StoredVenueVendorSeatActivity.this, restErrors, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getVenue();
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
					}

					@Override
					public void success(Venue object, Response response) {
						if (pg != null && pg.isShowing()) pg.dismiss();
						mStadium = object;
						AppUtil.saveVenue(StoredVenueVendorSeatActivity.this, mStadium);
						initViews();
					}
				});
	}

	/**
	 * Applies the session's button background, button text color and screen background to the
	 * three buttons and the main layout, then hides both labels.
	 */
	private void initScreen() {
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_use_seat), this);
		((Button)findViewById(R.id.btn_use_seat)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBasicButtonTextColor());
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_change_seat), this);
		((Button)findViewById(R.id.btn_change_seat)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBasicButtonTextColor());
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_change_venue), this);
		((Button)findViewById(R.id.btn_change_venue)).setTextColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBasicButtonTextColor());
		findViewById(R.id.main_layout).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBackgroundColor());

		findViewById(R.id.you_are_at_label).setVisibility(View.GONE);
		findViewById(R.id.venue_info_label).setVisibility(View.GONE);
		findViewById(R.id.main_layout).setBackgroundColor(ObmevexSession.getInstance(this).getColorConfigurator().getGeneral()
				.getBackgroundColor());

		// When the venue needs no seat (getSeatRequired is 0) and is the one fixed in settings,
		// this screen is skipped. The return stops view setup on an activity that is already
		// finishing.
		if (mStadium != null && mStadium.getSeatRequired() == 0
				&& ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier() > 0l
				&& mStadium.getId() == ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier()) {
			final Intent intent = new Intent(this, CountersActivity.class);
			intent.putExtra("stadium", mStadium);
			startActivity(intent);
			finish();
			return;
		}

		// The label is built as level, then section/row/seat. For example, level "Upper", section
		// "101", row "C" and seat "7" give "Use Seat:Upper 101/C/7".
		if (mSeatInfo != null) {
			((TextView) findViewById(R.id.btn_use_seat)).setText("Use Seat:" + mSeatInfo.getLevelName() + " " + mSeatInfo.getSectionName() + "/"
					+ mSeatInfo.getRowName() + "/" + mSeatInfo.getSeatName());
		}

		// The stadium name takes priority over the event; with only an event the text reads like
		// "Finals in Arena".
		if (mStadium != null) {
			((TextView) findViewById(R.id.venue_info_label)).setText(mStadium.getName());
		}
		else
			if (mEvent != null) {
				((TextView) findViewById(R.id.venue_info_label)).setText(mEvent.getEventName() + " in " + mEvent.getVenueName());
			}

		// Changing venue is offered only when no venue id above zero is set in settings.
		if (ObmevexSession.getInstance(this).getObmevexSettings().getVenueIdentifier() > 0l) {
			findViewById(R.id.btn_change_venue).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.btn_change_venue).setVisibility(View.VISIBLE);
		}

		// The seat buttons are hidden only for a loaded venue whose seat requirement is 0; with no
		// venue loaded both stay visible.
		if (mStadium != null && mStadium.getSeatRequired() == 0) {
			findViewById(R.id.btn_use_seat).setVisibility(View.GONE);
			findViewById(R.id.btn_change_seat).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.btn_use_seat).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_change_seat).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btn_use_seat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = ProgressDialog.show(StoredVenueVendorSeatActivity.this, "Please wait");
				new AsyncTask<Void, Void, Void>() {
					Intent mIntent = null;

					@Override
					protected Void doInBackground(Void... params) {
						// Reading the saved venue and seat runs in doInBackground, off the main
						// thread. The intent is kept in a field of the task and used in
						// onPostExecute, which runs on the main thread after the intent is built.
						mIntent = new Intent(StoredVenueVendorSeatActivity.this, CountersActivity.class);
						
						mIntent.putExtra("stadium", AppUtil.getSavedVenue(StoredVenueVendorSeatActivity.this));
						mIntent.putExtra("seat_info", AppUtil.getSavedSeatInfo(StoredVenueVendorSeatActivity.this));
						return null;
					}

					protected void onPostExecute(Void result) {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						StoredVenueVendorSeatActivity.this.startActivity(mIntent);
						StoredVenueVendorSeatActivity.this.finish();
					}
				}.execute();
			}
		});

		findViewById(R.id.btn_change_seat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = ProgressDialog.show(StoredVenueVendorSeatActivity.this, "Please wait");
				new AsyncTask<Void, Void, Void>() {
					Intent mIntent = null;

					@Override
					protected Void doInBackground(Void... params) {
						mIntent = new Intent(StoredVenueVendorSeatActivity.this, LevelActivity.class);
						
						mIntent.putExtra("stadium", AppUtil.getSavedVenue(StoredVenueVendorSeatActivity.this));
						// The picker is started for a result with code 200 and CHECKOUT_IN_PROCESS
						// set to true. Unlike the use-seat path, this activity does not finish, so
						// onActivityResult can pass on the chosen seat.
						mIntent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
						return null;
					}

					protected void onPostExecute(Void result) {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						StoredVenueVendorSeatActivity.this.startActivityForResult(mIntent, 200);
					}
				}.execute();
			}
		});

		findViewById(R.id.btn_change_venue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Goes to VenuesActivity when a venue is loaded, otherwise to EventsActivity when
				// an event is; with neither, the click does nothing.
				if (mStadium != null) {
					final Intent intent = new Intent(StoredVenueVendorSeatActivity.this, VenuesActivity.class);
					intent.putExtra("block_using_first_venue_on_the_list", true);
					startActivity(intent);
					finish();
				}
				else
					if (mEvent != null) {
						final Intent intent = new Intent(StoredVenueVendorSeatActivity.this, EventsActivity.class);
						intent.putExtra("block_using_first_venue_on_the_list", true);
						startActivity(intent);
						finish();

					}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for request 200 is handled. The seat_info and counter from that
		// result, plus the venue read back from saved storage, go to DummyGetItemsActivity before
		// this screen closes.
		if (requestCode == 200 && resultCode == RESULT_OK) {

			final SeatInfo seatInfo = data.getParcelableExtra("seat_info");
			final Counter counter = data.getParcelableExtra("counter");
			final Venue stadium = AppUtil.getSavedVenue(this);
			final Intent intent = new Intent(this, DummyGetItemsActivity.class);
			intent.putExtra("seat_info", seatInfo);
			intent.putExtra("counter", counter);
			intent.putExtra("stadium", stadium);
			startActivity(intent);
			finish();
		}
	}

	private void initActionBar() {
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.setActionBarTransparent();
		setupActionBarButtonColorsIfTheyExist();
	}
}
