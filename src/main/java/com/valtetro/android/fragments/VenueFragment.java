/*
 * Loads a list of venues from a REST endpoint, sending the device's coordinates when they can be
 * obtained, and sends the user on to a follow-up screen for the chosen venue. When no list arrives
 * in the arguments, initScreen checks location permission, MyLocation reports back through
 * gotLocation or onServiceConnectionFinished, and getVenues(lat, lon) queues the request. On
 * success the full list is stored in mVenueList and passed to the host listener. Then the first
 * venue is either opened automatically or the list is redrawn through initViews and innerSetItems.
 * innerSetItems applies the optional VenueFilter into mFilteredVenueList, which the adapter reads
 * directly.
 */
package com.valtetro.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseAdapter;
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
import com.valtetro.android.RestaurantsActivity;
import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;

import java.util.ArrayList;

import retrofit2.Response;

public class VenueFragment extends Fragment implements MyLocation.LocationResult {

	/**
	 * Created only by initViews, and only once a non-empty list exists; innerSetItems uses it
	 * without a check, so callers test it for null first.
	 */
	private VenueListAdapter mAdapter;
	/**
	 * Full unfiltered list, taken from the "venue_list" argument or replaced by each successful
	 * response.
	 */
	private ArrayList<Venue> mVenueList;
	private Activity mActivity;
	private ListView mList;
	private View mRoot;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set to true only by the first automatic load and cleared on pull-to-refresh, a null location
	 * or a failed location connection; automatic opening of the first venue needs it true, and
	 * proccessVenueSettings uses it to decide whether to finish the activity.
	 */
	private boolean mUseLocationSettings;
	private MyLocation mMyLocation;
    /**
     * Same reference as mVenueList when no filter is set; the adapter's getView, getCount and
     * getItem read this field.
     */
    private ArrayList<Venue> mFilteredVenueList;
    private VenueFilter mVenueFilter = null;
	/**
	 * When true, a successful response never opens the first venue automatically, even if it
	 * qualifies.
	 */
	private boolean mBlockUsingFirstVenueOnList = false;
	
    private UpdateVenueListListener mUpdateVenueListListener;
    /**
     * A host activity that implements this receives every fetched list, unfiltered and possibly
     * null.
     */
    public interface UpdateVenueListListener {
        public void onVenueList(ArrayList<Venue> venues);

    }
    public static final String BLOCK_USING_FIRST_VENUE_ON_THE_LIST = "block_using_first_venue_on_the_list";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the activity implements the interface; otherwise it stays
        // null and notifications are skipped.
        if (context instanceof Activity){
            try {
                mActivity = (Activity) context;
                if (mActivity != null && mActivity instanceof UpdateVenueListListener) {
                    mUpdateVenueListListener = (UpdateVenueListListener) getActivity();
                }
            } catch (ClassCastException e) {

            }
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.venue_fragment, container, false);
		Bundle args = getArguments();

		if (args != null) {
			// If the key is absent this is null, and initScreen then starts a fetch.
			mVenueList = args.getParcelableArrayList("venue_list");
			mBlockUsingFirstVenueOnList = args.getBoolean(BLOCK_USING_FIRST_VENUE_ON_THE_LIST, false);
		}
		initScreen();
		return mRoot;
	}

	private void initScreen() {
        mList = (ListView) mRoot.findViewById(R.id.venue_list);
        initViews();

        // A list supplied in the arguments, even an empty one, is shown as is with no network
        // call.
        if (mVenueList == null) {		
    		toggleSpinner(View.VISIBLE);
            mUseLocationSettings = true;
            getVenuesWithActualLocationSettings();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the refresh listener and reapplies the list and filter; on first display
		// initViews therefore runs twice, once from initScreen and once here.
		initViews();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mMyLocation exists only after getVenues() has run, hence the guard.
		if (mMyLocation != null) {
			mMyLocation.disconnect();
		}
	}

	private boolean areLocationServicesPermissionsGranted() {
		int locationPermissionCheck = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
		int locationCoarsePermissionCheck = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both fine and coarse location must be granted; one alone counts as not granted.
		return (locationPermissionCheck == PackageManager.PERMISSION_GRANTED
				&& locationCoarsePermissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	private void getVenuesWithActualLocationSettings() {
		// On API 23 and later without permission, only the request is made and no fetch starts on
		// this path; the result goes to mActivity with the MyLocation request code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !areLocationServicesPermissionsGranted()) {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE);
		} else {
			getVenues();
		}
	}

    public void getVenues() {
         // Created once and reused on later refreshes; this fragment is passed as the
         // LocationResult, so results come back through gotLocation and
         // onServiceConnectionFinished.
         if (mMyLocation == null) 
			 mMyLocation = new MyLocation(mActivity, this, !AppUtil.isClientApp(getActivity()));
		 if (!mMyLocation.isLocationServiceAvailable())
			 mMyLocation.initLocationServices();
		 else {
			 // If the service is available but has no last known location, nothing further is
			 // requested here.
			 Location location = mMyLocation.getLastKnownLocation();
			 if (location != null) 
				 this.gotLocation(location);
		 }
    }

	@Override
	public void gotLocation(Location location) {
		// A null location falls back to a request without coordinates and turns off automatic
		// opening of the first venue.
		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			getVenues(latitude, longitude);
		} else {
            mUseLocationSettings = false;
			getVenues(null, null);
		}
	}

	@Override
	public void onServiceConnectionFinished(boolean connected) {
		// A successful connection does nothing here; only a failed one triggers the fallback
		// request without coordinates.
		if (!connected) {
            mUseLocationSettings = false;
			getVenues(null, null);
		}
	}

	private void initViews() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_refresh_layout);
        // Refresh clears mUseLocationSettings first, so a refreshed list is never opened
        // automatically, even when coordinates are still sent.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mUseLocationSettings = false;
                getVenuesWithActualLocationSettings();
            }
        });
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

		// The adapter is built once with the first non-empty list; later calls reuse it and only
		// swap its items.
		if (mVenueList != null && mVenueList.size() > 0) {
			mList = (ListView) mRoot.findViewById(R.id.venue_list);
			if (mAdapter == null) {
				mAdapter = new VenueListAdapter(mActivity, mVenueList);
				mList.setAdapter(mAdapter);
			}

            innerSetItems(mVenueList);

		} else if (mAdapter != null) {
			innerSetItems(mVenueList != null ? mVenueList : new ArrayList<Venue>());
		}
	}

	public void getVenues(Double latitude, Double longitude) {
        String strLongitude = null;
        String strLatitude = null;

        // Coordinates are sent only when both are present; otherwise both query values stay null.
        if(longitude != null && latitude != null) {
            strLongitude = String.valueOf(longitude);
            strLatitude = String.valueOf(latitude);
        }

        RestClient.getVenueApi(mActivity).getVenues(ObmevexSession.getInstance(mActivity).getObmevexSettings().getAPIToken(),strLatitude,strLongitude).enqueue(new RestCallback<CombineAuthStadium>() {
            @Override
            public void failure(String content, boolean noNetwork) {

                if (ObmevexSession.getInstance(mActivity).getObmevexSettings().getObmevexLogEnabled()) Log.d("OBMEVEX_SDK_LOG", "Get venue list failed.");

                // Stops both the pull-to-refresh indicator and the centre spinner before showing
                // the error text.
                mSwipeRefreshLayout.setRefreshing(false);
                toggleSpinner(View.GONE);
                AppUtil.showErrorDialog(content, mActivity);
            }

            @Override
            public void success(CombineAuthStadium venuObj, Response response) {
                mSwipeRefreshLayout.setRefreshing(false);
                toggleSpinner(View.GONE);

                // Replaces the full list; the listener and the log below see it before any filter
                // is applied.
                mVenueList = venuObj.getVenues();
                if (mUpdateVenueListListener != null)
                    mUpdateVenueListListener.onVenueList(mVenueList);

                if (ObmevexSession.getInstance(mActivity).getObmevexSettings().getObmevexLogEnabled())
                    if (mVenueList != null && mVenueList.size() > 0)
                        Log.d("OBMEVEX_SDK_LOG", "Parsed " + mVenueList.size() + " Venues");
                    else
                        Log.d("OBMEVEX_SDK_LOG", "No Venues Parsed");

                // Activities are started only while isAdded() is true, because this callback can
                // run after the fragment has been removed.
                if (shouldUseFirstVenueOnTheList() && !mBlockUsingFirstVenueOnList) {
                    // With beacon payment enabled and supported, the detail screen opens directly,
                    // skipping the open and vendor checks and saveVenue in proccessVenueSettings.
                    if(ObmevexSession.getInstance(mActivity).getObmevexSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(mActivity).isBeaconSupported()) {
                        if(isAdded()) {
                            Intent i = new Intent(mActivity, EventVenueDetailActivity.class);
                            i.putExtra("stadium", mVenueList.get(0));
                            startActivity(i);
                            mActivity.overridePendingTransition(0, 0);
                        }
                    }
                    else if (isAdded())
                        proccessVenueSettings(mVenueList.get(0));

                } else {
                    // Every other case redraws the list through initViews.
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    initViews();
                }
            }
        });
	}

	/**
	 * A single venue always qualifies. With several venues only the first one's distance counts:
	 * three venues with the first at "0.15" gives true, and at "0.5" gives false. An empty or null
	 * list gives false.
	 */
	private boolean shouldUseFirstVenueOnTheList() {
        return mUseLocationSettings && mVenueList != null &&
                ((mVenueList.size() > 1 && shouldUseNearestVenue(mVenueList.get(0)))
                        || mVenueList.size() == 1);
    }

    /**
     * A null or non-numeric distance yields false; "0.2" is accepted and "0.21" is not.
     */
    private boolean shouldUseNearestVenue(Venue venue) {
		String distance = venue.getDistance();

		Double distanceDouble = null;
		try {
			distanceDouble = Double.parseDouble(distance);
		}catch (NumberFormatException e) {}
		catch (NullPointerException e) { }

		return (distanceDouble != null) && (distanceDouble <= 0.2);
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

	private void proccessVenueSettings(Venue stadium) {
		// A venue must be open (1) and have at least one vendor; otherwise only a toast with its
		// name is shown.
		if (stadium.getIsOpen() == 1 && stadium.getVendorCount() > 0) {
            // Campus venues go to RestaurantsActivity without saveVenue and without the finish
            // check below.
            if (stadium.getType() == Venue.CAMPUS_TYPE) {
                Intent intent = new Intent(mActivity, RestaurantsActivity.class);
                intent.putExtra("stadium", stadium);
                startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
            } else {
                // Priority order: beacon payment first, then seat selection via LevelActivity,
                // otherwise CountersActivity; each branch saves the venue before starting the
                // screen.
                if(ObmevexSession.getInstance(mActivity).getObmevexSettings().getBeaconPaymentAtCounterEnabled() && ClientBeaconManager.getBeaconManager(mActivity).isBeaconSupported()) {
                    AppUtil.saveVenue(mActivity, stadium);

                    Intent i = new Intent(mActivity, EventVenueDetailActivity.class);
                    i.putExtra("stadium", stadium);
                    startActivity(i);
                    mActivity.overridePendingTransition(0, 0);
                } else if(stadium.getSeatRequired() == 1) {
                    AppUtil.saveVenue(mActivity, stadium);

                    Intent i = new Intent(mActivity, LevelActivity.class);
                    i.putExtra("stadium", stadium);
                    startActivity(i);
                    mActivity.overridePendingTransition(0, 0);
                } else {
                    AppUtil.saveVenue(mActivity, stadium);

                    Intent i = new Intent(mActivity, CountersActivity.class);
                    i.putExtra("stadium", stadium);
                    startActivity(i);
                    mActivity.overridePendingTransition(0, 0);
                }

                // Example: in a non-client app, tapping a row after a refresh (flag false) closes
                // the hosting activity behind the new screen, while an automatic open keeps it and
                // shows the list again.
                if (!mUseLocationSettings && !AppUtil.isClientApp(mActivity)) {
                    mActivity.finish();
                } else {
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
		} else {
			Toast.makeText(mActivity,getString(R.string.closed, stadium.getName()), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Applied at once if the adapter exists, otherwise at the next initViews; passing null shows
     * every venue.
     */
    public void setVenueFilter(VenueFilter newFilter) {
        mVenueFilter = newFilter;

        if(mAdapter != null) {
            innerSetItems(mVenueList);
        }
    }

    private void innerSetItems(ArrayList<Venue> venues) {
		// Without a filter this shares the reference with the caller's list.
		mFilteredVenueList = venues;

		if(mVenueFilter != null) {
			// Builds a new list so the source list is never changed by filtering.
			mFilteredVenueList = new ArrayList<Venue>();
			for (Venue venue : venues) {
				if(mVenueFilter.shouldShowVenueOnList(venue))
					mFilteredVenueList.add(venue);

			}
		}

        mAdapter.setItems(mFilteredVenueList);
        mAdapter.notifyDataSetChanged();
    }

	/**
	 * Returns the unfiltered list, not the one currently shown.
	 */
	public ArrayList<Venue> getVenueList() {
		return mVenueList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to mMyLocation, which exists only after getVenues() has run.
		mMyLocation.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rows are read from the outer mFilteredVenueList, which innerSetItems updates just before
	 * notifyDataSetChanged.
	 */
	private class VenueListAdapter extends BaseAdapter {
		private ArrayList<Venue> mVenues;
		private final LayoutInflater mInflater;

		public void setItems(ArrayList<Venue> items) {
			mVenues = items;
		}

		public VenueListAdapter(Context context, ArrayList<Venue> objects) {
			mVenues = objects;
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			// Recycled rows reuse the ViewHolder stored in the tag instead of looking the views up
			// again.
			if (row == null) {
				row = mInflater.inflate(R.layout.row_venue_list, parent,
												false);
				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			final Venue venue = mFilteredVenueList.get(position);
			holder.venue_name.setText(venue.getName());
			String event = venue.getEvent();
			// INVISIBLE rather than GONE keeps the row height the same whether or not there is an
			// event.
			if (event != null && event.length() > 0) {
				holder.event_name.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				holder.event_name.setText(venue.getEvent());
				holder.date.setText(venue.getDate());

			} else {
				holder.event_name.setVisibility(View.INVISIBLE);
				holder.date.setVisibility(View.INVISIBLE);
			}

			if (venue.getDistance() != null) {
				holder.distance.setVisibility(View.VISIBLE);

				// Example: "3.4" is shown through the distance format string as given, "0.8" shows
				// the nearby label, and unparsable text hides the field.
				try {
					float dst = Float.parseFloat(venue.getDistance());
					if (dst > 1) 
						holder.distance.setText(String.format(
								getString(R.string.label_venue_distance),
								venue.getDistance()));
					else 
						holder.distance.setText(R.string.label_venue_nearby);
				} catch (NumberFormatException e) {
					holder.distance.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.distance.setVisibility(View.INVISIBLE);
			}

			// The closed label shows only when isOpen is exactly 0.
			if (venue.getIsOpen() == 0) {
				holder.closed.setVisibility(View.VISIBLE);
			} else {
				holder.closed.setVisibility(View.INVISIBLE);
			}

			// The row spinner is hidden by the callback when loading ends; with no URL the stub
			// drawable is shown instead.
			if (venue.getImageUrl() != null && venue.getImageUrl().length() > 0) {
				row.findViewById(R.id.spinner2).setVisibility(View.VISIBLE);
				MImageLoader.displayImage(mActivity, venue.getImageUrl(),
									holder.venue_image,
									R.drawable.event_stub, 
									new MImageLoader.HideOnFinishCallback(row.findViewById(R.id.spinner2)));		
			} else {
				MImageLoader.displayImage(mActivity, null, holder.venue_image, 
						R.drawable.event_stub);
			}

			// A new listener is set on each bind so that a recycled row opens the venue now at its
			// position.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proccessVenueSettings(venue);
				}
			});
			return row;
		}

		private class ViewHolder {
			public final TextView venue_name;
			public final TextView event_name;
			public final ImageView venue_image;
			public final TextView date;
			public final TextView distance;
			public final TextView closed;

			public ViewHolder(View row) {
				venue_name = (TextView) row.findViewById(R.id.venue_name);
				event_name = (TextView) row.findViewById(R.id.event_name);
				venue_image = (ImageView) row.findViewById(R.id.venue_image);
				date = (TextView) row.findViewById(R.id.date);
				distance = (TextView) row.findViewById(R.id.distance);
				closed = (TextView) row.findViewById(R.id.closed);
			}

		}

		@Override
		public int getCount() {
			// Returns 0 rather than failing while no filtered list exists yet.
			return mFilteredVenueList != null ? mFilteredVenueList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFilteredVenueList != null ? mFilteredVenueList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable when the list or filter changes.
			return position;
		}
	}

    /**
     * Decides per venue whether it appears; innerSetItems calls it once for each venue on every
     * redraw.
     */
    public interface VenueFilter {
        public boolean shouldShowVenueOnList(Venue venue);
    }
}
