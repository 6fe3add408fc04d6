/*
 * Wraps the default Bluetooth adapter's LE scan for one activity. resumeScan checks that Bluetooth
 * is on and that location permission is granted before starting; stopScan ends the scan. Scan
 * results are reposted to the main looper and passed on only while mScanning is still true, so
 * results already queued when stopScan runs are dropped.
 */
package com.beltaria.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Bluetooth LE advertisement scanning for a screen. Every advertisement seen is handed to the
 * callback on the main thread with the sender's MAC, its name and the raw scan record.
 */
public class BroadcastUtils {
    /** Request code of the location permission request; the screens' onRequestPermissionsResult. */
    public static final int REQUEST_LOCATION_PERMISSION = 3000;

    public interface BroadcastScanCallback {
        void callback(String mac, String name, byte[] scanRecord);
    }

    private final Activity mActivity;
    private final BroadcastScanCallback mCallback;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private boolean mScanning = false;

    /**
     * Each result is posted to the main looper, because the adapter may deliver results off the
     * main thread.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the main thread when the post runs, so results queued
                    // before stopScan are discarded.
                    if (mScanning && mCallback != null) {
                        mCallback.callback(device.getAddress(), device.getName(), scanRecord);
                    }
                }
            });
        }
    };

    public BroadcastUtils(Activity activity, Context context, BroadcastScanCallback callback) {
        mActivity = activity;
        mCallback = callback;
        // Null on a device without Bluetooth. isBluetoothEnabled then returns false, so resumeScan
        // never reaches startLeScan.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static boolean supportBluetoothLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (mAdapter != null) {
            // enable() only starts turning the adapter on, so isBluetoothEnabled may still be
            // false right after this.
            mAdapter.enable();
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Starts scanning. Returns 0 when scanning, 1 when Bluetooth is off, 2 when the location
     * permission is missing and was asked for (request code 3000).
     */
    public int resumeScan() {
        if (!isBluetoothEnabled()) {
            return 1;
        }
        // From API 23, LE scans need location permission at runtime. The caller retries resumeScan
        // once onRequestPermissionsResult reports it granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return 2;
        }
        if (!mScanning) {
            // startLeScan returns false when it cannot start, which leaves mScanning false so a
            // later call tries again. 0 is returned either way, so check isScanning.
            mScanning = mAdapter.startLeScan(mLeScanCallback);
        }
        return 0;
    }

    public void stopScan() {
        if (mScanning) {
            // Cleared before stopping so that results still in the Handler queue are dropped.
            mScanning = false;
            if (mAdapter != null) {
                mAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }
}
