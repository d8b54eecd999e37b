/*
 * Lists a venue's counters in a RecyclerView and shows each one's rating, votes, food types, image
 * and travel time from the user. The presenter pushes the list through setRestaurants. The
 * fragment binds RouteTravelTimeService and receives the user location from MyLocation, keeping
 * its own copy of each value. It keeps these copies because the list, listener, calculator and
 * location can arrive before the view and adapter exist, and onViewCreated hands them all to the
 * new adapter. The adapter requests travel times only once it has both a calculator and a
 * location, and rebinds every row when that pair becomes available. Row clicks are reported
 * through OnRestaurantSelectedListener.
 */
package com.valtetro.android.fragments;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtetro.android.IRestaurantsPresenter;
import com.valtetro.android.R;
import com.valtetro.android.data.CampusInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Venue;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.util.RouteTravelTimeCalculator;
import com.valtetro.android.util.RouteTravelTimeService;
import com.valtetro.android.widget.MImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class RestaurantsListFragment extends Fragment implements IRestaurantsPresenter, ServiceConnection, MyLocation.LocationResult {
    /**
     * Argument key for the Venue; onViewCreated reads it for the fallback image URL, so instances
     * must come from createInstance.
     */
    public static final String KEY_CAMPUS = "com.valtetro.android.fragments.RestaurantsListFragment.CAMPUS";

    private OnRestaurantSelectedListener mOnRestaurantSelectedListener;

    private ArrayList<Counter> mRestaurants = null;
    private RestaurantsAdapter mRestaurantsAdapter;
    private RecyclerView mRecyclerView;
    private Location userLocation;
    private RouteTravelTimeCalculator travelTimeCalculator;
    private MyLocation myLocation;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true.
     */
    private boolean mServiceBound;


    public static RestaurantsListFragment createInstance(Venue selectedCampus) {
        RestaurantsListFragment restaurantsListFragment = new RestaurantsListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CAMPUS, selectedCampus);
        restaurantsListFragment.setArguments(bundle);
        return restaurantsListFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurants_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout root itself must be the RecyclerView for this cast to hold.
        mRecyclerView = (RecyclerView) view;

        // The venue's image URL becomes the image for any counter without its own.
        mRestaurantsAdapter = new RestaurantsAdapter(getActivity(), LayoutInflater.from(getActivity()), ((Venue)getArguments().getParcelable(KEY_CAMPUS)).getImageUrl());
        mRestaurantsAdapter.setOnRestaurantSelectedListener(mOnRestaurantSelectedListener);
        mRestaurantsAdapter.setTravelTimeCalculator(travelTimeCalculator);
        mRestaurantsAdapter.setUserLocation(userLocation);
        // A null list shows zero rows, because getItemCount returns 0.
        mRestaurantsAdapter.mRestaurants = mRestaurants;
        mRecyclerView.setAdapter(mRestaurantsAdapter);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First we setup location services
        myLocation = new MyLocation(getActivity(), this);
        myLocation.initLocationServices();
        mServiceBound = getActivity().bindService(new Intent(getActivity(), RouteTravelTimeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreate is released whenever bindService succeeded, whether or
        // not a connection is currently delivered.
        if (mServiceBound) {
            getActivity().unbindService(this);
            mServiceBound = false;
        }
        // Pairs with initLocationServices in onCreate.
        myLocation.disconnect();


        super.onDestroy();
    }

    @Override
    public void setRestaurants(ArrayList<Counter> restaurants) {
        // With no adapter yet, only the field is kept; onViewCreated passes it on. A non-empty
        // list is scrolled to its first row.
        if (mRestaurantsAdapter != null) {
            mRestaurantsAdapter.mRestaurants = restaurants;
            mRestaurantsAdapter.notifyDataSetChanged();
            if (restaurants != null && restaurants.size() > 0) {
                mRecyclerView.scrollToPosition(0);
            }
        }

        mRestaurants = restaurants;
    }

    /**
     * Stored so an adapter created later in onViewCreated also gets the listener.
     */
    public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener listener) {
        this.mOnRestaurantSelectedListener = listener;
        if (mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setOnRestaurantSelectedListener(listener);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The service's binder is used directly as the calculator, so it must implement
        // RouteTravelTimeCalculator. The adapter rebinds its rows if a location is already known.
        travelTimeCalculator = (RouteTravelTimeCalculator) service;
        if (mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setTravelTimeCalculator(travelTimeCalculator);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Rows already shown keep their text; rows bound from now on show no distance.
        travelTimeCalculator = null;

        if (mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setTravelTimeCalculator(null);
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean result) {
        // nothing to do
    }


    /**
     * Each new fix replaces the stored one, and the adapter rebinds its rows if a calculator is
     * bound.
     */
    @Override
    public void gotLocation(Location location) {
        userLocation = location;

        if (mRestaurantsAdapter != null) {
            mRestaurantsAdapter.setUserLocation(userLocation);
        }
    }

    /**
     * Binds counters to rows and requests travel times asynchronously; its list field is assigned
     * directly by the enclosing fragment.
     */
    private static class RestaurantsAdapter extends RecyclerView.Adapter<RestaurantsAdapter.ViewHolder> {
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        private OnRestaurantSelectedListener mOnRestaurantSelectedListener = null;
        private RouteTravelTimeCalculator timeTravelCalculator;
        private Location userLocation;
        private final String mDefaultImageUrl;

        private ArrayList<Counter> mRestaurants = null;

        RestaurantsAdapter(Context context, LayoutInflater layoutInflater, String venueUrl) {
            mLayoutInflater = layoutInflater;
            mContext = context;
            mDefaultImageUrl = venueUrl;
        }

        public RestaurantsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.row_restaurant_list, viewGroup, false);
            return new RestaurantsAdapter.ViewHolder(view);
        }

        /**
         * The holder's restaurant is set first, so the travel-time callback and the click handler
         * both see the counter this row now shows.
         */
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            final Counter restaurant = mRestaurants.get(i);
            viewHolder.restaurant = restaurant;
            viewHolder.mRestaurantName.setText(restaurant.getName());

            // first we format menu types
            CharSequence menuText = buildMenuTypesText(restaurant);
            viewHolder.mRestaurantMenuTypes.setText(menuText);

            final CampusInfo campusInfo = restaurant.getCampus_info();
            if (campusInfo != null) {
                viewHolder.mRestaurantRating.setRating(campusInfo.getRanking());
                viewHolder.mRestaurantVotes.setText(Integer.toString(campusInfo.getVotes()));

                // A placeholder text stays until the calculator's callback delivers the formatted
                // time.
                if (timeTravelCalculator != null && userLocation != null) {
                    viewHolder.mRestaurantDistance.setText(R.string.restaurants_calculating_travel_time);
                    // Copying the user location keeps its other fields; only the coordinates are
                    // replaced with the counter's.
                    Location dest = new Location(userLocation);
                    dest.setLatitude(campusInfo.getLatitude());
                    dest.setLongitude(campusInfo.getLongitude());

                    timeTravelCalculator.requestTimeTravel(userLocation, dest, new RouteTravelTimeCalculator.Callback() {
                        @Override
                        public void onTimeTravelObtained(CharSequence formattedTimeTravel) {
                            // Recycled holders may show another counter by the time the result
                            // arrives; this identity check drops such stale results.
                            if (restaurant == viewHolder.restaurant) {
                                viewHolder.mRestaurantDistance.setText(formattedTimeTravel);
                            }
                        }
                    });
                } else {
                    viewHolder.mRestaurantDistance.setText(null);
                }
            } else {
                // Without campus info, the rating is reset and the texts cleared, so a recycled
                // row shows nothing from its previous counter.
                viewHolder.mRestaurantRating.setRating(0);
                viewHolder.mRestaurantVotes.setText(null);
                viewHolder.mRestaurantDistance.setText(null);
            }


            // now image
            String imageUrl = TextUtils.isEmpty(restaurant.getImage_url()) ? mDefaultImageUrl : restaurant.getImage_url();
            // The spinner is shown for each load; the holder, passed as the Picasso callback,
            // hides it on success and on error.
            viewHolder.mProgressView.setVisibility(View.VISIBLE);
            Transformation transformation = new MImageLoader.ColorTintTransformation(ContextCompat.getColor(mContext, R.color.venue_bg));
            MImageLoader.displayImage(mContext, imageUrl,
                    viewHolder.mRestaurantImage, R.drawable.event_stub, viewHolder, transformation);
        }

        /**
         * Joins the food types with ", ", e.g. ["Pizza", "Salads"] gives "Pizza, Salads"; an empty
         * list gives "".
         */
        private CharSequence buildMenuTypesText(Counter restaurant) {
            StringBuilder menuTypesText = new StringBuilder();

            for (String type : restaurant.getFoodTypes()) {
                if (menuTypesText.length() != 0) {
                    menuTypesText.append(", ");
                }
                menuTypesText.append(type);
            }

            return menuTypesText.toString();
        }

        public int getItemCount() {
            return mRestaurants != null ? mRestaurants.size() : 0;
        }

        public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener listener) {
            this.mOnRestaurantSelectedListener = listener;
        }


        /**
         * Rows are rebound only when both a calculator and a location are present, because only
         * then can travel times be requested.
         */
        public void setTravelTimeCalculator(RouteTravelTimeCalculator timeTravelCalculator) {
            this.timeTravelCalculator = timeTravelCalculator;
            if (timeTravelCalculator != null && userLocation != null) {
                notifyDataSetChanged();
            }
        }

        public void setUserLocation(Location userLocation) {
            this.userLocation = userLocation;
            if (timeTravelCalculator != null && userLocation != null) {
                notifyDataSetChanged();
            }
        }

        /**
         * Holds a row's views and its current counter, and handles both the image load callback
         * and the row click.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements Callback, View.OnClickListener {
            final private ImageView mRestaurantImage;
            final private ProgressBar mProgressView;
            final private TextView mRestaurantName;
            final private TextView mRestaurantMenuTypes;
            final private TextView mRestaurantDistance;
            final private TextView mRestaurantVotes;
            final private RatingBar mRestaurantRating;
            private Counter restaurant = null;


            public ViewHolder(View view) {
                super(view);
                mRestaurantImage = (ImageView) view.findViewById(R.id.restaurant_image);
                mProgressView = (ProgressBar) view.findViewById(R.id.spinner2);
                mRestaurantName = (TextView) view.findViewById(R.id.restaurant_name);
                mRestaurantMenuTypes = (TextView) view.findViewById(R.id.restaurant_menu_types);
                mRestaurantDistance = (TextView) view.findViewById(R.id.restaurant_distance);
                mRestaurantVotes = (TextView) view.findViewById(R.id.restaurant_votes);
                mRestaurantRating = (RatingBar) view.findViewById(R.id.restaurant_rating);
                view.setOnClickListener(this);
            }

            @Override
            public void onSuccess() {
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                // Clicks are ignored until the row has been bound and a listener has been set.
                if (mOnRestaurantSelectedListener != null && restaurant != null) {
                    mOnRestaurantSelectedListener.onRestaurantSelected(view, restaurant);
                }
            }
        }
    }

    public interface OnRestaurantSelectedListener {
        /**
         * Fires when any restaurant was selected
         */
        void onRestaurantSelected(View view, Counter counter);
    }
}
