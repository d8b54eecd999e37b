/*
 * Shows restaurants as map pins and reports which one the user picks. Restaurants can arrive
 * before the map is ready, so setRestaurants stores the list and onMapReady replays it. Each
 * marker carries the restaurant id as its title and the image URL as its snippet; the click
 * handlers read both back to reload pin icons and notify the listener. Choosing a marker turns its
 * pin black and the previous pin white, and tapping empty map clears the selection.
 */
package com.valtetro.android.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.valtetro.android.IRestaurantsPresenter;
import com.valtetro.android.R;
import com.valtetro.android.data.Counter;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Arrays;

public class RestaurantsMapFragment extends MapFragment implements IRestaurantsPresenter,
    OnMapReadyCallback {
  /**
   * Set by onMapReady and cleared in onDestroyView; setRestaurants draws markers only while it is
   * true.
   */
  private boolean mMapReady = false;
  /**
   * Makes the fall-back camera move happen at most once per view; it is reset in onViewCreated.
   */
  private boolean movedToCurrentLocation = false;
  /**
   * The restaurants would be placed here if setRestaurants was called before the map is ready. As
   * soon as the map is ready, we will add markers to the map according to the restaurants in here.
   */
  private ArrayList<Counter> mRestaurants = null;

  /**
   * Starts as a no-op listener so callbacks never need a null check.
   */
  private OnRestaurantSelectedListener mOnRestaurantSelectedListener = dummyListener;
  private static final OnRestaurantSelectedListener dummyListener =
      new OnRestaurantSelectedListener() {
        @Override
        public void onRestaurantSelected(long restaurantId) {
        }

        @Override
        public void onNothingSelected() {
        }
      };

  /**
   * The highlighted marker; it is null when nothing is selected and after markers are rebuilt.
   */
  private Marker mSelectedMarker;

  private MapMarkerImageLoader mapMarkerImageLoader;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The map is delivered later to onMapReady, so mMap stays null until then.
    getMapAsync(this);
    movedToCurrentLocation = false;
    Transformation circleTransformation = new MImageLoader.CircleTransformation();
    mapMarkerImageLoader = new MapMarkerImageLoader(getActivity(), Arrays.asList(circleTransformation));
  }

  @Override
  public void onDestroyView() {
    // mRestaurants is kept, so a recreated view redraws the last list once its map is ready.
    mMapReady = false;
    mSelectedMarker = null;
    mapMarkerImageLoader.onDestroyView();
    if (mMap != null)
      mMap.clear();
    super.onDestroyView();
  }

  private GoogleMap mMap;

  @Override
  public void setRestaurants(ArrayList<Counter> restaurants) {
    mRestaurants = restaurants;
    if (mMapReady) {
      placeMarkersForRestaurantsAndMoveCamera(mRestaurants);
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMapReady = true;
    mMap = googleMap;
    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    mMap.setMyLocationEnabled(true);
    // Re-clicking the selected marker skips the icon swap and the listener call but still centres
    // the camera. Returning true consumes the click, which suppresses the map's default marker
    // handling.
    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        Marker previousMarker = mSelectedMarker;
        if (!marker.equals(previousMarker)) {
          mSelectedMarker = marker;
          if (previousMarker != null) {
            mapMarkerImageLoader.setupMarkerIcon(previousMarker, previousMarker.getSnippet(), R.drawable.ic_pin_white);
          }
          mapMarkerImageLoader.setupMarkerIcon(mSelectedMarker, mSelectedMarker.getSnippet(), R.drawable.ic_pin_black);
          // The title was set from the restaurant id, so it parses back to that id.
          mOnRestaurantSelectedListener.onRestaurantSelected(Long.valueOf(marker.getTitle()));
        }
        CameraPosition currentCameraPosition = mMap.getCameraPosition();
        // A zoom below 13 jumps to 16 and anything else is kept. At zoom 10 the camera goes to 16;
        // at zoom 14 it stays at 14.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
            mSelectedMarker.getPosition(),
            currentCameraPosition.zoom < 13 ? 16 : currentCameraPosition.zoom,
            currentCameraPosition.tilt,
            currentCameraPosition.bearing)));
        return true;
      }
    });
    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        if (mSelectedMarker != null) {
          Marker marker = mSelectedMarker;
          mSelectedMarker = null;
          mapMarkerImageLoader.setupMarkerIcon(marker, marker.getSnippet(), R.drawable.ic_pin_white);
        }
        // Called on every map tap, even when nothing was selected.
        mOnRestaurantSelectedListener.onNothingSelected();
      }
    });

    // Replays a list that arrived before the map was ready.
    if (mRestaurants != null) {
      placeMarkersForRestaurantsAndMoveCamera(mRestaurants);
    }
  }

  /**
   * Zooms to level 11 around the given location.
   */
  private void moveToCurrentLocation(Location currentLocation) {
    // The current location may not be known yet.
    if (!movedToCurrentLocation && mMap != null && currentLocation != null) {
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
          new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 11));
      movedToCurrentLocation = true;
    }
  }

  private void placeMarkersForRestaurantsAndMoveCamera(ArrayList<Counter> restaurants) {
    mapMarkerImageLoader.clearTargets();
    // Clearing removes every marker, so the old selection reference must be dropped as well.
    mMap.clear();
    mSelectedMarker = null;
    LatLngBounds.Builder builder = LatLngBounds.builder();
    if (restaurants != null && !restaurants.isEmpty()) {
      boolean moveCamera = false;
      for (Counter counter : restaurants) {
        // A restaurant with either coordinate equal to 0 gets no marker and does not affect the
        // bounds.
        if (counter.getCampus_info().getLatitude() != 0
            && counter.getCampus_info().getLongitude() != 0) {
          LatLng location = new LatLng(counter.getCampus_info().getLatitude(),
              counter.getCampus_info().getLongitude());
          Marker m = mMap.addMarker(new MarkerOptions().position(location)
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white))
              .snippet(counter.getImage_url())
              .title(Long.toString(counter.getId())));
          // Without an image URL the marker keeps the plain white pin resource.
          if (!TextUtils.isEmpty(counter.getImage_url())) {
            mapMarkerImageLoader.setupMarkerIcon(m, counter.getImage_url(), R.drawable.ic_pin_white);
          }
          builder.include(location);
          moveCamera = true;
        }
      }
      // The bounds are built only after at least one point has been included.
      if (moveCamera) {
        final LatLngBounds bounds = builder.build();
        // The padding is the marker image size plus the horizontal margin, so that edge pins stay
        // fully visible. With values of 48px and 16px, for example, the padding would be 64px.
        final int padding = getResources().getDimensionPixelSize(R.dimen.restaurant_marker_image_size)
            + getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        final View view = getView();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
          mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } else {
          // Bounds with padding need the map's size, so the move waits until the view is laid out.
          view.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // The listener stays registered until a layout pass gives the view a non-zero
                  // size.
                  if (view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                  }
                  view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                  // The view may have been destroyed or replaced before layout, so the move runs
                  // only on the same live view.
                  if (mMapReady && getView() == view) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                  }
                }
              });
        }
      }
    } else {
      // When no restaurants are shown, the camera goes to the user's location instead. If that
      // location is not yet known, nothing moves.
      moveToCurrentLocation(mMap.getMyLocation());
    }
  }


  /**
   * Passing null restores the no-op listener.
   */
  public void setOnRestaurantSelectedListener(OnRestaurantSelectedListener listener) {
    if (listener == null) {
      mOnRestaurantSelectedListener = dummyListener;
    } else {
      mOnRestaurantSelectedListener = listener;
    }
  }

  public static interface OnRestaurantSelectedListener {
    public void onRestaurantSelected(long id);
    public void onNothingSelected();
  }

}
