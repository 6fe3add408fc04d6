/*
 * Base screen that owns one alert dialog, one progress dialog and a main-thread Handler. Showing
 * an alert first dismisses both dialogs. The progress dialog is reused across updates until it is
 * dismissed or cancelled. onCreate must run before any posting, because it creates the Handler,
 * and onDestroy drops pending runnables and both dialogs.
 */
package com.beltaria.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.airmonitor2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's screens: one alert dialog and one progress dialog per screen (both drawn from
 * the AirPlanDialog style), logging, and runnables posted on the main looper.
 */
public class R2Activity extends AppCompatActivity {
    protected static String TAG = "R2Activity";
    protected static Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * The activity itself, set in onCreate.
     */
    protected Context mContext;
    /**
     * Created in onCreate, so postDelayed and removeRunnable must not be called before it.
     */
    private Handler mHandler;
    private Dialog mAlertDialog = null;
    private Dialog mProgressDialog = null;
    /**
     * Cleared whenever a new progress dialog is built, so setOnProgressCancel must be called after
     * the showProgressDialog that creates it.
     */
    private DialogInterface.OnCancelListener mProgressCancelListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable and closes both dialogs so nothing runs against, or stays
        // attached to, a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        dismissDialog();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Writes to both logcat and the slf4j logger; priorities not listed, such as ASSERT, are dropped.
     */
    public static void logHelper(int priority, String text) {
        // Priorities map one to one, except VERBOSE, which goes to the slf4j trace level.
        switch (priority) {
            case Log.VERBOSE:
                Log.v(TAG, text);
                LOG.trace(text);
                break;
            case Log.DEBUG:
                Log.d(TAG, text);
                LOG.debug(text);
                break;
            case Log.INFO:
                Log.i(TAG, text);
                LOG.info(text);
                break;
            case Log.WARN:
                Log.w(TAG, text);
                LOG.warn(text);
                break;
            case Log.ERROR:
                Log.e(TAG, text);
                LOG.error(text);
                break;
        }
    }

    /**
     * The overloads resolve resource ids to text, and icon 0 means no icon.
     */
    public void showAlertDialog(int res, View.OnClickListener accept, View.OnClickListener decline) {
        showAlertDialog(getString(res), 0, accept, decline);
    }

    public void showAlertDialog(int res, int icon, View.OnClickListener accept, View.OnClickListener decline) {
        showAlertDialog(getString(res), icon, accept, decline);
    }

    public void showAlertDialog(String message, View.OnClickListener accept, View.OnClickListener decline) {
        showAlertDialog(message, 0, accept, decline);
    }

    /**
     * Shows the message in the screen's alert dialog, replacing what it showed; the wait is over, so
     * the progress dialog goes. A null accept only dismisses the dialog; a null decline hides the
     * decline button. Given listeners dismiss the dialog themselves (dismissDialog) where they mean to.
     */
    public void showAlertDialog(String message, int icon, View.OnClickListener accept, View.OnClickListener decline) {
        // A finishing activity can no longer show a dialog window.
        if (isFinishing()) {
            return;
        }
        dismissDialog();
        dismissProgressDialog();
        mAlertDialog = new Dialog(this, R.style.AirPlanDialog);
        mAlertDialog.setContentView(R.layout.dialog_r2_template);
        // Back can close the dialog only when there is no decline button.
        mAlertDialog.setCancelable(decline == null);
        ((TextView) mAlertDialog.findViewById(R.id.dialog_title)).setText(R.string.app_name);
        ((TextView) mAlertDialog.findViewById(R.id.dialog_message)).setText(message);
        ImageView iconView = (ImageView) mAlertDialog.findViewById(R.id.dialog_icon);
        // With icon 0 the icon view keeps the visibility set in its layout.
        if (icon != 0) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        View acceptButton = mAlertDialog.findViewById(R.id.dialog_button_accept);
        acceptButton.setOnClickListener(accept != null ? accept : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        View declineButton = mAlertDialog.findViewById(R.id.dialog_button_decline);
        if (decline != null) {
            declineButton.setOnClickListener(decline);
        } else {
            // With the decline button gone, only the accept button remains.
            declineButton.setVisibility(View.GONE);
        }
        mAlertDialog.show();
    }

    /**
     * Safe to call with no dialog shown; nulling the field lets the next alert start a new dialog.
     */
    public void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    public void showProgressDialog(int res) {
        showProgressDialog(getString(res), -1);
    }

    public void showProgressDialog(int res, int progress) {
        showProgressDialog(getString(res), progress);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, -1);
    }

    /**
     * Shows or updates the progress dialog; a progress below 0 shows an indeterminate bar. Back
     * cancels it and runs the listener given by setOnProgressCancel.
     */
    public void showProgressDialog(String message, int progress) {
        if (isFinishing()) {
            return;
        }
        // The dialog is built once and then only updated, so repeated calls move the same bar
        // instead of stacking dialogs.
        if (mProgressDialog == null) {
            mProgressCancelListener = null;
            mProgressDialog = new Dialog(this, R.style.AirPlanDialog);
            mProgressDialog.setContentView(R.layout.dialog_progress);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The listener is read before the field is cleared. A later showProgressDialog
                    // then builds a new dialog, with no listener.
                    DialogInterface.OnCancelListener listener = mProgressCancelListener;
                    mProgressDialog = null;
                    if (listener != null) {
                        listener.onCancel(dialog);
                    }
                }
            });
        }
        ((TextView) mProgressDialog.findViewById(R.id.progress_message)).setText(message);
        ProgressBar bar = (ProgressBar) mProgressDialog.findViewById(R.id.progress_bar);
        // For example, progress -1 shows a spinning bar, and 40 shows a bar at 40 on the layout's
        // scale.
        bar.setIndeterminate(progress < 0);
        if (progress >= 0) {
            bar.setProgress(progress);
        }
        // show is skipped on updates so an open dialog isn't shown again.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void setOnProgressCancel(DialogInterface.OnCancelListener listener) {
        mProgressCancelListener = listener;
    }

    /**
     * Runs on the main thread after the delay, unless onDestroy or removeRunnable drops it first.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeRunnable(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
