/*
 * Exercises the UpdateNow preference of a device's settings screen, opened with DeviceSettingsTest
 * helpers against a MonitorServer that serves firmware images, a Wi-Fi version and readings. Each
 * test prepares an Am100Sensor and server firmware, clicks UpdateNow, and steps the app with
 * runUntilMessage until the alert shows an expected string, accepting dialogs in between. message
 * reads the top dialog's text. upgradeBroadcasts collects the BLE transfer's progress intents.
 * Each test then asserts on server request counts, the sensor's firmware version, stored
 * preferences and the preference summary.
 */
package com.galdador.airmonitor2;

import static com.galdador.airmonitor2.DeviceSettingsTest.click;
import static com.galdador.airmonitor2.DeviceSettingsTest.dialog;
import static com.galdador.airmonitor2.DeviceSettingsTest.open;
import static com.galdador.airmonitor2.DeviceSettingsTest.prefs;
import static com.galdador.airmonitor2.DeviceSettingsTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.Am100Sensor;
import standin.MonitorServer;

/** The firmware update of a device's settings, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server comes from DeviceSettingsTest for each test and is closed in tearDown.
        server = DeviceSettingsTest.startWithBluetooth();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Signs in and registers the bound sensor's Wi-Fi module, its last reading minutesAgo old. */
    private void register(Am100Sensor sensor, int minutesAgo) {
        // Reading times are epoch seconds. For example, minutesAgo 20 gives now - 1200, which the
        // Wi-Fi check treats as offline, while 1 minute passes.
        server.addReading(DeviceSettingsTest.register(server, sensor), System.currentTimeMillis() / 1000 - minutesAgo * 60L, 12, 30);
    }

    /** The text of the alert dialog on top ("" while another dialog is). */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        // Returns "" when there is no dialog, when the dialog is hidden, or when it has no
        // dialog_message view, as with the file list. This keeps contains() false instead of
        // throwing.
        return text == null || !dialog.isShowing() ? "" : text.getText().toString();
    }

    private void accept() {
        dialog().findViewById(R.id.dialog_button_accept).performClick();
    }

    /** Runs the app (1 s of its time per step: the Wi-Fi upgrade is polled every 10 s) until the alert says so. */
    private void runUntilMessage(String text) {
        Waits.until(() -> {
            // Each poll advances the app's clock by 1000 ms, so one 10 s Wi-Fi poll takes about
            // ten passes.
            HomeTest.idle(1000);
            return message().contains(text);
        });
    }

    private List<Intent> upgradeBroadcasts() {
        // Keeps only ACTION_UPGRADE_PROGRESS intents, in the order they were sent, so the last one
        // is the final state.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> IOTBeltaRiaDevice.ACTION_UPGRADE_PROGRESS.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void anOfferedUpdateUpgradesWifiThenSendsTheFirmware() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:31", "2353_R2", 30);
        // A reading 1 minute old keeps the module online, so the Wi-Fi part may proceed.
        register(sensor, 1);
        server.putFirmware(sensor.model, "AM100_V1.50", Am100Sensor.firmwareImage("AM100_V1.50", 3000));
        // The server's Wi-Fi version is newer than the module's 1.01.3000.2000, so both upgrades
        // are offered.
        server.wifiLatestVersion = "1.01.3001.2000";
        DevicePreferenceFragment f = open(sensor);

        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        // The offer lists each upgrade as current -> new.
        assertTrue(message().contains("AM100_V1.40 -> AM100_V1.50"));
        assertTrue(message().contains("1.01.3000.2000 -> 1.01.3001.2000"));
        // The test accepts only after the cloud record has loaded, because the Wi-Fi upgrade needs
        // it.
        Waits.until(() -> f.jsonDevice != null); // the cloud's record: the module's last tick
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_success));

        assertEquals(2, server.count("/device/getWifiOTA.php")); // "p", then "d"
        assertEquals("1.01.3001.2000", prefs(sensor).getString("wifiVersion", null));
        assertEquals("AM100_V1.50", sensor.firmwareVersion);
        assertEquals("BLE AM100_V1.50 / Wi-Fi 1.01.3001.2000", summary(f, "UpdateNow"));
        // Only one dialog still showing means every progress dialog was dismissed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // no progress left
        List<Intent> progress = upgradeBroadcasts();
        // At least one TRANSFER broadcast must reach 100, and the last broadcast carries this
        // sensor's mac with DONE and SUCCESS.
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
        // The metadata CRC does not match the served image, so the download must be rejected.
        server.putFirmware(sensor.model, "AM100_V1.50", Am100Sensor.firmwareImage("AM100_V1.50", 3000)).crc32 = "0x12345678";
        DevicePreferenceFragment f = open(sensor);
        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_verify_failed));
        // The image is fetched once from its model_version.ota.bin path, but nothing is sent and
        // the sensor's version stays unchanged.
        assertEquals(1, server.count("/firmware/files/2353_R2_AM100_V1.50.ota.bin"));
        assertTrue(upgradeBroadcasts().isEmpty());
        assertEquals("AM100_V1.40", sensor.firmwareVersion);
    }

    @Test
    public void anUpToDateDeviceIsToldSoYetFileOtaModeSendsAChosenFile() throws Exception {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:33", "2353_R2", 30);
        // The server's version equals the sensor's, so the sensor is up to date.
        server.putFirmware(sensor.model, sensor.firmwareVersion, Am100Sensor.firmwareImage(sensor.firmwareVersion, 100));
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, "AM100_V1.60.ota.bin").toPath(), Am100Sensor.firmwareImage("AM100_V1.60", 2000));
        // Only the .ota.bin file should be offered. notes.txt checks that other files are left
        // out.
        Files.write(new File(storage, "notes.txt").toPath(), new byte[]{1});
        // fileOTAMode makes UpdateNow first ask whether to use a local file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fileOTAMode", true).apply();
        DevicePreferenceFragment f = open(sensor);

        click(f, "UpdateNow");
        dialog().findViewById(R.id.dialog_button_decline).performClick(); // no local file: ask the server
        runUntilMessage(app.getString(R.string.preference_device_latest_version));
        // The latest-version alert hides the decline button.
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_button_decline).getVisibility());
        // An up-to-date device causes no image download.
        assertEquals(0, server.count("/firmware/files/2353_R2_AM100_V1.40.ota.bin"));

        click(f, "UpdateNow");
        accept(); // choose a local file
        ListView files = ((AlertDialog) dialog()).getListView();
        assertEquals(1, files.getCount());
        // Picking the only listed file puts the file name in the offer instead of a server
        // version.
        files.performItemClick(null, 0, 0);
        assertTrue(message().contains("AM100_V1.40 -> AM100_V1.60.ota.bin"));
        accept();
        runUntilMessage(app.getString(R.string.preference_device_upgrade_success));
        assertEquals("AM100_V1.60", sensor.firmwareVersion);
        // Only the BLE half of the summary changes, because the Wi-Fi version stays as it was.
        assertEquals("BLE AM100_V1.60 / Wi-Fi " + sensor.wifiVersion, summary(f, "UpdateNow"));
    }

    @Test
    public void wifiOtaIsRefusedWhileTheDeviceIsOffline() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:34", "2353_R2", 30);
        // A reading 20 minutes old marks the module offline.
        register(sensor, 20);
        server.putFirmware(sensor.model, sensor.firmwareVersion, Am100Sensor.firmwareImage(sensor.firmwareVersion, 100));
        server.wifiLatestVersion = "1.01.3001.2000";
        DevicePreferenceFragment f = open(sensor);
        click(f, "UpdateNow");
        runUntilMessage(app.getString(R.string.upgrade_start));
        Waits.until(() -> f.jsonDevice != null);
        accept();
        runUntilMessage(app.getString(R.string.message_device_wifi_offline));
        // The refusal happens before any Wi-Fi OTA request reaches the server.
        assertEquals(0, server.count("/device/requestWifiOTA.php"));
    }
}
