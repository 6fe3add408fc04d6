package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MonitorServer;
import standin.WifiModule;

/** J20: Wi-Fi easy setup puts the sensor's Wi-Fi module on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {
    private static final String BLE_MAC = "C0:11:22:33:44:55";
    private static final String WIFI_MAC = "A0:B1:C2:D3:E4:F5";
    private static final String SSID = "AM100-E4F5";

    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private MonitorServer.User user;
    private WifiModule module;

    @Before
    public void start() throws Exception {
        server = MonitorServer.start();
        user = server.addUser("eve@example.org");
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("userId", user.userId)
                .putString("userAccount", user.email).putString("accessToken", user.accessToken).apply();
        app.getSharedPreferences("DEVICE_" + BLE_MAC, Context.MODE_MULTI_PROCESS).edit().putString("name", "Kitchen").apply();
    }

    @After
    public void stop() {
        if (module != null) {
            module.close();
        }
        server.close();
    }

    private EasySetupActivity startSetup() {
        Intent i = new Intent(app, EasySetupActivity.class).putExtra("macAddress", BLE_MAC).putExtra("wifiVersion", "1.01")
                .putExtra("ssid", SSID);
        return Robolectric.buildActivity(EasySetupActivity.class, i).setup().get();
    }

    private static AlertDialog dialogSaying(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
    }

    @Test
    public void setupRegistersTheModule() throws Exception {
        module = WifiModule.start(server, WIFI_MAC, SSID);
        EasySetupActivity setup = startSetup();
        Waits.until(setup::isFinishing);

        MonitorServer.Device record = server.devices.get(WIFI_MAC);
        assertEquals("Kitchen", record.name);
        assertEquals(user.userId, module.userId);
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.beltaria.r2.easysetup", result.getAction());
        assertEquals(record.aopDeviceId, result.getStringExtra("aopDeviceId"));
    }

    @Test
    public void moduleNotFoundOffersRetryAndEmptyNameToasts() throws Exception {
        EasySetupActivity setup = startSetup();
        Waits.until(() -> dialogSaying("(022)") != null);
        AlertDialog error = dialogSaying("(022)");

        EditText name = setup.findViewById(R.id.device_name_editor);
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.error_device_name_empty), ShadowToast.getTextOfLatestToast());

        module = WifiModule.start(server, WIFI_MAC, SSID);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(setup::isFinishing);
        assertEquals("Kitchen", server.devices.get(WIFI_MAC).name);
    }

    @Test
    public void refusedTokenAsksPasswordOrShowsError() throws Exception {
        module = WifiModule.start(server, WIFI_MAC, SSID);
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("accessToken", "expired").apply();
        EasySetupActivity setup = startSetup();
        Waits.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && user.email.equals(String.valueOf(shadowOf(d).getTitle()));
        });

        server.online = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> dialogSaying("(023)") != null);
        dialogSaying("(023)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(setup::isFinishing);
        assertEquals(null, server.devices.get(WIFI_MAC));
    }
}
