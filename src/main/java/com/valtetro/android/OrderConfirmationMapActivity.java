/*
 * Shows a map with a pin for the pickup counter passed in the intent as "counter" and, once it is
 * known, the user's position, with the camera framing both. It also offers a button that hands the
 * counter's coordinates to an external navigation app. Two inputs arrive independently: the
 * GoogleMap from getMapAsync, and the user location, either from the last known fix in onCreate or
 * later through gotLocation. Both paths lead into trySetupBounds, which acts only once
 * userLocation, googleMap and a laid-out map view are all present, and otherwise waits for the
 * next layout pass. The action bar is styled from the session's color configurator.
 */
package com.valtetro.android;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.configuration.ColorConfigurator;
import com.valtetro.android.data.Counter;
import com.valtetro.android.util.MyLocation;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.MapMarkerImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Transformation;

import java.util.Arrays;
import java.util.Locale;

public class OrderConfirmationMapActivity extends BaseActivity implements MyLocation.LocationResult {
    private Counter restaurant;
    private GoogleMap googleMap;
    /**
     * Set either from the last known fix in onCreate or from gotLocation; null until then and
     * again after onDestroy.
     */
    private LatLng userLocation;
    private LatLng restaurantLocation;
    private MapMarkerImageLoader mMapMarkerImageLoader;
    private MapFragment mapFragment;
    /**
     * Keeps more than one layout listener from being registered while a deferred bounds setup
     * waits; the listener clears it before retrying.
     */
    private boolean boundsSetupPending;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation_map);
        initActionBar();

        // With a last known fix, userLocation is ready at once and the bounds are set as soon as
        // the map is ready; without one, location services are started and the position comes in
        // through gotLocation.
        MyLocation myLocation = new MyLocation(this, this);
        Location lastKnown = myLocation.getLastKnownLocation();
        if (lastKnown != null) {
            userLocation = new LatLng(lastKnown.getLatitude
                    (), lastKnown.getLongitude());
        } else {
            myLocation.initLocationServices();
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        // The callback reads restaurant, restaurantLocation and mMapMarkerImageLoader, which are
        // assigned further down in this onCreate, so they must be set before the map reports
        // ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                OrderConfirmationMapActivity.this.googleMap = googleMap;
                int markerSizeMargin = getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_size);
                int barSizeMargin = getResources().getDimensionPixelOffset(R.dimen.ab_default_height);
                // Padding shrinks the area the camera frames: a third of the marker size at the
                // top and one action-bar height at the bottom, so a 90 px marker gives a 30 px top
                // inset.
                googleMap.setPadding(0, markerSizeMargin / 3, 0, barSizeMargin);
                // The marker starts with the plain white pin; when the counter has an image URL,
                // the loader is passed the marker, the URL and that same pin resource.
                Marker m = googleMap.addMarker(new MarkerOptions().position(restaurantLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_white)));
                if (!TextUtils.isEmpty(restaurant.getImage_url())) {
                    mMapMarkerImageLoader.setupMarkerIcon(m, restaurant.getImage_url(), R.drawable.ic_pin_white);
                }
                // Covers the case where the user location was already known when the map became
                // ready.
                trySetupBounds();
            }
        });
        restaurant = getIntent().getParcelableExtra("counter");
        restaurantLocation = new LatLng(restaurant.getCampus_info().getLatitude(), restaurant
                .getCampus_info().getLongitude());

        Transformation circleTransformation = new MImageLoader.CircleTransformation();
        // Marker images go through a circle transformation; the loader is released in onDestroy.
        mMapMarkerImageLoader = new MapMarkerImageLoader(this, Arrays.asList(circleTransformation));


        findViewById(R.id.order_pickup_navigate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*Create the intent.*/
                Uri gmmNavigateUri = Uri.parse(String.format(Locale.US,getString(R.string.navigation_app_uri_pattern),restaurant
                        .getCampus_info().getLatitude(), restaurant.getCampus_info().getLongitude()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmNavigateUri);
                // Restricting the intent to one package means only that app can handle it; if the
                // app is absent, resolveActivity returns null and a toast is shown instead of
                // startActivity throwing ActivityNotFoundException.
                mapIntent.setPackage(getString(R.string.navigation_app_package));

                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(OrderConfirmationMapActivity.this, R.string.cannot_open_external_navigation_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        View backButton = findViewById(R.id.order_pickup_back);
        // The back button is optional in the layout, so its listener is attached only when the
        // view exists.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With googleMap cleared, a later gotLocation or layout callback passes through
        // trySetupBounds without touching the map.
        userLocation = null;
        googleMap = null;
        mMapMarkerImageLoader.onDestroyView();
    }

    @Override
    public void gotLocation(Location location) {
        if (location != null) {
            userLocation = new LatLng(location.getLatitude
                    (), location.getLongitude());
            // Whichever of location and map arrives last completes the setup; if the map is not
            // ready yet, this call does nothing and onMapReady calls it again.
            trySetupBounds();
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean success) {
        // do nothing
    }

    private void trySetupBounds() {
        // newLatLngBounds with padding throws IllegalStateException if the map view has not been
        // laid out, hence the layout check. Before layout, the setup is retried after the next layout pass.
        if (userLocation != null && googleMap != null && !ViewCompat.isLaidOut(mapFragment.getView())) {
            if (!boundsSetupPending) {
                boundsSetupPending = true;
                final View mapView = mapFragment.getView();
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it runs only once, and it clears
                        // the flag so trySetupBounds can register again if the view is still not
                        // laid out.
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        boundsSetupPending = false;
                        trySetupBounds();
                    }
                });
            }
            return;
        }
        if (userLocation != null && googleMap != null && ViewCompat.isLaidOut(mapFragment.getView
                ())) {
            int markerSizeMargin = getResources().getDimensionPixelOffset(R.dimen.restaurant_marker_size);
            // The bounds are the smallest box holding both points; the one-marker-size padding,
            // together with the map padding set in onMapReady, keeps both pins inside the visible
            // area.
            LatLngBounds minimumBounds =
                    LatLngBounds.builder().include(userLocation).include(restaurantLocation).build();

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(minimumBounds, markerSizeMargin));

            // The user's marker is added only here, after the camera move, so it shows up only
            // once both positions are known.
            googleMap.addMarker(new MarkerOptions().position(userLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_my_location)));
        }
    }


    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().show();

        findViewById(R.id.btn_actionbar_login).setVisibility(View.GONE);
        TextView activityTitle = (TextView) findViewById(R.id.label_title);
        activityTitle.setVisibility(View.VISIBLE);
        activityTitle.setText(R.string.title_order_confirmation);
        // The root background takes the configured action bar color so the toolbar area matches
        // it.
        findViewById(R.id.main_root).setBackgroundColor(ObmevexSession.getInstance(this)
                .getColorConfigurator().getGeneral
                        ().getActionBarColor());
        setupActionBarButtonColorsIfTheyExist();
    }

    @Override
    public void setupActionBarButtonColorsIfTheyExist()
    {
        super.setupActionBarButtonColorsIfTheyExist();
        ColorConfigurator colorConfigurator = ObmevexSession.getInstance(this)
                .getColorConfigurator();

        TextView cartMenu = (TextView) findViewById(R.id.btn_actionbar_cart);
        // getCompoundDrawables returns four slots (left, top, right, bottom), with null for each
        // unused one, hence the null check; every present icon is tinted with the cart color.
        Drawable[] compoundDrawables = cartMenu.getCompoundDrawables();
        int cartColor = colorConfigurator.getGeneral().getCartButtonColor();
        ColorFilter cartDrawableFilter = AppUtil.getColorFilterWithColor(cartColor);
        for(Drawable d : compoundDrawables)
        {
            if(d!=null)
            {
                d.setColorFilter(cartDrawableFilter);
            }
        }

        TextView activityTitle = (TextView) findViewById(R.id
                .label_title);
        activityTitle.setTextColor(colorConfigurator.getGeneral().getActionBarTextColor());

        // Only the client app tints the hamburger button's background, and it uses the cart button
        // color for it.
        if(AppUtil.isClientApp(this))
        {
            View hamburgerMenu = findViewById(R.id.btn_actionbar_menu);
            hamburgerMenu.getBackground().setColorFilter(AppUtil.getColorFilterWithColor
            (colorConfigurator.getGeneral().getCartButtonColor()));
        }
    }
}
