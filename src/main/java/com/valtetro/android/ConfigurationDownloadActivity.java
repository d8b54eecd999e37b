/*
 * Decides whether a requested module can open at once or must wait for configuration. It reads a
 * module type from the launching intent. If ObmevexSession already holds both settings and a color
 * configurator, it opens that module and finishes. Otherwise it asks ConfigurationManager to
 * download, then waits for the local "configuration_manager_finish_download" broadcast, whose
 * "success" extra chooses between opening the module and showing an error dialog that closes the
 * screen. The cancel button closes the screen at any point.
 */
package com.valtetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valtetro.android.configuration.ConfigurationManager;
import com.valtetro.android.util.DialogUtil;

/**
 * Place holder activity for all kind of screens for downloading the configuration parameters and initializing the view,.
 */
public class ConfigurationDownloadActivity extends AppCompatActivity {

    private static final int API_CALL_FAILURE_LIMIT = 2;
    private int mFailureApiCallCount = 0;
    private String mModuleType;
    /**
     * Set in onStop and cleared in onStart; false on first start so onStart does not repeat the
     * check that onCreate already made.
     */
    private boolean mWasStopped = false;

    private final BroadcastReceiver mConfigDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "success" extra counts as a failure, because the default is
            // false.
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                launchSelectedModule();
            } else {
                DialogUtil.showErrorDialog(ConfigurationDownloadActivity.this,
                        "There was error during retrieving configuration data. Please try again later.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                 // Confirming the error dialog only closes this screen; nothing
                                 // here retries the download.
                                 finish();
                            }
                        });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_download_layout);
        // Callers must supply this extra, because launchSelectedModule calls equalsIgnoreCase on
        // it.
        mModuleType = getIntent().getStringExtra("module_type");

        launchModuleOrDownloadConfiguration();



        initViews();

    }

    private void initViews(){
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop. A finish broadcast sent
        // while the screen is stopped is not delivered, so the state is checked again on restart.
        registerBroadcastReceiver();
        // The isFinishing check stops a restart from reopening a module or starting a new download
        // once the screen is already closing, for example after launchSelectedModule has called
        // finish.
        if (mWasStopped && !isFinishing()) {
            mWasStopped = false;
            launchModuleOrDownloadConfiguration();
        }
    }

    private void launchModuleOrDownloadConfiguration() {
        // Both objects must be non-null to skip the download; if either is missing, the
        // configuration is fetched again.
        if(ObmevexSession.getInstance(this).getObmevexSettings() != null && ObmevexSession.getInstance(this).getColorConfigurator() != null) {
            launchSelectedModule();
        }else{
            //Avoid sending a second remote call while the config is still being downloaded
            if(!ConfigurationManager.getInstance(this).isConfigurationBeingDownloaded()) {
                // Completion is reported through the broadcast that mConfigDownloadReceiver
                // listens for, and only while the screen is started.
                ConfigurationManager.getInstance(this).downloadConfiguration();
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        unregisterBroadcastReceiver();
        mWasStopped = true;
    }

    private void registerBroadcastReceiver(){
        LocalBroadcastManager localBroadcastManager =  LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("configuration_manager_finish_download");
        localBroadcastManager.registerReceiver(mConfigDownloadReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver(){
        LocalBroadcastManager localBroadcastManager =  LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mConfigDownloadReceiver);
    }

    /**
     * Matches the module type case-insensitively against seven known values; an unknown value
     * opens nothing.
     */
    private void launchSelectedModule(){
        if(mModuleType.equalsIgnoreCase("venues_module")){
            ObmevexSession.getInstance(this).openObmevexVenuesModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("events_module")){
            ObmevexSession.getInstance(this).openObmevexEventsModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("account_info_module")){
            ObmevexSession.getInstance(this).openAccountInfoModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("login_module")){
            ObmevexSession.getInstance(this).openSigninModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("signup_module")){
            ObmevexSession.getInstance(this).openSignupModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("payment_profile_module")){
            ObmevexSession.getInstance(this).openPaymentSettingsModule(ConfigurationDownloadActivity.this);
        }else if(mModuleType.equalsIgnoreCase("recent_orders_module")){
            ObmevexSession.getInstance(this).openObmevexRecentOrdersModule(ConfigurationDownloadActivity.this);
        }

        // Runs on every path, so this screen removes itself after the hand-off whether or not a
        // module was opened.
        finish();
    }
}
