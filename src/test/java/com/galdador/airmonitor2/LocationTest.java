/*
 * Tests saving a device position from DeviceMapActivity and listing it on MapActivity, reusing
 * DeviceSettingsTest's setup and HomeTest's startHome and rowText. setUp starts the server with
 * Bluetooth on, registers an Am100Sensor and seeds "1.5,2.5" in the sensor's preferences, so open
 * can check that the screen shows the held value. A successful save finishes the screen and writes
 * the position both locally and to the server's device record. When the server is offline, the
 * screen stays open, shows the network dialog and keeps the old value in both places.
 */
package com.galdador.airmonitor2;

import static com.galdador.airmonitor2.DeviceSettingsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

import standin.Am100Sensor;
import standin.MonitorServer;

/** A device's location (DeviceMapActivity) and the map of the user's devices (MapActivity). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private Am100Sensor sensor;
    private MonitorServer.Device device;

    @Before
    public void setUp() throws Exception {
        server = DeviceSettingsTest.startWithBluetooth();
        sensor = new Am100Sensor("C0:00:00:00:00:19", "2353_R2", 30);
        // The returned device record is the server-side copy; the tests check its fields map for
        // "position".
        device = DeviceSettingsTest.register(server, sensor);
        // Seeding a known position lets open confirm the screen loads the held value before any
        // edit.
        prefs(sensor).edit().putString("position", "1.5,2.5").apply();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** DeviceMapActivity as the device settings' "Location" preference starts it, showing the held position. */
    private DeviceMapActivity open() {
        DeviceSettingsTest.click(DeviceSettingsTest.open(sensor), "Location");
        // Built from the intent the "Location" click started, so the screen receives what the
        // settings pass it.
        DeviceMapActivity screen = Robolectric.buildActivity(DeviceMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("1.5,2.5", ((EditText) screen.findViewById(R.id.device_map_position)).getText().toString());
        return screen;
    }

    private static void save(DeviceMapActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.device_map_position)).setText(text);
        screen.findViewById(R.id.device_map_save).performClick();
    }

    /**
     * Returns "" when no dialog is showing or it has no message view, so Waits.until can poll
     * safely before a dialog exists.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.dialog_message) : null;
        return message != null ? message.getText().toString() : "";
    }

    @Test
    public void savedPositionIsKeptAndTheMapListsIt() {
        DeviceMapActivity screen = open();
        save(screen, "25.033,121.565");
        // Finishing is how a successful save shows itself; the assertions after it rely on the
        // save having completed.
        Waits.until(screen::isFinishing);
        assertEquals("25.033,121.565", prefs(sensor).getString("position", null));
        assertEquals("25.033,121.565", device.fields.get("position"));

        // startHome is called only after the save, so the map reads the position the server now
        // holds.
        HomeActivity home = HomeTest.startHome(app).get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_map_view, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        ListView list = map.findViewById(R.id.map_list);
        // The map list fills asynchronously, so the test waits for its single row.
        Waits.until(() -> list.getChildCount() == 1);
        assertEquals("Kitchen", HomeTest.rowText(list, 0, android.R.id.text1));
        assertEquals("25.033,121.565", HomeTest.rowText(list, 0, android.R.id.text2));
    }

    @Test
    public void serverDownKeepsTheOldPosition() {
        DeviceMapActivity screen = open();
        server.online = false;
        save(screen, "25.033,121.565");
        String network = app.getString(R.string.server_notwork_unavailable);
        // The save's failure surfaces only as this dialog, so the test waits on its message text.
        Waits.until(() -> network.equals(dialogMessage()));
        assertFalse(screen.isFinishing());
        assertEquals("1.5,2.5", prefs(sensor).getString("position", null));
        // The server record never received a "position" field.
        assertFalse(device.fields.containsKey("position"));
    }
}
