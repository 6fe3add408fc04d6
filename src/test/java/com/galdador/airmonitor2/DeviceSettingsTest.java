/*
 * Runs the device settings screen under Robolectric against an Am100Sensor in place of a Bluetooth
 * LE sensor and a MonitorServer in place of the cloud. Each test builds a sensor, which installs
 * its GATT interceptor, and may register it on the server. open() then reaches the screen the way
 * a user does and waits until the sensor's advertisement has been answered with a connection. Taps
 * go through click, choose and dialog. Results are checked on the sensor's fields, its "DEVICE_" +
 * MAC preferences, the cloud record and the latest toast. A new server is started before each test
 * and closed after it.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.Am100Sensor;
import standin.MonitorServer;

/** A device's settings over Bluetooth, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Used by the tests for resource string lookups in assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp and closed in tearDown.
     */
    private MonitorServer server;

    @Before
    public void setUp() throws Exception {
        server = startWithBluetooth();
    }

    /** The monitor server replacement, with Bluetooth LE on and location granted. */
    static MonitorServer startWithBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The LE feature, the coarse-location grant and the enabled adapter are all set on
        // Robolectric's shadows before the server starts and before any screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return MonitorServer.start();
    }

    @After
    public void tearDown() {
        // Closed after each test, so the next setUp starts a new server.
        server.close();
    }

    static SharedPreferences prefs(Am100Sensor sensor) {
        // Each MAC has its own file, e.g. "DEVICE_C0:00:00:00:00:21". The tests read from it what
        // the screen stored for that sensor.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DEVICE_" + sensor.mac, Context.MODE_MULTI_PROCESS);
    }

    /** Signs in and registers the bound sensor's Wi-Fi module on the cloud. */
    static MonitorServer.Device register(MonitorServer server, Am100Sensor sensor) {
        MonitorServer.User user = TestAccounts.signIn(server, "user@example.com");
        // The device record carries the Wi-Fi MAC, the Bluetooth MAC and the name "Kitchen".
        MonitorServer.Device cloud = server.addDevice(user, sensor.wifiMac, sensor.mac, "Kitchen");
        // Stores the Wi-Fi MAC and the cloud id of the record under the sensor's preferences. A
        // sensor opened without this call has no cloud record, as in the local case of the unbind
        // test.
        prefs(sensor).edit().putString("WifiMac", sensor.wifiMac).putString("aopDeviceId", cloud.aopDeviceId).apply();
        return cloud;
    }

    /** The settings screen as the device screen's settings icon opens it, connected to the bound sensor. */
    static DevicePreferenceFragment open(Am100Sensor sensor) {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the sensor as "Kitchen" before DeviceActivity starts with its MAC as the
        // "macAddress" extra.
        HomeTest.bind(app, sensor.mac, "Kitchen");
        ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", sensor.mac)).setup();
        device.get().findViewById(R.id.imageViewDeviceSetting).performClick();
        // The device screen is paused and stopped, as when the settings screen covers it.
        device.pause().stop();
        // Takes the intent the settings icon started, so the settings activity gets the extras the
        // app put in it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class, intent).setup().get();
        // The preference fragment is looked up in android.R.id.content.
        DevicePreferenceFragment fragment = (DevicePreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Before any advertisement, the summary reads "<mac>(<disconnected text>)".
        assertEquals(status(sensor, R.string.preference_device_disconnect), summary(fragment, "ConnectionStatus"));
        // The scan record goes to every running LE scan. The app's connectGatt reaches the
        // sensor's interceptor, which posts the connection on the main looper, so the wait idles
        // that looper until the summary reads connected.
        sensor.advertise();
        Waits.until(() -> summary(fragment, "ConnectionStatus").equals(status(sensor, R.string.preference_device_connect)));
        return fragment;
    }

    private static String status(Am100Sensor sensor, int res) {
        // For example "C0:00:00:00:00:21(" + the string + ")", the form the ConnectionStatus
        // summary takes.
        return sensor.mac + "(" + RuntimeEnvironment.getApplication().getString(res) + ")";
    }

    static String summary(DevicePreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A null summary becomes "", so equals and contains calls on it are safe.
        return summary == null ? "" : summary.toString();
    }

    /** A tap on the preference's row. */
    static void click(DevicePreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // The adapter's items are the Preference objects themselves, so comparing by identity
        // gives the row position of the key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                // Idles so that whatever the click posted runs before the caller goes on.
                HomeTest.idle(0);
                return;
            }
        }
        // Reached when the preference has no row, for example when the screen removed it.
        fail(key + " not shown");
    }

    /** Picks an entry of a list preference in its dialog. */
    private static void choose(DevicePreferenceFragment fragment, String key, int entry) {
        click(fragment, key);
        // The latest dialog is the list preference's AlertDialog. The entry is a row position in
        // its list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, entry, list.getItemIdAtPosition(entry));
        // The 100 ms idle lets the resulting command write reach the sensor.
        HomeTest.idle(100);
    }

    static Dialog dialog() {
        // Idles first, so a dialog posted by the last tap is the one returned.
        HomeTest.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void connectsShowsItAndRenamesAndSetsLightAndSound() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:21", "2353_R2", 30);
        MonitorServer.Device cloud = register(server, sensor);
        DevicePreferenceFragment f = open(sensor);
        assertTrue(sensor.connected);
        assertEquals("Kitchen", f.findPreference("ConnectionStatus").getTitle().toString());
        assertEquals("2353_R2", summary(f, "ModelName"));

        click(f, "Rename");
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.textview_device_alias)).setText("Bedroom");
        rename.findViewById(R.id.device_alias_save).performClick();
        // The title changes at once, but the cloud name changes only after a server round trip,
        // hence the wait.
        assertEquals("Bedroom", f.findPreference("ConnectionStatus").getTitle().toString());
        Waits.until(() -> "Bedroom".equals(cloud.name));

        // Entry 1 of LightLevel reaches the sensor as level 3 with the summary "Low" and is stored
        // as the string "3". Entry 1 of SoundNotification gives sound alert 1.
        choose(f, "LightLevel", 1);
        choose(f, "SoundNotification", 1);
        assertEquals(3, sensor.lightLevel);
        assertEquals(1, sensor.soundAlert);
        assertEquals("Low", summary(f, "LightLevel"));
        assertEquals("3", prefs(sensor).getString("LightLevel", null));
    }

    @Test
    public void sleepModeDialogSetsTimesLuxAndClock() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:22", "2353_R2", 30);
        DevicePreferenceFragment f = open(sensor);
        click(f, "SleepMode");
        Dialog d = dialog();
        // The first tap turns sleep mode on and the second picks manual times, so sleepAuto ends
        // up false.
        d.findViewById(R.id.device_sleep_mode).performClick();
        d.findViewById(R.id.device_sleep_mode_manual).performClick();
        TimePicker time = d.findViewById(R.id.device_sleep_time_picker);
        // One picker serves both times: it holds 22:30 for the start, then 06:45 after the finish
        // tab is picked.
        time.setHour(22);
        time.setMinute(30);
        d.findViewById(R.id.device_setting_sleep_finish_tab).performClick();
        time.setHour(6);
        time.setMinute(45);
        ((R2SeekBar) d.findViewById(R.id.device_sleep_mode_light_level)).setProgress(4);
        d.findViewById(R.id.device_setting_sleep_save).performClick();
        HomeTest.idle(100);

        assertTrue(sensor.sleepMode);
        assertFalse(sensor.sleepAuto);
        // The order is start hour, start minute, finish hour, finish minute, lux.
        assertArrayEquals(new int[]{22, 30, 6, 45, 5}, new int[]{sensor.sleepFromHour, sensor.sleepFromMinute,
                sensor.sleepFinishHour, sensor.sleepFinishMinute, sensor.sleepLux});
        // The sensor sets clock only for the sleep-with-clock command, so a non-null clock shows
        // that form was sent.
        assertNotNull(sensor.clock);
        assertEquals("22:30 - 06:45", summary(f, "SleepMode"));
    }

    @Test
    public void eddystoneIsReadFromAndSavedToTheServer() throws Exception {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:23", "2353_R2", 30);
        MonitorServer.Device cloud = register(server, sensor);
        // Stored on the cloud before the screen opens. url_type "deviceIAQ" is expected to
        // preselect the device option.
        cloud.fields.put("eddystone", "{\"broadcast\":\"on\",\"url_type\":\"deviceIAQ\"}");
        DevicePreferenceFragment f = open(sensor);
        click(f, "EddyStone");
        // Waits because the dialog appears only after the server's reply has been handled.
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        RadioGroup options = d.findViewById(R.id.preference_device_eddystone_options);
        assertEquals(R.id.preference_device_eddystone_option_device, options.getCheckedRadioButtonId());

        // Choosing the proprietory option with no URL only shows the need-URL toast.
        options.check(R.id.preference_device_eddystone_option_proprietory);
        d.findViewById(R.id.device_setting_eddystone_save).performClick();
        assertEquals(app.getString(R.string.preference_device_eddystone_need_url), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.exitText_eddytone_url)).setText("example.com/air");
        d.findViewById(R.id.device_setting_eddystone_save).performClick();
        // After the save, the summary shows the proprietory option and the cloud field holds both
        // url_type and the URL.
        Waits.until(() -> app.getString(R.string.preference_eddystone_options_proprietory).equals(summary(f, "EddyStone")));
        JSONObject saved = new JSONObject(cloud.fields.get("eddystone"));
        assertEquals("proprietory", saved.getString("url_type"));
        assertEquals("example.com/air", saved.getString("url"));
    }

    @Test
    public void unbindIsLocalOrACloudUnlink() {
        Am100Sensor local = new Am100Sensor("C0:00:00:00:00:24", "2353_R2", 30);
        // Without a cloud record, accepting the unbind clears the "bind" flag and finishes the
        // screen at once.
        DevicePreferenceFragment f = open(local);
        click(f, "UnbindDevice");
        dialog().findViewById(R.id.dialog_button_accept).performClick();
        assertFalse(prefs(local).getBoolean("bind", true));
        assertTrue(f.getActivity().isFinishing());

        Am100Sensor linked = new Am100Sensor("C0:00:00:00:00:25", "2353_R2", 30);
        // With a cloud record, the screen finishes only after the server unlinks the device, whose
        // status becomes "n".
        MonitorServer.Device cloud = register(server, linked);
        DevicePreferenceFragment g = open(linked);
        click(g, "UnbindDevice");
        dialog().findViewById(R.id.dialog_button_accept).performClick();
        Waits.until(() -> g.getActivity().isFinishing());
        assertEquals("n", cloud.status);
        assertFalse(prefs(linked).getBoolean("bind", true));
    }

    private void tapModelNameTenTimes(DevicePreferenceFragment f) {
        // CO2_CALIBRATION_TRIGGER taps, then an idle of CO2_MULTICLICK_TIMEOUT so the burst of
        // taps is acted on.
        for (int i = 0; i < DevicePreferenceFragment.CO2_CALIBRATION_TRIGGER; i++) {
            click(f, "ModelName");
        }
        HomeTest.idle(DevicePreferenceFragment.CO2_MULTICLICK_TIMEOUT);
    }

    @Test
    public void tenTapsOnTheModelNameCalibrateCo2() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:26", "2353_R2", 30);
        // The sensor reports a CO2 calibration as successful only while powerPlug is true.
        sensor.powerPlug = true;
        DevicePreferenceFragment f = open(sensor);
        tapModelNameTenTimes(f);
        dialog().findViewById(R.id.dialog_button_accept).performClick();
        // Idles for the sensor's 3000 ms delay, so its result notification arrives.
        HomeTest.idle(sensor.calibrationMillis);
        assertEquals(1, sensor.co2Calibrations);
        assertEquals(app.getString(R.string.preference_title_device_calibration_success), ShadowToast.getTextOfLatestToast());

        // The answer now comes after DEVICE_CALIBRATE_TIMEOUT has run out, so the failed toast is
        // shown.
        sensor.calibrationMillis = 30000; // longer than the app waits
        tapModelNameTenTimes(f);
        dialog().findViewById(R.id.dialog_button_accept).performClick();
        HomeTest.idle(DevicePreferenceFragment.DEVICE_CALIBRATE_TIMEOUT);
        assertEquals(app.getString(R.string.preference_title_device_calibration_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedSettingsAndDeviceFactsAreExchangedOnConnect() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:27", "2353_R2", 30);
        sensor.firmwareVersion = "AM100_V1.52";
        HomeTest.bind(app, sensor.mac, "Kitchen");
        // Stored before the screen opens, then checked on the sensor after the connection.
        prefs(sensor).edit().putString("LightLevel", "6").putString("SoundNotification", "1").putBoolean("sleepMode", true)
                .putBoolean("sleepAuto", true).putInt("sleepLux", 7).apply();
        DevicePreferenceFragment f = open(sensor);
        assertEquals(6, sensor.lightLevel);
        assertEquals(1, sensor.soundAlert);
        assertTrue(sensor.sleepMode && sensor.sleepAuto);
        assertEquals(7, sensor.sleepLux);
        // The first command carried out is CMD_BEEP with 0. Because beep is true afterwards, a
        // later command turned it back on.
        assertArrayEquals(new byte[]{IOTBeltaRiaDevice.CMD_BEEP, 0}, sensor.commands.get(0)); // silent while writing back
        assertTrue(sensor.beep);

        // The firmware and model come from the DEVICE_INFO read, and the Wi-Fi MAC and version
        // from the WIFI_STATUS read.
        assertEquals("AM100_V1.52", prefs(sensor).getString("firmwareVersion", null));
        assertEquals(sensor.model, prefs(sensor).getString("modelName", null));
        assertEquals(sensor.wifiMac, prefs(sensor).getString("WifiMac", null));
        assertEquals(sensor.wifiVersion, prefs(sensor).getString("wifiVersion", null));
        assertTrue(summary(f, "UpdateNow").contains("AM100_V1.52"));
    }

    @Test
    public void aCommandWhileDisconnectedShowsDeviceNotFound() {
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:28", "2353_R2", 30);
        DevicePreferenceFragment f = open(sensor);
        click(f, "SleepMode");
        Dialog d = dialog();
        // The link drops while the sleep dialog is open. Saving then shows the not-found toast,
        // and the sensor keeps sleep mode off.
        sensor.dropConnection();
        HomeTest.idle(100);
        assertEquals(status(sensor, R.string.preference_device_disconnect), summary(f, "ConnectionStatus"));
        d.findViewById(R.id.device_sleep_mode).performClick();
        d.findViewById(R.id.device_setting_sleep_save).performClick();
        assertEquals(app.getString(R.string.device_blue_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(sensor.sleepMode);

        // With a high nibble other than 0x10, the sensor ignores connectGatt, while its
        // advertisement carries that status in byte 0. The screen then shows the
        // exclusive-connection text and the sensor stays unconnected.
        sensor.status = 0x20; // another phone holds it now
        sensor.advertise();
        HomeTest.idle(1000);
        assertFalse(sensor.connected);
        assertEquals(status(sensor, R.string.connect_exclusde), summary(f, "ConnectionStatus"));
    }

    @Test
    public void am100FirmwareDecidesEddystoneAndSleepClock() throws Exception {
        // Reads the private static version string by reflection, then makes a lower version by
        // replacing its last character with "0".
        Field field = DevicePreferenceFragment.class.getDeclaredField("R2VersionSupportEddyStone");
        field.setAccessible(true);
        String supported = (String) field.get(null);
        String older = supported.substring(0, supported.length() - 1) + "0";

        Am100Sensor old = new Am100Sensor("C0:00:00:00:00:29", "AM100", 30);
        old.firmwareVersion = older;
        old.powerPlug = true;
        DevicePreferenceFragment f = open(old);
        // On an AM100 below that version, the screen has no EddyStone row, sends no clock and
        // hides the light level row.
        assertNull(f.findPreference("EddyStone"));
        assertNull(old.clock);
        click(f, "SleepMode");
        assertEquals(View.GONE, dialog().findViewById(R.id.device_sleep_mode_light_level_rl).getVisibility());
        // After the dismiss, dialog() still returns that same dialog, so assertSame below shows
        // that the taps opened no new dialog.
        dialog().dismiss();
        Dialog before = dialog();
        tapModelNameTenTimes(f); // no CO2 calibration on an AM100
        assertSame(before, dialog());

        Am100Sensor current = new Am100Sensor("C0:00:00:00:00:2A", "AM100", 30);
        current.firmwareVersion = supported;
        // At the version read above, the EddyStone row is present, the clock is sent and the light
        // level row is visible.
        DevicePreferenceFragment g = open(current);
        assertNotNull(g.findPreference("EddyStone"));
        assertNotNull(current.clock);
        click(g, "SleepMode");
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.device_sleep_mode_light_level_rl).getVisibility());
    }
}
