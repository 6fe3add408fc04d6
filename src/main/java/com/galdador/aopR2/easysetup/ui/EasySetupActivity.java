package com.galdador.aopR2.easysetup.ui;

import android.content.DialogInterface;
import android.view.View;

import com.beltaria.ui.R2Activity;

/**
 * Wi-Fi easy setup of a sensor (extras macAddress, wifiVersion, ssid).
 */
public class EasySetupActivity extends R2Activity {

    public void setProgressDialogEnable(boolean enable, String message, DialogInterface.OnCancelListener cancelListener) {
    }

    public void onCancelPairingDevice() {
    }

    public void setupProgressIndicator(View indicator, int step) {
    }

    public void startSetupTimer() {
    }

    public boolean isSetupTimeout() {
        return false;
    }

    public void setDeviceNewName(String name) {
    }

    public void onDevicePared() {
    }
}
