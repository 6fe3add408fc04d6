package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * An error dialog of the Wi-Fi setup with an optional retry button and a cancel button.
 */
public class ErrorMessage {

    /** retryRes -1 shows no retry button. */
    public static void show(Activity activity, String message, int retryRes, DialogInterface.OnClickListener retryListener,
                            int cancelRes, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(cancelRes, cancelListener);
        if (retryRes != -1) {
            builder.setPositiveButton(retryRes, retryListener);
        }
        builder.show();
    }
}
