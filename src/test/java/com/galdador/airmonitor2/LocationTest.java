package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.ui.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitorServer;

/** J19: a device's location (DeviceMapActivity) and the map of the user's devices (MapActivity). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String BLE = "C0:00:00:00:00:19";
    private static final String WIFI = "A0:00:00:00:00:19";
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private MonitorServer.Device device;

    @Before
    public void setUp() throws Exception {
        server = MonitorServer.start();
        MonitorServer.User user = server.addUser("user@example.com");
        device = server.addDevice(user, WIFI, BLE, "Office");
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("userId", user.userId)
                .putString("userAccount", user.email).putString("accessToken", user.accessToken).apply();
        HomeTest.bind(app, BLE, "Office");
        app.getSharedPreferences("DEVICE_" + BLE, Context.MODE_MULTI_PROCESS).edit().putString("WifiMac", WIFI)
                .putString("aopDeviceId", device.aopDeviceId).putString("position", "1.5,2.5").apply();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String position() {
        return app.getSharedPreferences("DEVICE_" + BLE, Context.MODE_MULTI_PROCESS).getString("position", null);
    }

    /** DeviceMapActivity as DevicePreferenceFragment's "Location" preference starts it; types and saves. */
    private DeviceMapActivity save(String text) {
        Intent intent = new Intent(app, DeviceMapActivity.class).putExtra("macAddress", BLE).putExtra("position", position());
        DeviceMapActivity screen = Robolectric.buildActivity(DeviceMapActivity.class, intent).setup().get();
        EditText field = screen.findViewById(R.id.device_map_position);
        assertEquals(position(), field.getText().toString());
        field.setText(text);
        screen.findViewById(R.id.device_map_save).performClick();
        return screen;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.dialog_message) : null;
        return message != null ? message.getText().toString() : "";
    }

    @Test
    public void savedPositionIsKeptAndTheMapListsIt() {
        DeviceMapActivity screen = save("25.033,121.565");
        Waits.until(screen::isFinishing);
        assertEquals("25.033,121.565", position());
        assertEquals("25.033,121.565", device.fields.get("position"));

        HomeActivity home = HomeTest.startHome(app).get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_map_view, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        ListView list = map.findViewById(R.id.map_list);
        Waits.until(() -> list.getChildCount() == 1);
        assertEquals("Office", HomeTest.rowText(list, 0, android.R.id.text1));
        assertEquals("25.033,121.565", HomeTest.rowText(list, 0, android.R.id.text2));
    }

    @Test
    public void serverDownKeepsTheOldPosition() {
        server.online = false;
        DeviceMapActivity screen = save("25.033,121.565");
        String network = app.getString(R.string.server_notwork_unavailable);
        Waits.until(() -> network.equals(dialogMessage()));
        assertFalse(screen.isFinishing());
        assertEquals("1.5,2.5", position());
        assertFalse(device.fields.containsKey("position"));
    }
}
