/*
 * Builds a password prompt titled with the account name that cannot be cancelled. Callers set the
 * message, the account name and the OK and Cancel listeners, then call show. The typed password is
 * read back through getEnteredPassword.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the account's password (the pairing token request was refused).
 */
public class UserPasswordDialog {
    private final Context mContext;
    private final EditText mPassword;
    private String mMessage = null;
    private String mAccountName = null;
    private DialogInterface.OnClickListener mConfirmListener = null;
    private DialogInterface.OnClickListener mCancelListener = null;

    public UserPasswordDialog(Context context) {
        mContext = context;
        mPassword = new EditText(context);
        // The password variation masks the typed characters, and it takes effect only when
        // combined with TYPE_CLASS_TEXT.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public void setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
        mConfirmListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        mCancelListener = listener;
    }

    public String getEnteredPassword() {
        return mPassword.getText().toString();
    }

    /**
     * With setCancelable(false), neither back nor a tap outside closes the dialog, so it ends only
     * through OK or Cancel. A null listener still lets its button dismiss the dialog.
     */
    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle(mAccountName)
                .setMessage(mMessage)
                .setView(mPassword)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, mConfirmListener)
                .setNegativeButton(android.R.string.cancel, mCancelListener)
                .show();
    }
}
