/*
 * Shows the app's version on an about screen and hides two tap gestures that toggle flags kept in
 * the default shared preferences. Ten quick taps on the logo flip the debug flag. Exactly six taps
 * on the version text, followed by a pause, flip the file OTA flag. Each toggle writes the
 * negation of the cached field and then calls refreshDebugInfo, which rereads both flags and
 * appends their labels to the version text.
 */
package com.galdador.airmonitor2;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.ui.R2Activity;

public class AboutActivity extends R2Activity {

    /* Debug mode trigger flow: Press logo 10 times -> show debug message */
    private boolean debugMode = false;
    /* Read file OTA trigger flow: Press version text 6 times -> show FILE OTA */
    private boolean fileOTAMode = false;

    /* Trigger count */
    private int clickCount = 0;
    /**
     * Taps on the version text since the last 600 ms pause; only a count of exactly 6 triggers the
     * toggle.
     */
    private int versionCount = 0;
    private String versionName;
    TextView tvVersion;

    /**
     * Resets the logo tap count. Because each tap posts it again 300 ms ahead, taps spaced further
     * apart than that restart the count from zero.
     */
    private Runnable clickResetRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    /**
     * Runs once tapping has stopped for 600 ms: 6 taps toggle the flag, 5 or 7 taps do nothing,
     * and in every case the count returns to zero.
     */
    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            if (versionCount == 6) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The toggle writes the opposite of the cached field, so the field must match the
                // stored value, which refreshDebugInfo keeps true on resume and after each toggle.
                editor.putBoolean("fileOTAMode", !fileOTAMode);
                editor.apply();
                refreshDebugInfo();
            }
            versionCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Used as the displayed text when the package lookup fails.
            versionName = "Unknown Version";
        }

        tvVersion = (TextView) findViewById(R.id.about_version);

        /* Debug mode.
            The debug mode can only be triggered by user clicking on the logo 10 times.
         */
        ImageView ivLogo = (ImageView) findViewById(R.id.imageView_about);
        ivLogo.setClickable(true);
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels any pending reset and schedules a new one, so ten taps each within 300
                // ms of the previous one are needed.
                removeRunnable(clickResetRunnable);
                postDelayed(clickResetRunnable, 300);
                clickCount++;
                if (clickCount >= 10) {
                    // The count restarts at the tenth tap, so another ten quick taps toggle the
                    // flag back.
                    clickCount = 0;
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("debugMode", !debugMode);
                    editor.apply();
                    refreshDebugInfo();
                }
            }
        });

        /* Read file OTA mode.
            The read file OTA mode can only be triggered by user clicking on the version text 6 times.
         */
        tvVersion.setClickable(true);
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionCount++;
                // Each tap pushes the evaluation 600 ms later, so the count is judged only after
                // the last tap.
                removeRunnable(clickRunnable);
                postDelayed(clickRunnable, 600);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the flags each time the screen comes back, in case they changed elsewhere.
        refreshDebugInfo();
    }

    /**
     *	Read the shared-preference and refresh the debug info.
     */
    private void refreshDebugInfo() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        debugMode = sharedPrefs.getBoolean("debugMode", false);
        fileOTAMode = sharedPrefs.getBoolean("fileOTAMode", false);
        // Example: with both flags set, the text reads the version name followed by (DEBUG MODE)
        // (FILE OTA).
        String infoString = versionName;
        if(debugMode){
            infoString += " (DEBUG MODE)";
        }
        if (fileOTAMode) {
            infoString += " (FILE OTA)";
        }
        if(tvVersion != null) {
            tvVersion.setText(infoString);
        }
    }
}
