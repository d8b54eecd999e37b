package com.valtetro.android;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.valtetro.android.data.User;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Class to manage beacons for the client
 */
public class ClientBeaconManager {
    private static ClientBeaconManager mBeaconManager;
    private Context mContext;
    private BeaconParser mIBeaconParser;
    private BeaconParser mAltBeaconParser;
    private BeaconTransmitter mBeaconTransmitter;

    private ClientBeaconManager() {

    }

    /**
     * Parsers and the transmitter exist only if the prerequisites pass now. Otherwise
     * mBeaconTransmitter stays null until startBeacon retries.
     */
    private ClientBeaconManager(Context context) {
        mContext = context;
        initBeacons();
    }

    /**
     * Public method to get instance of this manager.
     * So that only one instance of this manager is there for the client.
     */
    public static ClientBeaconManager getBeaconManager(Context context) {
        // Single shared instance. It keeps the Context from the first call and ignores the Context
        // passed later.
        if (mBeaconManager == null) {
            mBeaconManager = new ClientBeaconManager(context);
        }

        return mBeaconManager;
    }

    /**
     * Initialize beacon parser values
     */
    private void initBeacons() {
        // Check if beacons can be advertised
        if (checkPrerequisitesForBeacons()) {

            // iBeacon and AltBeacon layouts
            mIBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            mAltBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");

            BeaconManager.getInstanceForApplication(mContext).getBeaconParsers().add(mIBeaconParser);
            BeaconManager.getInstanceForApplication(mContext).getBeaconParsers().add(mAltBeaconParser);

            //init beacon
            mBeaconTransmitter = new BeaconTransmitter(mContext, mIBeaconParser);
            mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
            // This overrides the low-power mode set just above, so balanced mode is the one used.
            mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);


        }
    }

    public boolean isDeviceTransmitting() {
        return mBeaconTransmitter != null && mBeaconTransmitter.isStarted();
    }

    public boolean isBeaconSupported() {

        // Requires Lollipop or later and Bluetooth LE
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Check prerequisites for advertising beacons
     *
     * @return true if it can provide and advertise beacons
     */
    private boolean checkPrerequisitesForBeacons() {

        // Requires Lollipop or later and Bluetooth LE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // Check if device supports transmitting as a beacon
        if (BeaconTransmitter.checkTransmissionSupported(mContext) != BeaconTransmitter.SUPPORTED) {
            return false;
        }

        // Checks for bluetooth
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        // Checks if Multiple Advertisement is supported
        boolean advertiserSupported = false;

        // Any exception while fetching the advertiser counts as no multiple-advertisement support.
        try {
            ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                    .getBluetoothLeAdvertiser();

            advertiserSupported = true;
        } catch (Exception e) {
            advertiserSupported = false;
        }
        return advertiserSupported;
    }

    /**
     * Method to enable beacons
     */
    public void startBeacon(BeaconListener beaconListener) {

        //check prerequisites for beacons
        if (checkPrerequisitesForBeacons()) {

            // Bluetooth may have been off when the instance was built, leaving no transmitter.
            // Build it now that the prerequisites pass.
            if (mBeaconTransmitter == null) {
                initBeacons();
            }
            //now enable beacons
            advertiseBeacon(beaconListener);
        } else {
            // -1 marks a prerequisite failure, as opposed to an advertiser error code.
            beaconListener.onFailedToAdverise(-1);
        }
    }

    /**
     * Method to disable beacons
     */
    public void stopBeacon() {
        stopAdvertiseBeacon();
    }

    /**
     * Stops advertising beacons
     */
    private void stopAdvertiseBeacon() {
        if (mBeaconTransmitter != null && mBeaconTransmitter.isStarted()) {
            mBeaconTransmitter.stopAdvertising();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void advertiseBeacon(final BeaconListener beaconListener) {
        //get the user details
        User user = new User(mContext);
        // The user id must be a decimal integer string. Integer.parseInt throws
        // NumberFormatException otherwise.
        int user_id = Integer.parseInt(user.getId());

        // The id is split into two parts. For example, 123456 gives minor 3456, which is "d80" in
        // hex, and major 12, which is "c".
        String minor = Integer.toHexString(user_id % 10000);

        String major = Integer.toHexString(user_id / 10000);

        // Pad both values to four hex digits
        if (minor.length() < 4) {
            String prefix = "";
            for (int i = 0; i < (4 - minor.length()); i++) {
                prefix += "0";
            }
            minor = "0x" + prefix + minor;
        } else {
            minor = "0x" + minor;
        }

        // The major part fits in four hex digits only while the user id is below 655,360,000.
        if (major.length() < 4) {
            String prefix = "";
            for (int i = 0; i < (4 - major.length()); i++) {
                prefix += "0";
            }
            major = "0x" + prefix + major;
        } else {
            major = "0x" + major;
        }

        // Id1 is fixed for every user. Only major and minor carry the user id.
        Beacon obmevexBeacon = new Beacon.Builder()
                //this is the application specific UUID
                .setId1("05250916-5C3C-46B8-BC6E-7AB10BAB74B3")
                //this is major hex
                .setId2(major)
                //this is the user id modulo 10000 in hex
               .setId3(minor)
                .setManufacturer(0x4c)
                .setTxPower(-59)
                .setDataFields(Arrays.asList(new Long[]{0L}))
                .build();

        mBeaconTransmitter.startAdvertising(obmevexBeacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);

                // Success is reported only if the transmitter also says it has started. Otherwise
                // the listener gets -1.
                if (mBeaconTransmitter != null && mBeaconTransmitter.isStarted()) {
                    beaconListener.onBeaconStartedAdveritising();
                } else {
                    beaconListener.onFailedToAdverise(-1);
                }
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                beaconListener.onFailedToAdverise(errorCode);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isBlueToothEnabled() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(mContext, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public interface BeaconListener {
        /**
         * To notify that the beacon has started
         */
        public void onBeaconStartedAdveritising();

        /**
         * To notify that beacon failed to advertise
         *
         * @param error_code the advertise error code, or -1
         */
        public void onFailedToAdverise(int error_code);
    }
}
