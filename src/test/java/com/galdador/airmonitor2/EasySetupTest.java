/*
 * Drives the Wi-Fi easy setup activity under Robolectric against a local MonitorServer, a
 * SignInService and, when a test starts one, a WifiModule. It then checks the device record the
 * server ends up holding. start creates the server before anything else, and stop closes any
 * module before closing the server. startSetup writes the account preferences and binds a sensor
 * before it launches EasySetupActivity, so the activity finds a user who is already signed in.
 * Results are not ready when a click returns, so the tests poll for finished activities, alert
 * codes and server records with Waits.until.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galdador.aopR2.easysetup.ui.EasySetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Am100Sensor;
import standin.MonitorServer;
import standin.SignInService;
import standin.WifiModule;

/** Wi-Fi easy setup puts the sensor's Wi-Fi module on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {
    /**
     * Addresses for startSetup's sensor. Tests look up the server's device record by WIFI_MAC, so
     * a started WifiModule must use WIFI_MAC and SSID.
     */
    private static final String BLE_MAC = "C0:11:22:33:44:55";
    private static final String WIFI_MAC = "A0:B1:C2:D3:E4:F5";
    private static final String SSID = "AM100-E4F5";

    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private SignInService signIn;
    /**
     * Set only by startSetup. The password test compares the password dialog's title with this
     * user's email.
     */
    private MonitorServer.User user;
    /**
     * Stays null in tests that never start a module, which is why stop checks it before closing.
     */
    private WifiModule module;

    @Before
    public void start() throws Exception {
        server = MonitorServer.start();
        signIn = new SignInService(server);
    }

    @After
    public void stop() {
        if (module != null) {
            module.close();
        }
        server.close();
    }

    /** Signed in, the setup as the device settings start it for a bound sensor with this name. */
    private EasySetupActivity startSetup(String accessToken, String name) {
        user = server.addUser("eve@example.org");
        // A null accessToken stores the new user's own token. Any other string replaces it, as the
        // "expired" case does to make the server refuse the token.
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("userId", user.userId)
                .putString("userAccount", user.email).putString("accessToken", accessToken == null ? user.accessToken : accessToken).apply();
        // Binds under BLE_MAC, the same address passed as the macAddress extra, so the activity
        // finds a bound sensor.
        HomeTest.bind(app, BLE_MAC, name);
        Intent i = new Intent(app, EasySetupActivity.class).putExtra("macAddress", BLE_MAC).putExtra("wifiVersion", "1.01")
                .putExtra("ssid", SSID);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(EasySetupActivity.class, i).setup().get();
    }

    private static AlertDialog dialogSaying(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless the latest alert is showing and its message contains text.
        // Waits.until can poll it, and a later call returns the same dialog.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
    }

    @Test
    public void easySetupFromTheSettingsSignsInAndRegistersTheDevice() throws Exception {
        // The location grant, the Bluetooth LE feature and an enabled adapter let the settings
        // screen see the sensor's advertisement.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:41", "2353_R2", 30);
        HomeTest.bind(app, sensor.mac, "Kitchen");
        // The module uses the sensor's own Wi-Fi address and SSID, so the server keys the record
        // by sensor.wifiMac.
        module = WifiModule.start(server, sensor.wifiMac, sensor.wifiSsid);
        ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class).putExtra("macAddress", sensor.mac)).setup();
        device.get().findViewById(R.id.imageViewDeviceSetting).performClick();
        // Pausing and stopping the device screen matches what happens behind the settings
        // activity; restart() later brings it back.
        device.pause().stop();
        DevicePreferenceActivity settings = Robolectric.buildActivity(DevicePreferenceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        DevicePreferenceFragment screen = (DevicePreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        sensor.advertise();
        // EasySetup only becomes enabled after the sensor advertises, so the test waits for it
        // before clicking.
        Waits.until(() -> screen.findPreference("EasySetup").isEnabled());

        DeviceSettingsTest.click(screen, "EasySetup");
        // With no stored account, the click starts AopAccountActivity for a result instead of the
        // setup itself.
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AopAccountActivity.ACTIVITY_RESULT_AOP_LOGIN, login.requestCode);
        AopAccountActivity account = Robolectric.buildActivity(AopAccountActivity.class, login.intent).setup().get();
        signIn.open(account);
        MonitorServer.User fay = signIn.signIn(account, "fay@example.org");
        // Handing the account activity's result code back to settings makes it start
        // EasySetupActivity, which the next line builds.
        shadowOf(settings).receiveResult(login.intent, shadowOf(account).getResultCode(), null);
        EasySetupActivity setup = Robolectric.buildActivity(EasySetupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Waits.until(setup::isFinishing);
        // Finishing alone does not prove the registration arrived, so the test also waits for a
        // device.php request.
        Waits.until(() -> server.count("/beltaria/device.php") > 0);

        MonitorServer.Device record = server.devices.get(sensor.wifiMac);
        // The owner is the user who signed in through the account activity.
        assertEquals(fay.userId, record.owner);
        assertEquals(sensor.mac, record.bleMac);
        assertEquals(module.aopDeviceId, record.aopDeviceId);
        // The app copies the cloud's aopDeviceId and the Wi-Fi address into the sensor's
        // DEVICE_<mac> preferences.
        SharedPreferences prefs = app.getSharedPreferences("DEVICE_" + sensor.mac, Context.MODE_MULTI_PROCESS);
        assertEquals(record.aopDeviceId, prefs.getString("aopDeviceId", null));
        assertEquals(sensor.wifiMac, prefs.getString("WifiMac", null));

        device.restart().resume();
        // Runs pending main-looper work so the pager adapter is rebuilt before its page count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((ViewPager) device.get().findViewById(R.id.device_pager)).getAdapter().getCount());
    }

    @Test
    public void moduleNotFoundOffersRetryAndEmptyNameToasts() throws Exception {
        // No module is running yet, so the setup ends on the (022) alert.
        EasySetupActivity setup = startSetup(null, "Kitchen");
        Waits.until(() -> dialogSaying("(022)") != null);
        AlertDialog error = dialogSaying("(022)");

        EditText name = setup.findViewById(R.id.device_name_editor);
        name.setText("");
        // Done with an empty name shows the error_device_name_empty toast instead of submitting.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.error_device_name_empty), ShadowToast.getTextOfLatestToast());

        // The module starts before the alert's positive button is pressed, so the retry finds it
        // and registration completes.
        module = WifiModule.start(server, WIFI_MAC, SSID);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(setup::isFinishing);
        // The name bound by startSetup reaches the server unchanged.
        assertEquals("Kitchen", server.devices.get(WIFI_MAC).name);
    }

    @Test
    public void typedNameIsSubmittedWhenDone() throws Exception {
        module = WifiModule.start(server, WIFI_MAC, SSID);
        // Binds with an empty name, so only what is typed can become the device name.
        EasySetupActivity setup = startSetup(null, "");
        EditText name = setup.findViewById(R.id.device_name_editor);
        for (String key : new String[] {"D", "e", "n"}) {
            name.append(key);
        }
        // Done submits the three appended keys as "Den".
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Waits.until(setup::isFinishing);
        assertEquals("Den", server.devices.get(WIFI_MAC).name);
    }

    @Test
    public void refusedTokenAsksPasswordOrShowsError() throws Exception {
        module = WifiModule.start(server, WIFI_MAC, SSID);
        // With the server offline the setup shows (023), and the positive button closes it.
        server.online = false;
        EasySetupActivity offline = startSetup(null, "Kitchen");
        Waits.until(() -> dialogSaying("(023)") != null);
        dialogSaying("(023)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(offline::isFinishing);

        server.online = true;
        // The server refuses the "expired" token, and the app asks for a password in a dialog
        // titled with the account's email.
        EasySetupActivity setup = startSetup("expired", "Kitchen");
        Waits.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && user.email.equals(String.valueOf(shadowOf(d).getTitle()));
        });

        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> dialogSaying("(023)") != null);
        dialogSaying("(023)").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(setup::isFinishing);
        // Declining (023) ends the setup with no record stored for the module.
        assertEquals(null, server.devices.get(WIFI_MAC));
    }
}
