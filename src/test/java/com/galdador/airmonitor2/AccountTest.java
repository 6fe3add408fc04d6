package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.ui.NavigationView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitorServer;
import standin.SignInService;

/** Sign in and sign out (AopAccountActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private SignInService signIn;

    @Before
    public void start() throws Exception {
        server = MonitorServer.start();
        signIn = new SignInService(server);
    }

    @After
    public void stop() {
        server.close();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private MonitorServer.User signedIn(String email) {
        MonitorServer.User user = TestAccounts.signIn(server, email);
        prefs("GLOBAL").edit().putBoolean("OOBE", false).apply();
        return user;
    }

    private <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private AopAccountActivity startLogin() {
        return Robolectric.buildActivity(AopAccountActivity.class,
                new Intent(app, AopAccountActivity.class).putExtra("login", true)).setup().get();
    }

    private static WebView page(Activity activity) {
        return (WebView) activity.findViewById(R.id.wvProfile);
    }

    @Test
    public void signInOnFirstRun() {
        OOBEActivity oobe = Robolectric.buildActivity(OOBEActivity.class).setup().get();
        oobe.findViewById(R.id.oobe_sign_in).performClick();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        AopAccountActivity account = startNext(AopAccountActivity.class);

        signIn.open(account);
        MonitorServer.User user = signIn.signIn(account, "ann@example.org");

        SharedPreferences aop = prefs("AOP_ACCOUNT");
        assertEquals(user.userId, aop.getString("userId", null));
        assertEquals("ann@example.org", aop.getString("userAccount", null));
        assertEquals(user.accessToken, aop.getString("accessToken", null));
        assertFalse(prefs("GLOBAL").getBoolean("OOBE", true));
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Menu drawer = ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu();
        assertEquals("ann@example.org-(Sign out)", drawer.findItem(R.id.menu_aop_auth).getTitle().toString());
        assertTrue(drawer.findItem(R.id.menu_map_view).isEnabled());
    }

    @Test
    public void signOutFromTheDrawer() {
        signedIn("bob@example.org");
        String mac = "C0:FF:EE:00:00:01";
        prefs("R2Sensors").edit().putStringSet("BleAddresses", Collections.singleton(mac)).apply();
        prefs("DEVICE_" + mac).edit().putBoolean("bind", true).putLong("historyFrom", 100).putLong("historyTo", 200).apply();
        final SQLiteDatabase db = R2DatabaseHelper.getInstance(app).getWritableDatabase();
        db.execSQL("INSERT INTO tblAQXHistory (macAddress, meatureDatetime, pm25) VALUES (?, ?, ?)",
                new Object[] {mac, 1700000000L, 12.5});

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_aop_auth));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
        AopAccountActivity account = startNext(AopAccountActivity.class);

        assertTrue(account.isFinishing());
        Waits.until(() -> DatabaseUtils.queryNumEntries(db, "tblAQXHistory") == 0);
        assertFalse(prefs("AOP_ACCOUNT").contains("userId"));
        assertFalse(prefs("AOP_ACCOUNT").contains("userAccount"));
        assertFalse(prefs("AOP_ACCOUNT").contains("accessToken"));
        assertEquals(-1, prefs("DEVICE_" + mac).getLong("historyFrom", 0));
        assertEquals(-1, prefs("DEVICE_" + mac).getLong("historyTo", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SyncPushNotification", false));
    }

    @Test
    public void tokenlessCallbackClearsTheAccountWithoutErrorDialog() {
        MonitorServer.User user = signedIn("cy@example.org");
        AopAccountActivity account = startLogin();
        assertEquals(user.accessToken, shadowOf(page(account)).getLastAdditionalHttpHeaders().get("accessToken"));
        signIn.open(account);

        signIn.signOut(account);

        assertFalse(prefs("AOP_ACCOUNT").contains("userId"));
        assertFalse(prefs("AOP_ACCOUNT").contains("userAccount"));
        assertFalse(prefs("AOP_ACCOUNT").contains("accessToken"));
        assertTrue(account.isFinishing());
        // the browser's error for the app: URL blanks the page instead of showing the network dialog
        assertEquals("about:blank", shadowOf(page(account)).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingThePage() {
        signIn.online = false;
        AopAccountActivity account = startLogin();
        signIn.open(account);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.server_notwork_unavailable),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button_accept).performClick();
        assertEquals(1, shadowOf(page(account)).getReloadInvocations());
        dialog.findViewById(R.id.dialog_button_decline).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());

        signIn.online = true;
        account = startLogin();
        signIn.open(account);
        signIn.cancel(account);
        assertEquals(AopAccountActivity.ACTIVITY_RESULT_AOP_LOGIN, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());

        account = startLogin();
        signIn.open(account);
        account.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
    }
}
