/*
 * Keeps the user on a prompt screen until the GPS provider is enabled, then finishes with
 * RESULT_OK. Tapping the screen records in preferences that the user was asked and opens the
 * system location settings. The enabled state is rechecked on every providers-changed broadcast,
 * on every resume and when the settings screen returns. Returning from settings with GPS still off
 * finishes without setting a result.
 */
package com.valtetro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class LocationServicesActivity extends AppCompatActivity {
    /**
     * Request code for the settings screen, checked in onActivityResult.
     */
    public static final int ACTION_SETTINGS = 53;

    /**
     * Preference key set to true when the user taps through to the settings.
     */
    public static final String ASKED_FOR_LOCATION = "asked_for_location_client_app";

    private LocationManager lm;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (areLocationServicesEnabled()){
                LocationServicesActivity.this.setResult(Activity.RESULT_OK);
                LocationServicesActivity.this.finish();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_services_layout);

        registerBroadcastReceiver();

        findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        SharedPreferencesUtil.putSharedPreferencesBoolean(LocationServicesActivity.this, ASKED_FOR_LOCATION, true);
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        LocationServicesActivity.this.startActivityForResult(i,ACTION_SETTINGS);
    }
});

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        this.registerReceiver(mReceiver, theFilter);

    }

    private void unregisterBroadcastReceiver(){
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_SETTINGS){
            if (areLocationServicesEnabled()){
                setResult(Activity.RESULT_OK);
            }
            // The screen closes after settings return either way; without GPS the result stays at
            // the default RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (areLocationServicesEnabled()){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private boolean areLocationServicesEnabled(){

        boolean gps_enabled=false;

        // Only the GPS provider counts, and any exception from the check is treated as disabled.
        try{
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception e){}

        if(!gps_enabled){
            return false;
        }else return true; // return true if services are ok
    }





}
