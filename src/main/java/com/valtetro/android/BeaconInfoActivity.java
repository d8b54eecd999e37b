/*
 * Shows the beacon info screen and, while setting it up, asks the single shared beacon manager to
 * start advertising this user as a beacon. The OK button only closes the screen, and the outcome
 * of the start attempt is written to the log, never shown to the user.
 */
package com.valtetro.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class BeaconInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beaconinfo);
        initViews();
    }

    private void initViews() {

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ClientBeaconManager.getBeaconManager(BeaconInfoActivity.this).startBeacon(new ClientBeaconManager.BeaconListener() {
            @Override
            public void onFailedToAdverise(int error_code) {
                // The error code is -1 when the Bluetooth LE prerequisites fail or advertising did
                // not actually start, otherwise the platform's error; both callbacks log only when
                // SDK logging is enabled in the settings.
                if(ObmevexSession.getInstance(BeaconInfoActivity.this).getObmevexSettings().getObmevexLogEnabled())
                Log.d("OBMEVEX_SDK_LOG","Failed to start beacons.Please try again.");
            }

            @Override
            public void onBeaconStartedAdveritising() {
                if(ObmevexSession.getInstance(BeaconInfoActivity.this).getObmevexSettings().getObmevexLogEnabled())
                Log.d("OBMEVEX_SDK_LOG","Beacons are enabled now");
            }
        });
    }

}
