package com.galdador.aopR2.easysetup.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.beltaria.ui.R2Activity;
import com.galdador.airmonitor2.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

/**
 * Wi-Fi easy setup of a sensor (extras macAddress, wifiVersion, ssid = the Wi-Fi module's soft-AP
 * SSID). Shows IotDevicePairingFrag, which names the device, reads the module's hardware info, gets
 * a pairing token from the server and hands it to the module. The result is broadcast as
 * "com.beltaria.r2.easysetup" with the module's cloud id in "aopDeviceId".
 */
public class EasySetupActivity extends R2Activity {
    private static final long SETUP_TIMEOUT_MS = 2 * 60 * 1000L;
    /** The pairing page is the last of this many setup steps (the page indicator's dots). */
    private static final int SETUP_STEPS = 4;

    private String mMacAddress;
    private long mSetupStart = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_setup);
        mMacAddress = getIntent().getStringExtra("macAddress");
        String ssid = getIntent().getStringExtra("ssid");
        logHelper(Log.INFO, "EasySetup " + mMacAddress + " ssid=" + ssid + " wifiVersion=" + getIntent().getStringExtra("wifiVersion"));
        EasySetupHelper.debug = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debugMode", false);
        String name = getSharedPreferences("DEVICE_" + mMacAddress, MODE_MULTI_PROCESS).getString("name", ssid);
        EasySetupHelper.getInstance(this).selectIotDevice(ssid, name);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.easysetup_container, new IotDevicePairingFrag()).commit();
        }
    }

    public void setProgressDialogEnable(boolean enable, String message, DialogInterface.OnCancelListener cancelListener) {
        if (enable) {
            showProgressDialog(message);
            setOnProgressCancel(cancelListener);
        } else {
            dismissProgressDialog();
        }
    }

    public void onCancelPairingDevice() {
        logHelper(Log.INFO, "EasySetup cancelled " + mMacAddress);
        EasySetupHelper.getInstance(this).stopDiscoverIotDevices();
    }

    /** Fills the indicator with one dot per setup step, the steps up to this one highlighted. */
    public void setupProgressIndicator(View indicator, int step) {
        LinearLayout dots = (LinearLayout) indicator;
        dots.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 1; i <= SETUP_STEPS; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            dot.setLayoutParams(params);
            dot.setBackgroundColor(getResources().getColor(i <= step ? R.color.colorPrimary : R.color.default_activity_disable_text_color));
            dots.addView(dot);
        }
    }

    /** The setup's 2 minutes count from the first call. */
    public void startSetupTimer() {
        if (mSetupStart < 0) {
            mSetupStart = SystemClock.elapsedRealtime();
        }
    }

    public boolean isSetupTimeout() {
        return mSetupStart >= 0 && SystemClock.elapsedRealtime() - mSetupStart >= SETUP_TIMEOUT_MS;
    }

    public void setDeviceNewName(String name) {
        getSharedPreferences("DEVICE_" + mMacAddress, MODE_MULTI_PROCESS).edit().putString("name", name).apply();
    }

    public void onDevicePared() {
        Intent result = new Intent("com.beltaria.r2.easysetup");
        result.putExtra("aopDeviceId", EasySetupHelper.getInstance(this).getPairedDeviceId());
        sendBroadcast(result);
        finish();
    }
}
