/*
 * Runs HomeActivity against a MonitorServer to check that cloud devices appear in the home list,
 * follow server-side changes, and that a newer firmware raises a notice only once. setUp marks
 * OOBE done, grants location and enables Bluetooth so the home screen opens directly; tearDown
 * closes the server. queriesAnswered compares BeltariaService log lines to tell when every device
 * query has had its answer. Tests combine it with list counts in Waits.until.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.MonitorServer;
import standin.PushService;

/** Home cloud sync and the firmware notice, against the monitor server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;

    @Before
    public void setUp() throws Exception {
        server = MonitorServer.start();
        // OOBE false keeps HomeActivity from redirecting to OOBEActivity.
        prefs("GLOBAL").edit().putBoolean("OOBE", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /**
     * Every device query the app sent has been answered (any answer ends a refresh, so a step
     * must not overlap the last one's queries).
     */
    private static boolean queriesAnswered() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BeltariaService");
        // Lines starting "queryDevice -- https" mark requests and lines starting "queryDevice --
        // on" mark answers. Equal counts mean no query is outstanding.
        return logs.stream().filter(l -> l.msg.startsWith("queryDevice -- https")).count()
                == logs.stream().filter(l -> l.msg.startsWith("queryDevice -- on")).count();
    }

    @Test
    public void serverDevicesAppearUpdateAndDisappear() {
        MonitorServer.User user = TestAccounts.signIn(server, "user@mail.example");
        // Epoch seconds, the unit addReading takes.
        long now = System.currentTimeMillis() / 1000;
        // The kitchen's BLE address is given in lower case; the BleAddresses check expects it
        // stored in upper case.
        MonitorServer.Device kitchen = server.addDevice(user, "A0:00:00:00:00:01", "c0:00:00:00:00:01", "Kitchen");
        MonitorServer.Device office = server.addDevice(user, "A0:00:00:00:00:02", "C0:00:00:00:00:02", "Office");
        server.addReading(kitchen, now - 60, 12, 40);
        // The office's reading is one hour old, so it is listed without internet, unlike the
        // kitchen's 60-second-old reading.
        server.addReading(office, now - 3600, 30, 120);

        // a tap on a notification about the office device starts the app
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, PushService.notificationTap(app, "a0:00:00:00:00:02")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the refresh after resume queries too
        ListView list = home.findViewById(R.id.content_home_listview);
        Waits.until(() -> queriesAnswered() && list.getAdapter().getCount() == 2);
        IOTBeltaRiaDevice first = (IOTBeltaRiaDevice) list.getAdapter().getItem(0);
        assertEquals("Kitchen", first.getName());
        assertEquals(40, first.getIAQ(), 0);
        assertTrue(first.isInternetEnable() && first.isAOPSetting());
        assertFalse(((IOTBeltaRiaDevice) list.getAdapter().getItem(1)).isInternetEnable()); // last reading 1 h old
        assertEquals(new HashSet<>(Arrays.asList("C0:00:00:00:00:01", "C0:00:00:00:00:02")),
                prefs("R2Sensors").getStringSet("BleAddresses", null));
        assertEquals("A0:00:00:00:00:01", prefs("DEVICE_C0:00:00:00:00:01").getString("WifiMac", null));
        // The tap named the office's Wi-Fi address in lower case, and the app opens DeviceActivity
        // with the office's BLE address.
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("C0:00:00:00:00:02", device.getStringExtra("macAddress"));

        // kitchen unlinked on the server, office renamed with a fresh reading; refresh spins meanwhile
        View refresh = home.findViewById(R.id.imageViewRefresh);
        synchronized (server) {
            // Status "n" must drop the kitchen from the list and clear its stored bind flag.
            kitchen.status = "n";
            office.name = "Study";
            server.addReading(office, now, 5, 20);
            refresh.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The spinning animation is checked while the refresh is still running. The wait below
            // ends when it is cleared.
            assertNotNull(refresh.getAnimation());
        }
        Waits.until(() -> queriesAnswered() && list.getAdapter().getCount() == 1);
        assertNull(refresh.getAnimation());
        IOTBeltaRiaDevice study = (IOTBeltaRiaDevice) list.getAdapter().getItem(0);
        assertEquals("Study", study.getName());
        assertTrue(study.isInternetEnable());
        assertEquals("Study", prefs("DEVICE_C0:00:00:00:00:02").getString("name", null));
        // The default is true, so false proves the unlink was written.
        assertFalse(prefs("DEVICE_C0:00:00:00:00:01").getBoolean("bind", true));
        assertNull(ShadowDialog.getLatestDialog());

        server.online = false;
        refresh.performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.server_notwork_unavailable), message(ShadowDialog.getLatestDialog()));
        // A failed refresh shows server_notwork_unavailable and keeps the one listed device.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void newerFirmwareFlagsTheDeviceOnce() throws Exception {
        String mac = "C0:00:00:00:00:03";
        // The device exists only locally at firmware 1.1.0, while the server offers 1.2.0 for its
        // model.
        prefs("R2Sensors").edit().putStringSet("BleAddresses", new HashSet<>(Collections.singleton(mac))).commit();
        prefs("DEVICE_" + mac).edit().putBoolean("bind", true).putString("name", "Bedroom")
                .putString("modelName", "2353_R2").putString("firmwareVersion", "1.1.0").commit();
        server.putFirmware("2353_R2", "1.2.0", new byte[]{1, 2, 3});

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits for both the notice and the Wi-Fi version reply, which arrive separately.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && home.jsonWifiVersion != null);
        assertEquals(app.getString(R.string.new_version_message), message(ShadowDialog.getLatestDialog()));
        assertEquals(server.wifiLatestVersion, home.jsonWifiVersion.getString("appVersion"));
        assertEquals("true", prefs("DEVICE_" + mac).getString("newVersion", null));
        ListView list = home.findViewById(R.id.content_home_listview);
        View row = list.getAdapter().getView(0, null, list);
        // The notify icon is visible on the flagged device's row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewNotify).getVisibility());

        // the same version does not notify again
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
        Robolectric.buildActivity(HomeActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the notice is accepted, the relaunch sets newVersion to "false" for the same
        // version. The total of shown dialogs stays at one, so no second notice appears.
        Waits.until(() -> "false".equals(prefs("DEVICE_" + mac).getString("newVersion", null)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
