/*
 * Wraps a Google Play services GoogleApiClient to get a single high-accuracy fused location fix
 * for an activity. initLocationServices connects the client, and onConnected marks the instance
 * connected and checks the location settings. Depending on the result, it then requests updates at
 * once, asks the user to enable location through a custom screen or the system resolution dialog,
 * or reports failure. The host activity must pass its results to onActivityResult, which requests
 * updates when the user agreed. Each fix reaches the LocationResult callback and also goes out as
 * a local "get_location" broadcast.
 */
package com.valtetro.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valtetro.android.AppUtil;
import com.valtetro.android.LocationServicesActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * A class for obtaining the location of the user through the fused location provider.
 * <p/>
 *
 */
public class MyLocation implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Callback pair: gotLocation receives each fix from onLocationChanged, and
     * onServiceConnectionFinished receives true only right after location updates were requested,
     * false on any failure or refusal.
     */
    public interface LocationResult {
        void gotLocation(Location location);
        void onServiceConnectionFinished(boolean success);
    }

    /**
     * Built by the first initLocationServices call that passes the permission check and reused for
     * later connects; null until then.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Constant used in the location settings dialog.
     */
    public final static int RESOLUTION_REQUEST_CODE = 13931;
    public final static int LOCATION_PERMISSION_GRANT_REQUEST_CODE = 0x2B;

    /**
     * May be null; every call on it is guarded, so the broadcast is then the only output.
     */
    private final LocationResult mLocationResult;
    private final Activity mContext;
    private final Intent mBroadcast;
    private final LocalBroadcastManager mBroadcastManager;
    /**
     * When false, a RESOLUTION_REQUIRED settings result ends straight away with
     * onServiceConnectionFinished(false).
     */
    private final boolean mShowResolutionRequest;

    /**
     * True while the GoogleApiClient is connected
     */
    private boolean connected = false;


    /**
     *
     * @param pContext activity context
     * @param pResult Interface to receive location updates
     * @param pShowResolutionRequest true if you want to display location settings activity if clicked, false otherwise
     */
    public MyLocation(final Activity pContext, LocationResult pResult, boolean pShowResolutionRequest) {
        this.mContext = pContext;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // One intent is reused for every broadcast with action "get_location". A null fix clears
        // any "location" extra left by an earlier fix.
        mBroadcast = new Intent();
        mBroadcast.setAction("get_location");
        this.mLocationResult = pResult;
        this.mShowResolutionRequest = pShowResolutionRequest;
    }

    /**
     * with showRequestLocation set false.
     * @param pContext
     * @param pResult
     */
    public MyLocation(final Activity pContext, LocationResult pResult){
        this(pContext, pResult, false);
    }
    /**
     * Used by external class to check first if location services are available
     * object.
     *
     * @return
     */
    public final boolean isLocationServiceAvailable() {
        // On Android 6.0 and later permissions are checked first, so a revoked permission reads as
        // unavailable while the client is still connected; connected itself turns true in
        // onConnected before the settings check finishes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !arePermissionsForLocationServicesGranted()){
            return false;
        }
        return connected;
    }

    private boolean arePermissionsForLocationServicesGranted() {
        int fineLoc = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int corseLoc = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either permission is enough; fine or coarse alone returns true.
        return (fineLoc == PackageManager.PERMISSION_GRANTED ||
                corseLoc == PackageManager.PERMISSION_GRANTED);
    }

    public final boolean isLocationServiceConnecting(){
        // False before the client has been built.
        return (mGoogleApiClient != null) ? mGoogleApiClient.isConnecting() : false ;
    }

    /**
     * Connects the GoogleApiClient. Once connected, the location settings are checked and
     * the user may be asked to enable location services.
     */
    public final void initLocationServices() {
        // Without permission this returns silently: no client is built and no LocationResult
        // callback fires.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !arePermissionsForLocationServicesGranted()){
            return;
        }

        // Skips connect when already connected; otherwise the same client is reused on every call.
        if(!connected){
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

            }

            // Connect to the GoogleApiClient
            mGoogleApiClient.connect();
        }
    }

    public Location getLastKnownLocation(){
        if(connected && mGoogleApiClient != null){
            // Reads only a cached fix and starts no request; the fused API may itself return null
            // when no fix is cached.
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        return null;
    }

    private void sendBroadcast(Location location){
        if(location != null){
            mBroadcast.putExtra("location", location);
        } else {
            mBroadcast.removeExtra("location");
        }
        mBroadcastManager.sendBroadcast(mBroadcast);
    }

    @Override
    public final void onLocationChanged(Location location) {
        // The callback runs before the broadcast, and a null location is passed to both.
        if(mLocationResult != null) {
            mLocationResult.gotLocation(location);
        }
        sendBroadcast(location);
    }

    public void disconnect(){
        if (mGoogleApiClient != null) {
            // connected is reset only here and in onConnectionFailed; onConnectionSuspended leaves
            // it unchanged, so a suspended client still reads as connected.
            mGoogleApiClient.disconnect();
            connected = false;
        }
    }


    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        // Set before the settings check completes, so isLocationServiceAvailable and
        // getLastKnownLocation treat the client as ready even if the settings later fail.
        connected = true;
        // The same request is used for the settings check and for the update request on SUCCESS,
        // so the settings are judged against a single high-accuracy fix.
        final LocationRequest locationRequest = buildLocationRequest();
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                  Status status = locationSettingsResult.getStatus();
                if(status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS){

                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                            locationRequest,
                            MyLocation.this
                    );
                    // Reported once updates are requested, not when a fix arrives; the fix comes
                    // later through onLocationChanged.
                    notifyConnectionFinished(true);
                }else if (status.getStatusCode() ==
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    if(mShowResolutionRequest) {
                        try {
                            // The stored flag limits the custom screen to one showing:
                            // showScreenForLocationServices sets it, and later resolutions fall
                            // through to the system dialog.
                            boolean askedForLocation = SharedPreferencesUtil.
                                    getSharedPreferencesBoolean(mContext, "asked_for_location_client_app", false);
                            // Neither branch reports a result here; onActivityResult reports it
                            // when the started activity returns.
                            if(!askedForLocation && AppUtil.isClientApp(mContext)) {
                                showScreenForLocationServices();
                            } else {
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                status.startResolutionForResult(mContext,
                                        RESOLUTION_REQUEST_CODE);
                            }
                        } catch (IntentSender.SendIntentException e) {
                            // Only the system dialog branch can throw this; the resolution could
                            // not be started, so the attempt ends as failed.
                            notifyConnectionFinished(false);
                        }
                    }else{
                        notifyConnectionFinished(false);
                    }
                }else{
                  // Any other status code, such as SETTINGS_CHANGE_UNAVAILABLE, ends as failure.
                  notifyConnectionFinished(false);
                }
            }
        });
    }

    private void notifyConnectionFinished(boolean success){
        if(mLocationResult != null){
            mLocationResult.onServiceConnectionFinished(success);
        }
    }

    private void showScreenForLocationServices() {
        Intent intent = new Intent(mContext, LocationServicesActivity.class);
        // Request code 53 is the value onActivityResult accepts alongside RESOLUTION_REQUEST_CODE.
        mContext.startActivityForResult(intent, 53);
        // Stored after the activity is started, so the flag is set even if the user backs out of
        // the screen.
        SharedPreferencesUtil.putSharedPreferencesBoolean(mContext, "asked_for_location_client_app", true);
    }

    private LocationRequest buildLocationRequest() {
        // At most one fix is delivered; the request expires 30,000 ms after it is made, and a fix
        // may be held for batching up to 10,000 ms.
        return LocationRequest.create()
                .setExpirationDuration(30000L)
                .setNumUpdates(1)
                .setMaxWaitTime(10000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Clearing connected makes isLocationServiceAvailable and getLastKnownLocation give false
        // and null after a failed connection.
        connected = false;
        notifyConnectionFinished(false);
    }

    /**
     * Returns true for request codes 13931 and 53 so the caller can tell the result was handled;
     * any other code returns false and changes nothing.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        boolean isLocationResult = false;
        if(requestCode == RESOLUTION_REQUEST_CODE || requestCode == 53){
            isLocationResult = true;
            // Example: the user enables location in the system dialog, the activity gets RESULT_OK
            // with code 13931, and a fresh request from buildLocationRequest is registered on the
            // existing client before true is reported.
            if (resultCode == Activity.RESULT_OK) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        buildLocationRequest(),
                        MyLocation.this
                );
                notifyConnectionFinished(true);
            }
            else {
                notifyConnectionFinished(false);
            }
        }
        return isLocationResult;
    }
}
