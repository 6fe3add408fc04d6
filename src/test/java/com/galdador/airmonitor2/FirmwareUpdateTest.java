package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.device.IOTDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.Am100Sensor;
import standin.MonitorServer;

/** J17: the firmware update of a device's settings, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;

    @Before
    public void setUp() throws Exception {
        server = MonitorServer.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private SharedPreferences prefs(Am100Sensor sensor) {
        return app.getSharedPreferences("DEVICE_" + sensor.mac, Context.MODE_MULTI_PROCESS);
    }

    /** Signs in and registers the bound sensor's Wi-Fi module, its last reading minutesAgo old. */
    private void register(Am100Sensor sensor, int minutesAgo) {
        MonitorServer.User user = server.addUser("user@example.com");
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("userId", user.userId)
                .putString("userAccount", user.email).putString("accessToken", user.accessToken).apply();
        MonitorServer.Device cloud = server.addDevice(user, sensor.wifiMac, sensor.mac, "Kitchen");
        server.addReading(cloud, System.currentTimeMillis() / 1000 - minutesAgo * 60L, 12, 30);
        prefs(sensor).edit().putString("WifiMac", sensor.wifiMac).putString("aopDeviceId", cloud.aopDeviceId).apply();
    }

    /** The settings screen as the device screen's settings icon opens it, connected to the bound sensor. */
    private DevicePreferenceFragment open(Am100Sensor sensor) {
        HomeTest.bind(app, sensor.mac, "Kitchen");
        ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", sensor.mac)).setup();
        device.get().findViewById(R.id.imageViewDeviceSetting).performClick();
        device.pause().stop();
        Intent intent = shadowOf(app).getNextStartedActivity();
        DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class, intent).setup().get();
        DevicePreferenceFragment fragment = (DevicePreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        sensor.advertise();
        Waits.until(() -> summary(fragment, "ConnectionStatus").equals(sensor.mac + "(" + app.getString(R.string.preference_device_connect) + ")"));
        return fragment;
    }

    private static String summary(DevicePreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        return summary == null ? "" : summary.toString();
    }

    /** A tap on the preference's row. */
    private static void click(DevicePreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                HomeTest.idle(0);
                return;
            }
        }
        fail(key + " not shown");
    }

    private static Dialog dialog() {
        HomeTest.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the alert dialog on top ("" while another dialog is). */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return text == null || !dialog.isShowing() ? "" : text.getText().toString();
    }

    private void accept() {
        dialog().findViewById(R.id.dialog_button_accept).performClick();
    }

    /** Runs the app (1 s of its time per step: the Wi-Fi upgrade is polled every 10 s) until the alert says so. */
    private void runUntilMessage(String text) {
        Waits.until(() -> {
            HomeTest.idle(1000);
            return message().contains(text);
        });
    }

    private List<Intent> upgradeBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> IOTBeltaRiaDevice.ACTION_UPGRADE_PROGRESS.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void anOfferedUpdateUpgradesWifiThenSendsTheFirmware() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:31", "2353_R2", 30);
        register(sensor, 1);
        server.putFirmware(sensor.model, "AM100_V1.50", Am100Sensor.firmwareImage("AM100_V1.50", 3000));
        server.wifiLatestVersion = "1.01.3001.2000";
        DevicePreferenceFragment f = open(sensor);

        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        assertTrue(message().contains("AM100_V1.40 -> AM100_V1.50"));
        assertTrue(message().contains("1.01.3000.2000 -> 1.01.3001.2000"));
        Waits.until(() -> f.jsonDevice != null); // the cloud's record: the module's last tick
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_success));

        assertEquals(2, server.count("/device/getWifiOTA.php")); // "p", then "d"
        assertEquals("1.01.3001.2000", prefs(sensor).getString("wifiVersion", null));
        assertEquals("AM100_V1.50", sensor.firmwareVersion);
        assertEquals("BLE AM100_V1.50 / Wi-Fi 1.01.3001.2000", summary(f, "UpdateNow"));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // no progress left
        List<Intent> progress = upgradeBroadcasts();
        assertTrue(progress.stream().anyMatch(i -> i.getIntExtra("UpgradeState", -1) == IOTDevice.FirmwareUpgradeState.TRANSFER.getValue()
                && i.getIntExtra("UpgradeProgress", -1) == 100));
        Intent done = progress.get(progress.size() - 1);
        assertEquals(sensor.mac, done.getStringExtra("macAddress"));
        assertEquals(IOTDevice.FirmwareUpgradeState.DONE.getValue(), done.getIntExtra("UpgradeState", -1));
        assertEquals(IOTDevice.FirmwareUpgradeResult.SUCCESS.getValue(), done.getIntExtra("UpgradeResult", -1));
    }

    @Test
    public void aDownloadFailingTheMetadataCrcIsNotSent() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:32", "2353_R2", 30);
        server.putFirmware(sensor.model, "AM100_V1.50", Am100Sensor.firmwareImage("AM100_V1.50", 3000)).crc32 = "0x12345678";
        DevicePreferenceFragment f = open(sensor);
        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_verify_failed));
        assertEquals(1, server.count("/firmware/files/2353_R2_AM100_V1.50.ota.bin"));
        assertTrue(upgradeBroadcasts().isEmpty());
        assertEquals("AM100_V1.40", sensor.firmwareVersion);
    }

    @Test
    public void anUpToDateDeviceIsToldSoYetFileOtaModeSendsAChosenFile() throws Exception {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:33", "2353_R2", 30);
        server.putFirmware(sensor.model, sensor.firmwareVersion, Am100Sensor.firmwareImage(sensor.firmwareVersion, 100));
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, "AM100_V1.60.ota.bin").toPath(), Am100Sensor.firmwareImage("AM100_V1.60", 2000));
        Files.write(new File(storage, "notes.txt").toPath(), new byte[]{1});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fileOTAMode", true).apply();
        DevicePreferenceFragment f = open(sensor);

        click(f, "UpdateNow");
        dialog().findViewById(R.id.dialog_button_decline).performClick(); // no local file: ask the server
        runUntilMessage(app.getString(R.string.preference_device_latest_version));
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_button_decline).getVisibility());
        assertEquals(0, server.count("/firmware/files/2353_R2_AM100_V1.40.ota.bin"));

        click(f, "UpdateNow");
        accept(); // choose a local file
        ListView files = ((AlertDialog) dialog()).getListView();
        assertEquals(1, files.getCount());
        files.performItemClick(null, 0, 0);
        assertTrue(message().contains("AM100_V1.40 -> AM100_V1.60.ota.bin"));
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_success));
        assertEquals("AM100_V1.60", sensor.firmwareVersion);
        assertEquals("BLE AM100_V1.60 / Wi-Fi " + sensor.wifiVersion, summary(f, "UpdateNow"));
    }

    @Test
    public void wifiOtaIsRefusedWhileTheDeviceIsOffline() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:34", "2353_R2", 30);
        register(sensor, 20);
        server.putFirmware(sensor.model, sensor.firmwareVersion, Am100Sensor.firmwareImage(sensor.firmwareVersion, 100));
        server.wifiLatestVersion = "1.01.3001.2000";
        DevicePreferenceFragment f = open(sensor);
        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        Waits.until(() -> f.jsonDevice != null);
        accept();
        runUntilMessage(app.getString(R.string.message_device_wifi_offline));
        assertEquals(0, server.count("/device/requestWifiOTA.php"));
    }
}
