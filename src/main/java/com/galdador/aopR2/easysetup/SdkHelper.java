package com.galdador.aopR2.easysetup;

import android.app.Activity;

/**
 * The account side of the Wi-Fi setup.
 */
public class SdkHelper {
    private final Activity mActivity;

    public SdkHelper(Activity activity) {
        mActivity = activity;
    }

    public void deInitSDK() {
    }

    public String getPairingTokenOfIotDevice(String id, String password) {
        return null;
    }

    public String getAccountName() {
        return null;
    }
}
