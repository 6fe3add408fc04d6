/*
 * Wraps an AlertDialog with one text field for a device name. Callers set the message, the preset
 * name and the OK listener, call show, and read the typed text through getEnteredName.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for the name the device gets.
 */
public class EditDeviceNameDialog {
    private final Context mContext;
    /**
     * The field is created once in the constructor and handed to the dialog as its view, so
     * getEnteredName reads whatever the user typed there.
     */
    private final EditText mName;
    private String mMessage = null;
    private DialogInterface.OnClickListener mConfirmListener = null;

    public EditDeviceNameDialog(Context context) {
        mContext = context;
        mName = new EditText(context);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setDeviceName(String name) {
        mName.setText(name);
    }

    public void setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
        mConfirmListener = listener;
    }

    public String getEnteredName() {
        return mName.getText().toString();
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setMessage(mMessage)
                .setView(mName)
                .setPositiveButton(android.R.string.ok, mConfirmListener)
                .show();
    }
}
