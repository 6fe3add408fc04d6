package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.beltaria.ui.LineChartView;
import com.beltaria.ui.VerticalViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import standin.Am100Sensor;
import standin.MonitorServer;

/** The device screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private static final String HISTORY = "/beltaria/history.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;

    @Before
    public void start() throws Exception {
        server = MonitorServer.start();
    }

    @After
    public void stop() {
        server.close();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /** As HomeActivity opens a sensor. */
    private ActivityController<DeviceActivity> open(String mac) {
        Intent intent = new Intent(app, DeviceActivity.class);
        intent.putExtra("macAddress", mac);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A signed-in user whose Wi-Fi-registered sensor the phone has bound. */
    private MonitorServer.Device registered(String bleMac, String wifiMac) {
        MonitorServer.Device device = server.addDevice(TestAccounts.signIn(server, "user@mail.example"), wifiMac, bleMac, "Office");
        prefs("DEVICE_" + bleMac).edit().putBoolean("bind", true).putString("name", "Office")
                .putString("aopDeviceId", device.aopDeviceId).putString("WifiMac", wifiMac).commit();
        return device;
    }

    private static LineChartView currentChart(VerticalViewPager pager) {
        return ((DeviceActivity.PagerHomeAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.chart_view);
    }

    @Test
    public void pagesShowLiveValuesSignInPromptOrHistory() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs("DEVICE_C0:00:00:00:00:01").edit().putBoolean("bind", true).putString("name", "Bedroom").commit();
        ActivityController<DeviceActivity> signedOut = open("C0:00:00:00:00:01");
        VerticalViewPager pager = signedOut.get().findViewById(R.id.device_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Bedroom", ((TextView) signedOut.get().findViewById(R.id.device_name)).getText().toString());
        // an advertisement updates page 0
        Am100Sensor sensor = new Am100Sensor("C0:00:00:00:00:01", "AM100", 42);
        sensor.pm25 = 35;
        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("35", ((TextView) signedOut.get().findViewById(R.id.device_pm25)).getText().toString());
        signedOut.get().findViewById(R.id.device_next_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        signedOut.get().findViewById(R.id.history_need_aop_sign_in).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AopAccountActivity.class.getName(), next.getComponent().getClassName());
        // signed in, the rebuilt pager holds the device page and the Wi-Fi prompt, not the old pages too
        TestAccounts.signIn(server, "new@mail.example");
        signedOut.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> pages = signedOut.get().getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertTrue(pages.get(1) instanceof DeviceNeedWifiSettingFragment);
        signedOut.pause().stop().destroy();

        MonitorServer.Device device = registered("C0:00:00:00:00:02", "A0:00:00:00:00:02");
        long now = System.currentTimeMillis() / 1000;
        server.addReading(device, now - 2 * 86400, 99, 99);
        server.addReading(device, now - 7200, 12, 40);
        server.addReading(device, now - 3600, 30, 60);
        DeviceActivity screen = open("C0:00:00:00:00:02").get();
        VerticalViewPager charts = screen.findViewById(R.id.device_pager);
        assertEquals(7, charts.getAdapter().getCount());
        charts.setCurrentItem(1, false);
        Waits.until(() -> currentChart(charts).getPointCount() == 2);
    }

    @Test
    public void historyAsksOnlyForTheMissingRange() {
        MonitorServer.Device device = registered("C0:00:00:00:00:03", "A0:00:00:00:00:03");
        long now = System.currentTimeMillis() / 1000;
        server.addReading(device, now - 7200, 12, 40);
        server.addReading(device, now - 600, 30, 60);
        prefs("DEVICE_C0:00:00:00:00:03").edit().putLong("historyFrom", now - 2 * 86400).putLong("historyTo", now - 3600).commit();
        DeviceActivity screen = open("C0:00:00:00:00:03").get();
        VerticalViewPager pager = screen.findViewById(R.id.device_pager);
        pager.setCurrentItem(1, false);
        Waits.until(() -> prefs("DEVICE_C0:00:00:00:00:03").getLong("historyTo", -1) >= now);
        Map<String, String> form = server.lastForm(HISTORY);
        assertEquals(String.valueOf(now - 3600), form.get("start"));
        assertEquals(prefs("DEVICE_C0:00:00:00:00:03").getLong("historyTo", -1), Long.parseLong(form.get("end")));
        assertEquals(now - 2 * 86400, prefs("DEVICE_C0:00:00:00:00:03").getLong("historyFrom", -1));
        assertEquals(1, currentChart(pager).getPointCount());

        // the range is held up to now: another chart page asks nothing
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.count(HISTORY));
    }

    @Test
    public void unboundDeviceClosesTheScreen() {
        prefs("DEVICE_C0:00:00:00:00:04").edit().putBoolean("bind", false).commit();
        assertTrue(open("C0:00:00:00:00:04").get().isFinishing());
    }
}
