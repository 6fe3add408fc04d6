/*
 * main runs the nested Launch class under JUnitCore, prints each failure's stack trace and a
 * one-line verdict, and exits with 0 on success or 1 on failure. Launch keeps MonitorServer open
 * for the whole run, optionally binds Am100Sensor objects through the app's preference files, then
 * starts the launcher intent and each activity it opens in turn. Once the chain stops, the last
 * screen's visible texts are printed depth first and its decor view is drawn into a bitmap and
 * saved as PNG. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.galdador.airmonitor2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Am100Sensor;
import standin.MonitorServer;

/**
 * The README's start command (not a Surefire test: the name matches no include pattern): starts
 * the manifest's launcher activity under Robolectric, follows the screens it opens, prints the
 * texts the last one shows and saves a PNG of it (system property "screenshot"). The monitor
 * server replacement (stubs/standin/MonitorServer) runs meanwhile. With system
 * property "start.sensors" N &gt; 0, N AM100 stand-ins are bound first (first run ended, location
 * permission granted, Bluetooth on) and advertise before the screen is shown.
 */
public final class LaunchHome {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "LAUNCH OK" : "LAUNCH FAILED");
        // System.exit ends the JVM immediately, so any threads left over cannot keep the process
        // alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // try-with-resources closes the server even if the launch throws.
            try (MonitorServer server = MonitorServer.start()) {
                launch(RuntimeEnvironment.getApplication());
            }
        }

        private void launch(Application app) throws Exception {
            // Integer.getInteger gives 0 when the property is absent or not a number; no sensors
            // are then bound and no preferences are written.
            List<Am100Sensor> sensors = bindSensors(app, Integer.getInteger("start.sensors", 0));
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // follow the screens the app opens by itself (at most a few)
            for (int i = 0; i < 5 && intent != null; i++) {
                System.out.println("start: " + intent.getComponent().getClassName());
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Running posted main-looper tasks lets a screen that starts another one after
                // setup have that start recorded before the queue is read.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                // An intent with no component, such as an implicit web view, cannot be built into
                // an activity, so the chain stops at the current screen.
                if (intent != null && intent.getComponent() == null) {
                    intent = null;
                }
            }
            if (!sensors.isEmpty()) {
                // One second of looper time lets the home list begin scanning before the
                // advertisements are sent; the second idle lets the rows update.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home list starts its scan
                for (Am100Sensor sensor : sensors) {
                    sensor.advertise();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            dump(root);
            // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is filled white first, so transparent areas are not saved as
            // transparent pixels.
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            String file = System.getProperty("screenshot", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }

        /** Binds n stand-in sensors as the device center does and ends the first run. */
        private static List<Am100Sensor> bindSensors(Application app, int n) {
            List<Am100Sensor> sensors = new ArrayList<>();
            Set<String> macs = new HashSet<>();
            int[] iaqs = {35, 80, 150, 240};
            for (int i = 1; i <= n; i++) {
                // For example, i = 1 gives MAC ending 01, name "AM100" and IAQ 35; i = 2 gives 02,
                // "2353_R2" and 80; i = 5 wraps to IAQ 35 again. %02X writes hex, so i = 10 gives
                // "0A".
                Am100Sensor sensor = new Am100Sensor(String.format("C0:00:00:00:00:%02X", i), i % 2 == 1 ? "AM100" : "2353_R2", iaqs[(i - 1) % iaqs.length]);
                // Each device file gets "Sensor i" as its name and the advertised name as
                // displayName.
                app.getSharedPreferences("DEVICE_" + sensor.mac, Context.MODE_MULTI_PROCESS).edit()
                        .putBoolean("bind", true).putString("name", "Sensor " + i).putString("displayName", sensor.name).apply();
                macs.add(sensor.mac);
                sensors.add(sensor);
            }
            // With n = 0 none of this setup runs, so the first-run flag, permission and Bluetooth
            // are left as the app finds them.
            if (n > 0) {
                // This replaces the whole address set instead of merging, unlike HomeTest.bind.
                app.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS).edit().putStringSet("BleAddresses", macs).apply();
                app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", false).apply();
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            }
            return sensors;
        }

        private static void dump(View v) {
            // An invisible or gone view is skipped together with its whole subtree.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            // Only non-empty texts are printed, in child order, depth first.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i));
                }
            }
        }
    }
}
