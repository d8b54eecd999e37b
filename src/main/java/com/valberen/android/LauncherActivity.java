/*
 * Runs the splash screen and decides where the app opens. onCreate shows the splash video, starts
 * the Facebook SDK, starts Crashlytics when not on the stage server, and sets up the session with
 * a token and a Facebook login handler. Once configuration is available, from the download
 * broadcast or found in the session on a restart, initScreen gets location permission and then a
 * location fix through MyLocation. Every path, with or without coordinates, ends in the venue
 * request. A non-null venue list opens VenuesActivity and finishes this activity. mWasStopped and
 * mConfigurationReceived tie onStart and onStop to the receiver, so configuration is handled only
 * once.
 */
package com.valberen.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.VideoView;

import com.valberen.android.facebook.FacebookManager;
import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.EventsActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.VenuesActivity;
import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.data.CombineAuthStadium;
import com.valtetro.android.data.Event;
import com.valtetro.android.data.Venue;
import com.valtetro.android.facebook.FacebookAuthenticationHandler;
import com.valtetro.android.facebook.FacebookAuthenticationListener;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.MyLocation;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity implements MyLocation.LocationResult {
    /*
     * toggle between stage/production obmevex server
     */
    private boolean mUsingStageServer = false;
    /**
     * Created in initScreen only after location permission is held. It reports back through
     * gotLocation and onServiceConnectionFinished.
     */
    private MyLocation mMyLocation;
    private Dialog mPg;

    private static final int REQUEST_CODE_GRANT_PERMISSIONS = 12;
    /**
     * Set in onStop and cleared at the end of onStart, so the configuration recheck in onStart
     * runs only on a restart after a stop, not on the first start.
     */
    private boolean mWasStopped = false;
    /**
     * Set once configuration is known to be present. It keeps onStart from calling initScreen
     * again after the broadcast has already done so.
     */
    private boolean mConfigurationReceived = false;

    /**
     * Handles the "configuration_manager_finish_download" local broadcast. It is registered only
     * between onStart and onStop, so a result sent while the activity is stopped is not delivered
     * here; onStart checks the state again instead.
     */
    private BroadcastReceiver mConfigDownloadReceiver = 	new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = "There was error during downloading configuration data. Please make sure you are connected and try again.";
            // A broadcast without the extra counts as a failure, because the default is false.
            boolean success = intent.getBooleanExtra("success", false);
            if (success){
                mConfigurationReceived = true;
                initScreen();
            }
            else{
                DialogUtil.showErrorDialog(
                        LauncherActivity.this,
                        errorMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry starts a new download. Its result comes back to this same
                                // receiver as a new broadcast, so the click handler only dismisses
                                // the dialog.
                                ConfigurationManager.getInstance(LauncherActivity.this)
                                        .downloadConfiguration();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button and cancelling the dialog both close the
                                // launcher, since the app cannot go on without configuration.
                                LauncherActivity.this.finish();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                LauncherActivity.this.finish();
                            }
                        }

                );
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        /*
         * Initializate Facebook SDK.
         */
        FacebookSdk.sdkInitialize(getApplicationContext());

        /*
         * Initializate Crashlytics.
         */
        if(!mUsingStageServer){
            // Crash reporting is turned on only against the production server.
            Fabric.with(this, new Crashlytics());
        }
        // Shows the splash video first, so it plays while configuration and location are awaited.
        initScreenForEnabledLocationServices();

        // Set token
        ObmevexSession.initObmevex(this, "YOUR_OBMEVEX_TOKEN", mUsingStageServer);

        // The session calls this handler when it needs a Facebook login. The listener is stored in
        // FacebookManager before login starts, so the login result passed to onActivityResult
        // reaches it.
        ObmevexSession.getInstance(this).setFacebookAuthenticationHandler(new FacebookAuthenticationHandler() {
            @Override
            public void startFacebookAuthentication(Activity activity, FacebookAuthenticationListener listener) {
                FacebookManager.getInstance().setFacebookAuthenticationListener(listener);
                // Clears any current Facebook login, so the read-permission request starts signed
                // out rather than reusing the previous user.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(activity, (Arrays.asList("public_profile", "email")));
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void logoutCurrentFacebookUser() {
                LoginManager.getInstance().logOut();

            }
        });

        // Hides the action bar so only the splash layout is visible.
        if(getSupportActionBar() != null){
         getSupportActionBar().hide();
        }

    }

    private void registerBroadcastReceiver(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter =new IntentFilter();
        // This action string must match the one the configuration download broadcasts, or the
        // receiver never fires.
        filter.addAction("configuration_manager_finish_download");
        localBroadcastManager.registerReceiver(mConfigDownloadReceiver, filter);
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mConfigDownloadReceiver);
    }

    /**
     * Below API 23 permissions are granted at install, so the result is true. From API 23 both
     * fine and coarse location must be granted; if either is missing the result is false.
     */
    private boolean areLocationServicesPermissionsGranted() {
        boolean permissionsGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionFineLocation = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCoarseLocation = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionFineLocation != PackageManager.PERMISSION_GRANTED
                    || permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }
        return permissionsGranted;
    }

    /**
     * Request code 43 is matched in onRequestPermissionsResult, which calls back here when granted.
     * A denial leads to fetching venues without coordinates.
     */
    private void initScreen() {
        if (areLocationServicesPermissionsGranted()) {
            mMyLocation = new MyLocation(this, this, true);
            mMyLocation.initLocationServices();
        } else {
            // Asks for both permissions at once. The answer arrives in onRequestPermissionsResult
            // under the same request code.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The grant results are ignored; the actual permission state is re-read.
        switch (requestCode) {
            case MyLocation.LOCATION_PERMISSION_GRANT_REQUEST_CODE:
                // If permission is now granted, initScreen runs again and takes the location
                // branch. If it is denied, venues are fetched without coordinates, so the flow
                // still reaches the venue list.
                if (areLocationServicesPermissionsGranted())
                    initScreen();
                else
                    getVenues(null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MyLocation handles the result first. A false return means it did not consume it, and
        // only then is the request code checked here.
        if (mMyLocation.onActivityResult(requestCode, resultCode, data) == false) {
            switch (requestCode) {
                // returned from the location settings screen
                case 53:
                    Log.d("Launcher", "initScreen: returned from settings");
                    // Rebuilds the splash layout and restarts the video.
                    initScreenForEnabledLocationServices();
                    // If location is neither available nor connecting, location is skipped and
                    // venues load without coordinates. Otherwise location setup is started again.
                    if (!mMyLocation.isLocationServiceAvailable() &&
                            !mMyLocation.isLocationServiceConnecting())
                        getVenues(null, null);
                    else
                        mMyLocation.initLocationServices();
                    break;
            }
        }
    }

    private void initScreenForEnabledLocationServices() {
        setContentView(R.layout.launcher_screen_new);

        VideoView vv = (VideoView)findViewById(R.id.splash_video);
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays from inside the APK.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.launch_splash;
        vv.setVideoURI(Uri.parse(path));
        vv.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcastReceiver();
        // On a restart without configuration there are two cases. If settings already exist,
        // initScreen runs at once. If not, a download starts unless one is already running, and
        // its result arrives through the receiver registered just above.
        if (mWasStopped && !mConfigurationReceived) {
            if (ObmevexSession.getInstance(this).getObmevexSettings() != null) {
                mConfigurationReceived = true;
                initScreen();
            } else if (!ConfigurationManager.getInstance(this).isConfigurationBeingDownloaded()) {
                ConfigurationManager.getInstance(this).downloadConfiguration();
            }
        }
        mWasStopped = false;
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Pairs with the registration in onStart. A broadcast sent while stopped is missed, which
        // is why onStart checks again.
        unregisterBroadcastReceiver();
        mWasStopped = true;
    }

    @Override
    public void gotLocation(Location location) {
        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            // Coordinates are stored as int micro-degrees. For example, 52.520008 × 1E6 gives
            // 52520008. The cast truncates toward zero and drops digits past the sixth decimal.
            // ±180 degrees becomes ±180000000, well inside int range.
            SharedPreferencesUtil.putSharedPreferencesInt(getApplicationContext(),
                    "my_loc_lat", (int) (latitude * 1E6));
            SharedPreferencesUtil.putSharedPreferencesInt(getApplicationContext(),
                    "my_loc_lng", (int) (longitude * 1E6));
            // The request gets the full-precision doubles, not the truncated stored values.
            getVenues(latitude, longitude);
        } else
            getVenues(null, null);
    }

    @Override
    public void onServiceConnectionFinished(boolean connectedSucessfully) {
        // A successful connection needs no action here. Only a failed one falls back to fetching
        // venues without coordinates.
        if (!connectedSucessfully)
            getVenues(null, null);
    }

    private void getVenues(Double latitude, Double longitude) {
        String strLongitude = null;
        String strLatitude = null;
        // Both coordinates must be present. If either is null, both stay null and the request
        // carries no location.
        if (longitude != null && latitude != null) {
            strLongitude = String.valueOf(longitude);
            strLatitude = String.valueOf(latitude);
        }

        // The API token comes from the session settings received with the configuration.
        Call<CombineAuthStadium> request = RestClient.getVenueApi(this).getVenues(ObmevexSession
                        .getInstance(this).getObmevexSettings().getAPIToken(),
                strLatitude, strLongitude);
        request.enqueue(new RestCallback<CombineAuthStadium>() {
            @Override
            public void failure(String content, boolean connectionError) {

                // Logs only when SDK logging is enabled in the settings.
                if (ObmevexSession.getInstance(LauncherActivity.this)
                        .getObmevexSettings().getObmevexLogEnabled())
                    Log.d("OBMEVEX_SDK_LOG", "Get venue list failed.");

                // No error dialog is shown while the activity is finishing.
                if (!isFinishing()) {
                    AppUtil.showErrorDialog(content, LauncherActivity.this);
                }
            }

            @Override
            public void success(CombineAuthStadium venuObj,
                                Response<CombineAuthStadium> response) {

                ArrayList<Venue> list = venuObj.getVenues();

                if (ObmevexSession.getInstance(LauncherActivity.this)
                        .getObmevexSettings().getObmevexLogEnabled()) {
                    if (list != null && list.size() > 0)
                        Log.d("OBMEVEX_SDK_LOG", "Parsed " + list.size() + " Venues");
                    else
                        Log.d("OBMEVEX_SDK_LOG", "No Venues Parsed");
                }

                // A null list leaves the user on the splash screen. An empty but non-null list
                // still opens VenuesActivity.
                if (list != null) {
                    Intent i = new Intent(LauncherActivity.this,
                            VenuesActivity.class);
                    i.putParcelableArrayListExtra("venue_list", list);
                    LauncherActivity.this.startActivity(i);
                    LauncherActivity.this.finish();
                    // Placed after startActivity and finish, this removes the transition animation
                    // between the splash and the next screen.
                    LauncherActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Mirrors getVenues for the event list: the same coordinate handling, no first argument, and
     * EventsActivity as the target.
     */
    private void getEvents(final Double latitude, final Double longitude) {
        String strLatitude = null;
        String strLongitude = null;
        if (latitude != null && longitude != null) {
            strLatitude = String.valueOf(latitude);
            strLongitude = String.valueOf(longitude);
        }
        Call<ArrayList<Event>> request = RestClient.getVenueApi(this).getEvents(
                null,
                ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken(),
                strLatitude,
                strLongitude);

        request.enqueue(new RestCallback<ArrayList<Event>>() {

            @Override
            public void failure(String content, boolean connectionError) {

                if (!isFinishing()) {
                    AppUtil.showErrorDialog(content, LauncherActivity.this, new AppUtil.DialogListener() {
                        @Override
                        public void onOkClick() {
                            // Retry reads back the stored micro-degrees. For example, 52520008 /
                            // 1E6 gives 52.520008. If nothing was stored, the default 0 gives 0.0,
                            // which is non-null, so a retry always sends coordinates.
                            double latitude = SharedPreferencesUtil.getSharedPreferencesInt(LauncherActivity.this,
                                    "my_loc_lat", 0) / 1E6;

                            double longitude = SharedPreferencesUtil.getSharedPreferencesInt(LauncherActivity.this,
                                    "my_loc_lng", 0) / 1E6;

                            // Calls itself again, so every failure offers another retry until the
                            // user cancels.
                            getEvents(latitude, longitude);
                        }

                        @Override
                        public void onCancelClick() {
                            LauncherActivity.this.finish();
                        }

                    });
                }
            }

            @Override
            public void success(ArrayList<Event> eventList,
                                Response<ArrayList<Event>> response) {
                // A null event list keeps this activity open with no further action.
                if (eventList != null) {
                    Intent i = new Intent(LauncherActivity.this,
                            EventsActivity.class);
                    i.putParcelableArrayListExtra("event", eventList);
                    LauncherActivity.this.startActivity(i);
                    LauncherActivity.this.finish();
                    LauncherActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
    }
}
