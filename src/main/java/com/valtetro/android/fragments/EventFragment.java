/*
 * Lists events and can jump straight into one event's venue flow. On creation it either shows a
 * list passed in the arguments under "event" or, with the spinner up, checks location permission,
 * gets a location through MyLocation (with this fragment as its callback) and requests events near
 * that position, or without coordinates when there is no position. A successful response refills
 * the shared mEventList and informs an optional host listener. It then either auto-selects the
 * first event or redraws the list. Selecting an event fetches its detail, and the venue settings
 * choose the level or counters screen; every network callback returns early once the fragment is
 * detached.
 */
package com.valtetro.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.ClientBeaconManager;
import com.valtetro.android.CountersActivity;
import com.valtetro.android.EventVenueDetailActivity;
import com.valtetro.android.LevelActivity;
import com.valtetro.android.R;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.EventDetail;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

public class EventFragment extends Fragment implements MyLocation.LocationResult {

	private ListView mEventListView;
	/**
	 * Backing list for mAdapter. It is refilled in place, so the adapter, which holds this same
	 * list, shows new data after notifyDataSetChanged.
	 */
	private ArrayList<Event> mEventList;
	private EventListAdapter mAdapter;
	private Context mContext;
	private View mRoot;

	private MyLocation mMyLocation;
	/**
	 * True only when the last event request carried coordinates. It gates auto-selection of the
	 * nearest event and decides whether the activity finishes after a venue screen opens.
	 */
	private boolean mUseLocationSettings;
	/**
	 * Set only when the hosting activity implements the interface and null otherwise, so every use
	 * checks for null.
	 */
	private UpdateEventListListener mUpdateEventListListener;

	private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true (read from the arguments), the first event is never auto-selected, even if it
     * qualifies.
     */
    private boolean mBlockUsingFirstVenueOnTheList;

	/**
	 * Argument key for a boolean that turns off auto-selection of the first event.
	 */
	public static final String BLOCK_USING_FIRST_VENUE_ON_THE_LIST = "block_using_first_venue_on_the_list";

	public EventFragment() {
		mBlockUsingFirstVenueOnTheList = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.event_fragment, container,
				false);

		mContext = getActivity();

        if (getActivity() instanceof UpdateEventListListener) {
            mUpdateEventListListener = (UpdateEventListListener) getActivity();
        }

		Bundle args = getArguments();
		if (args != null) {
			// A list passed here makes initScreen skip the network request.
			mEventList = args.getParcelableArrayList("event");
            mBlockUsingFirstVenueOnTheList = args.getBoolean(BLOCK_USING_FIRST_VENUE_ON_THE_LIST, false);
		}

		initScreen();

		return mRoot;
	}

    private void getEventsWithActualLocationSettings() {
		// Runtime permissions exist only from Android M, so older versions skip the check. The
		// request is made on the activity, so its result goes to the activity, and this method
		// returns without fetching.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !areLocationServicesPermissionsGranted()) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE);
			return;
		}

        getEvents();
    }

	/**
	 * True only when fine and coarse location are both granted; if either is missing, the caller
	 * requests both.
	 */
	private boolean areLocationServicesPermissionsGranted() {
		int permissionCheck1 = ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION);

		int permissionCheck2 = ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_COARSE_LOCATION);

		return (permissionCheck1 == PackageManager.PERMISSION_GRANTED) && (permissionCheck2 == PackageManager.PERMISSION_GRANTED);

	}

	/**
	 * Creates MyLocation lazily with this fragment as its result callback. If its service is not
	 * yet available, it is initialised and answers later through the callbacks below. Otherwise
	 * the last known location is used at once, and a null one sends no request from here.
	 */
	public void getEvents() {
		if (mMyLocation == null) {
            mMyLocation = new MyLocation(getActivity(), this, !AppUtil.isClientApp(getActivity()));
		}
		if(!mMyLocation.isLocationServiceAvailable()) {
			mMyLocation.initLocationServices();
		} else {
			Location location = mMyLocation.getLastKnownLocation();
			if (location != null) {
				gotLocation(location);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebinding here refreshes the list each time the fragment returns to the foreground.
		initViews();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Releases MyLocation's connection along with the views. The field is kept, so a later
		// getEvents reuses the same instance.
		if (mMyLocation != null) {
			mMyLocation.disconnect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes every activity result to MyLocation without filtering; mMyLocation is created in
		// getEvents.
		mMyLocation.onActivityResult(requestCode, resultCode, data);
	}

	private void initScreen() {
		mEventListView = (ListView) mRoot.findViewById(R.id.event_list);
		initViews();

		// Loading starts only when no list came in the arguments; a passed-in list is shown as it
		// is.
		if (mEventList == null) {
			toggleSpinner(View.VISIBLE);
			getEventsWithActualLocationSettings();
		}
	}

	// MyLocation.LocationResult methods implementation
	@Override
	public void gotLocation(Location location) {
		// A null location still leads to a request, one without coordinates, and location-based
		// auto-selection is turned off.
		if (location != null) {
			final Double longitude = location.getLongitude();
			final Double latitude = location.getLatitude();

			mUseLocationSettings = true;

			getEvents(longitude, latitude);
		} else {
			mUseLocationSettings = false;

			getEvents(null, null);
		}
	}

	@Override
	public void onServiceConnectionFinished(boolean connected) {
		// A failed connection falls back to a request without coordinates.
		if (!connected) {
			mUseLocationSettings = false;

			getEvents(null, null);
		}
	}

	/**
	 * Called from initScreen, from onResume and after a successful fetch. The refresh listener is
	 * set again each time. The adapter is created once, and only when the list has items; after
	 * that only notifyDataSetChanged runs.
	 */
	private void initViews() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getEventsWithActualLocationSettings();
			}
		});
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);

		if (mEventList != null && mEventList.size() > 0 && mAdapter == null) {
			mAdapter = new EventListAdapter(mContext, mEventList);
			mEventListView.setAdapter(mAdapter);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void getEvents(Double longitude, Double latitude) {
		String strLongitude = null;
		String strLatitude = null;
		// Both coordinates must be present. If only one is given, it is dropped, e.g. longitude
		// 4.5 with latitude null sends two nulls.
		if (longitude != null && latitude != null) {
			strLongitude = String.valueOf(longitude);
			strLatitude = String.valueOf(latitude);
		}

		String venue_id = null;
		// A venue identifier of zero or below means none is configured, so venue_id stays null.
		if (ObmevexSession.getInstance(getActivity()).getObmevexSettings().getVenueIdentifier() > 0) {
			venue_id = String.valueOf(ObmevexSession.getInstance(getActivity()).getObmevexSettings().getVenueIdentifier());
		}

		RestClient.getVenueApi(mContext).getEvents(venue_id,
				ObmevexSession.getInstance(getActivity()).getObmevexSettings().getAPIToken(), strLatitude, strLongitude)
				.enqueue(new RestCallback<ArrayList<Event>>() {
					@Override
					public void failure(String content, boolean isNetworkProblem) {
						// The screen may have been left while the request was under way.
						if (!isAdded()) {
							return;
						}
                        if (ObmevexSession.getInstance(getActivity()).getObmevexSettings().getObmevexLogEnabled()) {
                            Log.d("OBMEVEX_SDK_LOG", "Get events list failed.");
                        }

						// Stops both the pull-to-refresh indicator and the spinner before any
						// dialog appears.
						mSwipeRefreshLayout.setRefreshing(false);
						toggleSpinner(View.GONE);

						// With error content, the dialog's first click listener retries, while the
						// second listener and cancelling close the activity. Without content, a
						// fixed message is shown and its only action closes the activity.
						if (content != null && content.length() > 0) {
							DialogUtil.showErrorDialog(getActivity(),
									content,
                                    new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getEventsWithActualLocationSettings();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().finish();
										}
									}, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											getActivity().finish();
										}
									});
						} else {
							DialogUtil.showErrorDialog(getActivity(),
									"No events available right now. Please try again later.",
                                    new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().finish();
										}
									});
						}
					}

					@Override
					public void success(ArrayList<Event> eventList, Response<ArrayList<Event>> response) {
						// The screen may have been left while the request was under way.
						if (!isAdded()) {
							return;
						}
						mSwipeRefreshLayout.setRefreshing(false);

						toggleSpinner(View.GONE);

						// Refilling the existing list in place keeps mAdapter, which was built on
						// it, in sync. A new list is created only on the first load, and initViews
						// gives it an adapter.
						if (mEventList != null) {
							mEventList.clear();
							mEventList.addAll(eventList);
						} else {
							mEventList = new ArrayList<Event>();
							mEventList.addAll(eventList);
						}
						// the hosting activity is not required to listen for list updates
						if (mUpdateEventListListener != null) {
							mUpdateEventListListener.onEventList(mEventList);
						}

						// Auto-selection saves the first event and skips redrawing the list. If
						// beacon counter payment is enabled and the device supports beacons, the
						// event venue detail screen opens directly; otherwise the event detail is
						// fetched so the venue can choose the next screen.
						if (shouldUseFirstEventOnTheList(eventList) && !mBlockUsingFirstVenueOnTheList) {
							AppUtil.saveEvent(getActivity(), eventList.get(0));

                            if (ObmevexSession.getInstance(getActivity()).getObmevexSettings().getBeaconPaymentAtCounterEnabled()
                                    && ClientBeaconManager.getBeaconManager(getActivity()).isBeaconSupported()) {
                                final Intent i = new Intent(mContext, EventVenueDetailActivity.class);
                                i.putExtra("event_selected", eventList.get(0));
                                startActivity(i);
                                // Zero animation resources switch screens without a transition.
                                getActivity().overridePendingTransition(0, 0);

                            } else {
                                getEventDetail(eventList.get(0));
                            }

						} else {
                            if (ObmevexSession.getInstance(getActivity()).getObmevexSettings().getObmevexLogEnabled()) {
                                if (mEventList != null && mEventList.size() > 0) {
                                    Log.d("OBMEVEX_SDK_LOG", "Parsed " + mEventList.size() + " Events");
                                } else {
                                    Log.d("OBMEVEX_SDK_LOG", "No Events Parsed");
                                }
                            }

							// Builds the adapter on the first data, or refreshes the rows of the
							// existing one.
							initViews();
						}
					}
				});
	}

	/**
	 * Fetches one event's detail with the spinner shown. If the detail has no venue, the
	 * ordering-closed message appears and the activity closes; otherwise the venue decides the
	 * next screen.
	 */
	private void getEventDetail(Event event) {
		toggleSpinner(View.VISIBLE);

		RestClient.getVenueApi(getActivity()).getEventDetail(event.getEventId(),
				ObmevexSession.getInstance(getActivity()).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<EventDetail>() {
			@Override
			public void failure(String content, boolean isNetworkProblem) {
				if (!isAdded()) {
					return;
				}
				toggleSpinner(View.GONE);
				AppUtil.showErrorDialog(content, getActivity());
			}

			@Override
			public void success(EventDetail eventDetail, Response response) {
				if (!isAdded()) {
					return;
				}
				toggleSpinner(View.GONE);

				if (eventDetail.getVenue() != null) {
					proccessVenueSettings(eventDetail.getVenue());
				} else {
					Toast.makeText(mContext, getString(R.string.mobile_ordering_close), Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

	private void proccessVenueSettings(Venue stadium) {
		// Only a venue that is open (flag 1) and has at least one vendor continues; otherwise a
		// toast names the venue and the screen stays. Venues needing a seat go to LevelActivity
		// and the others to CountersActivity, each after the venue is saved.
		if (stadium.getIsOpen() == 1 && stadium.getVendorCount() > 0) {
			if (stadium.getSeatRequired() == 1) {
				AppUtil.saveVenue(getActivity(), stadium);

				final Intent i = new Intent(mContext, LevelActivity.class);
				i.putExtra("stadium", stadium);
				startActivity(i);
				getActivity().overridePendingTransition(0, 0);
			} else {
				AppUtil.saveVenue(getActivity(), stadium);

				final Intent i = new Intent(mContext, CountersActivity.class);
				i.putExtra("stadium", stadium);
				startActivity(i);
				getActivity().overridePendingTransition(0, 0);
			}

			// If the request had no location and this is not the client app, the activity finishes
			// behind the new screen. Otherwise it stays and the list is shown again.
			if (!mUseLocationSettings && !AppUtil.isClientApp(getActivity())) {
				getActivity().finish();
			} else {
				mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			}
		} else {
			Toast.makeText(mContext, getString(R.string.closed, stadium.getName()), Toast.LENGTH_SHORT).show();
		}
	}

	private class EventListAdapter extends ArrayAdapter<Event> {

		private final LayoutInflater mInflater;

		public EventListAdapter(Context context, ArrayList<Event> objects) {
			// Resource id 0 is never used, because getView inflates its own row layout.
			super(context, 0, objects);
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, avoiding repeated
			// findViewById calls.
			if (row == null) {
				row = mInflater.inflate(R.layout.row_event_list, parent, false);
				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			final Event event = getItem(position);

			holder.event_name.setText(event.getEventName());

			holder.stadium_name.setText(event.getVenueName());

			// Start parse date & time String into mEventList date
			final String date = event.getDate();
			// Joins date and time so the second parse can read the full pattern, e.g. time
			// "18:30:00" is shown as "06:30 PM".
			final String time = date + " " + event.getTime();
			String event_date = "";
			String event_time = "";
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// A parse failure is logged and leaves that part empty, so the row can read e.g.
			// "06:30 PM, ".
			try {
				Date mDate;
				mDate = format.parse(date);
				event_date = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(mDate);
			} catch (ParseException e) {
				Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
			}
			// End parse date & time String into mEventList date

			// Start parse time String into mEventList date
			SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			try {
				Date mTime;
				mTime = formatTime.parse(time);
				event_time = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH).format(mTime);
			} catch (ParseException e) {
				Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
			}
			// End parse time String into mEventList date
			holder.date.setText(event_time + ", " + event_date);

			// The row's own spinner shows while the image loads, and the callback hides it when
			// loading finishes. Without an image URL, the stub drawable is shown.
			if (getItem(position).getImageUrl() != null && getItem(position).getImageUrl().size() > 0) {
				row.findViewById(R.id.spinner2).setVisibility(View.VISIBLE);
				MImageLoader.displayImage(mContext, event.getImageUrl().get(0).getImage(),
						holder.event_image, R.drawable.event_stub, new MImageLoader.HideOnFinishCallback(row.findViewById(R.id.spinner2)));
			} else {
				MImageLoader.displayImage(mContext, null, holder.event_image, R.drawable.event_stub);
			}

			// A null or negative distance hides the view but keeps its space. Above 1 it is shown
			// in miles, e.g. 2.5 gives "2.5 miles"; from 0 to 1 it reads "You are here".
			if (event.getDistance() != null && event.getDistance() >= 0) {
				holder.distance.setVisibility(View.VISIBLE);
				if (event.getDistance() > 1) {
					holder.distance.setText(event.getDistance() + " miles");
				} else {
					holder.distance.setText("You are here");
				}
			} else {
				holder.distance.setVisibility(View.INVISIBLE);
			}

			// The listener is set on every bind, so a recycled row selects the event at its
			// current position.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When offline, a tap only shows a toast. When online, the event is saved
					// before its detail is fetched.
					if (AppUtil.isNetworkAvailable(mContext)) {
						AppUtil.saveEvent(getActivity(), event);
						getEventDetail(event);
					} else {
						Toast.makeText(mContext, "Network not available!", Toast.LENGTH_SHORT).show();
					}
				}
			});

			return row;
		}

		private class ViewHolder {
			public final TextView event_name;
			public final TextView stadium_name;
			public final ImageView event_image;
			public final TextView distance;
			public final TextView date;

			public ViewHolder(View row) {
				this.event_name = (TextView) row.findViewById(R.id.event_name);
				this.stadium_name = (TextView) row.findViewById(R.id.stadium_name);
				this.event_image = (ImageView) row.findViewById(R.id.event_image);
				this.distance = (TextView) row.findViewById(R.id.distance);
				this.date = (TextView) row.findViewById(R.id.date);
			}
		}
	}

	/**
	 * Optional callback for the host activity, called with the refreshed list after each
	 * successful fetch.
	 */
	public interface UpdateEventListListener {
		public void onEventList(ArrayList<Event> eventList);
	}

	private boolean shouldUseFirstEventOnTheList(ArrayList<Event> eventList) {
		// && binds tighter than ||, so this is true in two cases. One is a location-based request
		// whose first event is near and starts soon. The other is any list with exactly one event,
		// e.g. a single event with no location still qualifies.
		return mUseLocationSettings && eventList != null && eventList.size() > 0 && shouldUseNearestEvent(eventList.get(0)) || eventList != null && eventList.size() == 1;
	}

	/**
	 * Nearest means a distance of at most 0.2 and a start time, parsed from date plus time, that
	 * is in the future but within 300*60*1000 = 18,000,000 ms, i.e. five hours. An event starting
	 * in 10 minutes qualifies. One that started 1 minute ago does not, nor does one whose date or
	 * time is missing or cannot be parsed.
	 */
	private boolean shouldUseNearestEvent(Event event) {
		Double eventDistance = event.getDistance();

		Date currentDate = new Date();
		Date eventDate = null;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

		if (event.getDate() != null && event.getTime() != null) {
			final String eventDateAndTime = event.getDate() + " " + event.getTime();
			try {
				eventDate = df.parse(eventDateAndTime);
			} catch (ParseException e) {
				Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
			}
		}

		boolean isEventStartingInLestThanFiveHours = false;

		if (eventDate != null) {
			final long timeToEvent = eventDate.getTime() - currentDate.getTime();
			if (timeToEvent <= 300*60*1000 &&
					timeToEvent > 0) {
				isEventStartingInLestThanFiveHours = true;
			}
		}

		return (eventDistance != null && eventDistance <= 0.2 &&
				eventDate != null && isEventStartingInLestThanFiveHours);
	}

	/**
	 * Any value other than VISIBLE, INVISIBLE included, hides the spinner with GONE.
	 */
	private void toggleSpinner(int visibility) {
		ProgressBar mSpinner = (ProgressBar) mRoot.findViewById(R.id.spinner);

		if (visibility == View.VISIBLE) {
			mSpinner.setVisibility(View.VISIBLE);
		} else {
			mSpinner.setVisibility(View.GONE);
		}
	}
}
