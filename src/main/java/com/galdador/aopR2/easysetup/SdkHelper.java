package com.galdador.aopR2.easysetup;

import android.app.Activity;
import android.content.Context;

import com.beltaria.services.BeltariaService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The account side of the Wi-Fi setup: the signed-in account (AOP_ACCOUNT) and pairing tokens from
 * the monitor server (BeltariaService.getDeviceToken).
 */
public class SdkHelper {
    private final Activity mActivity;
    private volatile CountDownLatch mPending = null;

    public SdkHelper(Activity activity) {
        mActivity = activity;
    }

    /** Releases a token request still waiting (it then returns null). */
    public void deInitSDK() {
        CountDownLatch pending = mPending;
        if (pending != null) {
            pending.countDown();
        }
    }

    /**
     * Blocking (call it off the main thread): a pairing token for the module with this id, or null.
     * The server issues it against the account's access token; the password is not sent.
     */
    public String getPairingTokenOfIotDevice(String id, String password) {
        final String[] token = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        mPending = done;
        final String mac = id.toUpperCase(Locale.US);
        // The request is made from the main thread (the HTTP client answers on its looper).
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeltariaService.getDeviceToken(mActivity, mac, new BeltariaService.ServiceCallback() {
                    @Override
                    public void onCommandDone(int statusCode, String strResponse) {
                        try {
                            JSONObject reply = new JSONObject(strResponse);
                            if (statusCode == HttpURLConnection.HTTP_OK && "RET_OK".equals(reply.optString("ret"))) {
                                token[0] = reply.optString("data", null);
                            }
                        } catch (Exception e) {
                            // no token
                        }
                        done.countDown();
                    }
                });
            }
        });
        try {
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mPending = null;
        return token[0];
    }

    public String getAccountName() {
        return mActivity.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userAccount", null);
    }
}
