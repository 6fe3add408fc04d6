/*
 * Robolectric tests of the home screen: bound sensors appear as list rows built from their
 * Bluetooth advertisements, drawer entries start the expected activities, and repeated taps on the
 * About screen switch on extra modes. The static helpers bind, startHome, idle and rowText are
 * also used by LocationTest. bind writes the preference files the home screen reads, so it must
 * run before startHome for the sensors to be listed when the screen is created. Time moves only
 * through idle, which advances the paused main looper's clock rather than waiting in real time.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.ui.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import standin.Am100Sensor;

/** Home list, drawer and About. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void bind(Context context, String mac, String name) {
        // The address set lives in the "R2Sensors" file under "BleAddresses"; the set read back is
        // copied into a new HashSet before adding, so the stored instance is never modified in
        // place.
        SharedPreferences r2 = context.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
        Set<String> macs = new HashSet<>(r2.getStringSet("BleAddresses", new HashSet<String>()));
        // Binding the same MAC twice leaves the set unchanged, because it is a set.
        macs.add(mac);
        r2.edit().putStringSet("BleAddresses", macs).apply();
        // The per-device file is keyed "DEVICE_" plus the MAC; "bind" marks it as bound and "name"
        // is the label the home row shows, as the "Kitchen" and "Bedroom" assertions check.
        context.getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("bind", true).putString("name", name).apply();
    }

    /** Home after the first run, scanning allowed; waits for its refresh (500 ms) to start the scan. */
    static ActivityController<HomeActivity> startHome(Application app) {
        app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, so the screen is laid out
        // before the idle below.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Idling 1000 ms of looper time covers the 500 ms refresh with room to spare, so the scan
        // is running before any advertisement is sent.
        idle(1000);
        return home;
    }

    static void idle(long ms) {
        // Runs every main-looper task that falls due within the given span and moves the clock
        // forward by it; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String rowText(ListView list, int row, int id) {
        // getChildAt indexes the row views currently laid out, not adapter positions, so row 0 is
        // the first visible row; a missing row makes this throw NullPointerException.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Takes the next recorded activity start off Robolectric's queue, or null when none is
        // left, so each intent can be checked only once.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void boundSensorsShowTheirAdvertisementsInNameOrder() {
        bind(app, "C0:00:00:00:00:01", "Kitchen");
        bind(app, "C0:00:00:00:00:02", "Bedroom");
        ActivityController<HomeActivity> home = startHome(app);
        new Am100Sensor("C0:00:00:00:00:01", "AM100", 42).advertise();
        new Am100Sensor("C0:00:00:00:00:02", "2353_R2", 120).advertise();
        // The third MAC was never bound, so its advertisement must not add a row; the count of 2
        // below checks this.
        new Am100Sensor("C0:00:00:00:00:03", "AM100", 7).advertise();
        idle(100);

        ListView list = home.get().findViewById(R.id.content_home_listview);
        // Rows are in name order: "Bedroom" comes first although it was bound second.
        assertEquals(2, list.getChildCount());
        assertEquals("Bedroom", rowText(list, 0, R.id.textViewName));
        assertEquals("120", rowText(list, 0, R.id.textViewIAQ));
        // An IAQ of 120 is shown with the "Unhealthy" label.
        assertEquals("Air quality: Unhealthy", rowText(list, 0, R.id.textViewAirQuality));
        assertEquals("Kitchen", rowText(list, 1, R.id.textViewName));
        assertEquals("42", rowText(list, 1, R.id.textViewIAQ));
        // the map is for signed-in users only
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_map_view, 0);
        // No account was written to AOP_ACCOUNT in this test, so selecting the map starts no
        // activity.
        assertNull(next());

        // Position 1 is the "Kitchen" row, so the intent started must carry its MAC ending in 01.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent device = next();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("C0:00:00:00:00:01", device.getStringExtra("macAddress"));

        // readings kept over a pause: a new home shows them before any advertisement
        home.pause().stop().destroy();
        // The binding preferences outlive the destroyed activity, and row 0 already reads 120
        // although nothing has advertised since the restart.
        list = startHome(app).get().findViewById(R.id.content_home_listview);
        assertEquals("120", rowText(list, 0, R.id.textViewIAQ));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSignOutAsksFirst() {
        // A userId in AOP_ACCOUNT counts as signed in here, which lets the map item and the
        // sign-out item act.
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit()
                .putString("userId", "u1").putString("userAccount", "user@example.com").apply();
        HomeActivity home = startHome(app).get();
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: index i pairs a menu id with the activity it must
        // start, so entries must be added to both at the same index.
        int[] items = {R.id.menu_knowledge_center, R.id.device_center, R.id.menu_map_view, R.id.menu_settings, R.id.menu_about};
        Class<?>[] screens = {KnowledgeCenterActivity.class, DeviceCenterR2.class, MapActivity.class, R2PreferenceActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // The product entry starts an implicit ACTION_VIEW intent whose data is the
        // product_web_site string resource.
        menu.performIdentifierAction(R.id.menu_product, 0);
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(home.getString(R.string.product_web_site), web.getDataString());

        menu.performIdentifierAction(R.id.menu_aop_auth, 0);
        // Sign-out only shows a confirmation dialog at first, so no activity has started yet.
        assertNull(next());
        // Pressing accept on that dialog is what starts the account screen with the logout flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
        Intent signOut = next();
        assertEquals(AopAccountActivity.class.getName(), signOut.getComponent().getClassName());
        assertTrue(signOut.getBooleanExtra("logout", false));
    }

    @Test
    public void aboutTapsToggleDebugAndFileOtaModes() {
        HomeActivity home = startHome(app).get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        // The About screen is built from the very intent the drawer started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next()).setup().get();
        TextView version = about.findViewById(R.id.about_version);
        View logo = about.findViewById(R.id.imageView_about);
        assertEquals("1.0", version.getText().toString());

        // Nine logo taps, then a 400 ms pause, then nine more: the pause resets the count, so only
        // nine count and the version text stays "1.0".
        for (int i = 0; i < 9; i++) logo.performClick();
        idle(400); // a pause starts the count again
        for (int i = 0; i < 9; i++) logo.performClick();
        assertEquals("1.0", version.getText().toString());
        // The tenth tap in an unbroken run switches on debug mode, and the version text gains "
        // (DEBUG MODE)".
        logo.performClick();
        assertEquals("1.0 (DEBUG MODE)", version.getText().toString());

        // Five taps on the version followed by 700 ms change nothing; six taps followed by 700 ms
        // append " (FILE OTA)".
        for (int i = 0; i < 5; i++) version.performClick();
        idle(700);
        assertEquals("1.0 (DEBUG MODE)", version.getText().toString());
        for (int i = 0; i < 6; i++) version.performClick();
        idle(700);
        assertEquals("1.0 (DEBUG MODE) (FILE OTA)", version.getText().toString());
        // Switching modes leaves the About screen open.
        assertFalse(about.isFinishing());
    }
}
