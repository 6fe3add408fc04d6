package com.galdador.airmonitor2;

import android.content.Intent;
import android.os.Bundle;

import com.beltaria.ui.R2Activity;

/**
 * Hosts a device's settings (DevicePreferenceFragment); extras macAddress and gotoWifiSetting are
 * read by the fragment. The sign-in result (request 4001) is handed on to it.
 */
public class DevicePreferenceActivity extends R2Activity {
    private DevicePreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new DevicePreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AopAccountActivity.ACTIVITY_RESULT_AOP_LOGIN) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
