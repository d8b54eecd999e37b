/*
 * Starts location lookup when the screen is created, then requests the event list from the venue
 * API once a location result or a disabled-service report arrives. A found location is also stored
 * in shared preferences as integer microdegrees before the request. Coordinates are sent as
 * strings, or as nulls when none are known. A non-null event list starts EventsActivity and closes
 * this screen, while a failed request offers retry or exit through an error dialog.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.valtetro.android.data.Event;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.MyLocation;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Reads the device location once and loads the event list with it, then hands the events to
 * EventsActivity.
 */
public class LauncherActivity extends BaseActivity implements MyLocation.LocationResult {

	/**
	 * Created in initScreen; onActivityResult forwards every result to it, so it has to exist
	 * before any result is delivered.
	 */
	private MyLocation mMyLocation;
    private Dialog mPg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        if (AppUtil.isClientApp(this)) {
        }

        setContentView(R.layout.launcher_screen);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        initScreen();
    }

    //init launcher
    private void initScreen(){
    mMyLocation = new MyLocation(this, this, true);
    mMyLocation.initLocationServices();
}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mMyLocation.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void gotLocation(Location location) {
        if (location!=null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            // Coordinates are stored scaled by 1e6 and truncated to int, e.g. latitude 45.1234567
            // becomes 45123456; the unscaled doubles are what the request receives.
            SharedPreferencesUtil.putSharedPreferencesInt(LauncherActivity.this.getApplicationContext(), "my_loc_lat", (int)(latitude*1e6));
            SharedPreferencesUtil.putSharedPreferencesInt(LauncherActivity.this.getApplicationContext(), "my_loc_lng", (int)(longitude*1e6));
            getEvents(longitude,latitude);
        }else {
            //Coordinates couldnt be retrieved
            getEvents(null,null);
        }
    }

    @Override
    public void onServiceConnectionFinished(boolean serviceEnabled) {
        // When the service is enabled nothing happens here, and the request is then started only
        // from gotLocation.
        if (!serviceEnabled){
            Toast.makeText(this, getResources().getString(R.string.loc_disabled), Toast.LENGTH_SHORT).show();
        getEvents(null, null);
        }
    }

    private void getEvents(final Double longitude, final Double latitude){

        String lngS = null;
        String latS = null;
        // Both coordinates must be present; if either is null, both query values stay null.
        if (longitude!=null && latitude!=null) {
            lngS = String.valueOf(longitude);
            latS = String.valueOf(latitude);
        }

        RestClient.getVenueApi(this).getEvents(null, ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken(),latS, lngS).enqueue(
        new RestCallback<ArrayList<Event>>(){
            @Override
            public void failure(String content, boolean b) {
                AppUtil.showErrorDialog( content, LauncherActivity.this, new AppUtil.DialogListener() {
                @Override
                public void onOkClick() {
                    // The retry repeats the request with the same coordinates, or with null
                    // coordinates when none were available.
                    getEvents(longitude, latitude);
                }

                @Override
                public void onCancelClick() {
                    finish();
                }
                });
            }

            @Override
            public void success(ArrayList<Event> o, Response<ArrayList<Event>> response) {
                // A null body leaves this screen open with no message and no retry.
                if (o!=null){
                    Intent i = new Intent(LauncherActivity.this,EventsActivity.class);
                    i.putParcelableArrayListExtra("event", o);
                    startActivity(i);
                    finish();
                    // Called after finish so the switch to EventsActivity shows no transition
                    // animation.
                    LauncherActivity.this.overridePendingTransition(0,0);
                }
            }
        });
    }
}
