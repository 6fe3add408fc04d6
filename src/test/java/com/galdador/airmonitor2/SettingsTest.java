/*
 * Tests that the push-notification list preferences on R2PreferenceActivity reach the signed-in
 * user's record on MonitorServer: one change sends the criteria together with the push token, and
 * after the local userId is removed another change clears the token. The server starts before each
 * test and is closed after it.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.beltaria.ui.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MonitorServer;
import standin.PushService;

/** Settings (R2PreferenceActivity) reach the server's push-notification state. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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

    @Test
    public void pushSettingsSetAndClearTheToken() {
        // Signing in before the home screen starts puts the account in AOP_ACCOUNT for the
        // settings to use.
        final MonitorServer.User user = TestAccounts.signIn(server, "dee@example.org");
        app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", false).apply();
        String token = PushService.issueToken(app);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Calls the activity's listener directly with the menu item, instead of performing the
        // menu action.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_settings));
        Intent next = shadowOf(app).getNextStartedActivity();
        R2PreferenceActivity settings = Robolectric.buildActivity(R2PreferenceActivity.class, next).setup().get();
        // Idling lets the settings fragment be attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        ((ListPreference) screen.findPreference("PushNotification")).setValue("2");
        // The server applies the change off the main looper, so the test waits until the user
        // record shows criteria "2".
        Waits.until(() -> "2".equals(user.criteria));
        assertEquals(token, user.notificationToken);
        // The battery criterion, which this test never sets, reaches the server as "1".
        assertEquals("1", user.batteryCriteria);

        // Removing only userId leaves the app signed out while the preference screen stays open.
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().remove("userId").apply();
        ((ListPreference) screen.findPreference("BatteryPushNotification")).setValue("0");
        // With no userId, changing any push preference makes the server's token null.
        Waits.until(() -> user.notificationToken == null);
    }
}
