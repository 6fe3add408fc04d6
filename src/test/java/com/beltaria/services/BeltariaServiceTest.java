/*
 * Robolectric tests that run BeltariaService's calls against a local MonitorServer, check its JSON
 * converters, and check the rules around device tokens and settings sync. setUp gives each test a
 * fresh server with one user. The call helper turns a callback-style service call into a blocking
 * one by waiting until the Reply is marked done. Server-side effects are checked through the
 * server's devices map, its per-path request counts and the user record.
 */
package com.beltaria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdador.airmonitor2.Waits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import standin.MonitorServer;
import standin.PushService;

/** BeltariaService's calls against the monitor server replacement, its converters and rules. */
@RunWith(RobolectricTestRunner.class)
public class BeltariaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;
    private MonitorServer.User user;

    /**
     * Captures a single callback. done is volatile and written last, so a thread that sees done as
     * true also sees the code and body written before it.
     */
    private static final class Reply implements BeltariaService.ServiceCallback {
        volatile boolean done;
        int code;
        String body;

        @Override
        public void onCommandDone(int code, String body) {
            this.code = code;
            this.body = body;
            done = true;
        }

        /**
         * Fails the test unless the reply was HTTP 200 with ret RET_OK, so call(...).json() both
         * asserts success and parses the body.
         */
        JSONObject json() throws Exception {
            assertEquals(200, code);
            JSONObject json = new JSONObject(body);
            assertEquals("RET_OK", json.getString("ret"));
            return json;
        }
    }

    /**
     * Starts the request with a fresh Reply as its callback, then blocks in Waits.until until the
     * callback has set done.
     */
    private static Reply call(Consumer<Reply> request) {
        Reply reply = new Reply();
        request.accept(reply);
        Waits.until(() -> reply.done);
        return reply;
    }

    @Before
    public void setUp() throws Exception {
        server = MonitorServer.start();
        user = server.addUser("user@mail.example");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void callsWorkAgainstTheServer() throws Exception {
        String wifi = "A0:00:00:00:00:04";
        Map<String, String> info = new HashMap<>();
        info.put("model", "2353_R2");
        // The BLE MAC is sent in lower case and comes back upper case: "c0:00:00:00:00:04" becomes
        // "C0:00:00:00:00:04".
        JSONObject saved = call(r -> BeltariaService.saveDevice(app, user.userId, "Hall", wifi, "c0:00:00:00:00:04", "aop-9", "y", info, r)).json();
        assertEquals("C0:00:00:00:00:04", saved.getString("bleMac"));
        call(r -> BeltariaService.saveDeviceParam(app, user.userId, wifi, Collections.singletonMap("position", "25.03,121.56"), r)).json();
        MonitorServer.Device device = server.devices.get(wifi);
        assertEquals("Hall", device.name);
        assertEquals("2353_R2", device.fields.get("model"));
        assertEquals("25.03,121.56", device.fields.get("position"));

        // One reading at epoch second 1500000000, with 40 appearing as the IAQ sensor value in
        // queryDevice. The history window from 1499999999 to 1500000001 brackets it by one second
        // on each side, and its PublishTime comes back as UTC ISO-8601 text.
        server.addReading(device, 1500000000L, 12, 40);
        JSONArray devices = call(r -> BeltariaService.queryDevice(app, user.userId, null, r)).json().getJSONArray("data");
        assertEquals(1, devices.length());
        assertEquals(40, devices.getJSONObject(0).getJSONObject("sensors").getDouble("IAQ"), 0);
        JSONArray history = call(r -> BeltariaService.queryHistory(app, user.userId, wifi, 1499999999L, 1500000001L, r)).json().getJSONArray("data");
        assertEquals("2017-07-14T02:40:00Z", history.getJSONObject(0).getString("PublishTime"));

        Map<String, String> ota = new HashMap<>();
        ota.put("user_id", user.userId);
        ota.put("mac", wifi);
        call(r -> BeltariaService.execServerCommand(app, BeltariaService.END_POINT_REQUEST_WIFI_OTA, "requestWifiOTA", ota, r)).json();
        assertEquals(1, server.count("/device/requestWifiOTA.php"));

        // getDeviceToken reads the access token from AOP_ACCOUNT, so it is stored first. commit
        // makes the write finish before the call. The returned token must then let a module
        // register on the server.
        app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit().putString("accessToken", user.accessToken).commit();
        String token = call(r -> BeltariaService.getDeviceToken(app, "A0:00:00:00:00:05", r)).json().getString("data");
        assertNotNull(server.registerModule(token, "Den"));
    }

    @Test
    public void convertersNeedAMacAndRoundValues() throws Exception {
        // Each converter returns null when macAddress is absent or empty, and toUserEventJSON
        // needs it even when _id is set.
        assertNull(BeltariaService.toRecordJSON(new JSONObject()));
        assertNull(BeltariaService.toRecordJSON(new JSONObject().put("macAddress", "")));
        assertNull(BeltariaService.toUserEventJSON(new JSONObject().put("_id", 1)));
        assertNull(BeltariaService.toConnectStatusJSON(new JSONObject().put("macAddress", "")));

        // Worked values: battery 87.4 rounds to "87", psi 42.6 to "43", pm25 12.3 keeps two
        // decimals as "12.30", and latitude 25.033 keeps six as "25.033000".
        JSONObject record = BeltariaService.toRecordJSON(new JSONObject().put("macAddress", "C0:01").put("battery", 87.4)
                .put("psi", 42.6).put("pm25", 12.3).put("meatureDatetime", 1500000000L));
        assertEquals("C0:01", record.getString("MAC"));
        assertEquals("87", record.getString("BatteryLevel"));
        assertEquals("43", record.getString("PSI"));
        assertEquals("12.30", record.getString("PM25"));
        assertEquals("2017-07-14T02:40:00Z", record.getString("PublishTime"));

        JSONObject event = BeltariaService.toUserEventJSON(new JSONObject().put("macAddress", "C0:01").put("_id", 7).put("psi", 42.6));
        assertEquals(7, event.getLong("id"));
        assertEquals("43", event.getString("psi"));
        assertEquals("25.033000", BeltariaService.toConnectStatusJSON(new JSONObject().put("macAddress", "C0:01").put("latitude", 25.033)).getString("latitude"));

        Locale phone = Locale.getDefault();
        // Under a German default locale, a locale-dependent format would write "12,30". The
        // asserts require a decimal point regardless of the default, and finally restores the
        // previous locale for later tests.
        Locale.setDefault(Locale.GERMANY); // decimal comma
        try {
            assertEquals("12.30", BeltariaService.toRecordJSON(new JSONObject().put("macAddress", "C0:01").put("pm25", 12.3)).getString("PM25"));
            assertEquals("25.033000", BeltariaService.toConnectStatusJSON(new JSONObject().put("macAddress", "C0:01").put("latitude", 25.033)).getString("latitude"));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void deviceTokenWithoutAccessTokenIsUnauthorized() throws Exception {
        Reply reply = new Reply();
        BeltariaService.getDeviceToken(app, "A0:00:00:00:00:05", reply);
        // done is checked without waiting, so the 401 RET_UNAUTH reply must arrive before
        // getDeviceToken returns. The zero request count shows nothing reached the server.
        assertTrue(reply.done);
        assertEquals(401, reply.code);
        assertEquals("RET_UNAUTH", new JSONObject(reply.body).getString("ret"));
        assertEquals(0, server.count("/device/getDeviceToken.php"));
    }

    @Test
    public void syncSettingsClearsTheFlagOnlyOnRetOk() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        String token = PushService.issueToken(app);
        defaults.edit().putBoolean("SyncPushNotification", true).commit();

        // signed out: clear the token; the server does not know it
        BeltariaService.syncSettings(app);
        // Waits for the log line of the first sync's success path. The flag still being true
        // afterwards shows that this reply did not clear it.
        Waits.until(() -> ShadowLog.getLogsForTag("BeltariaService").stream().anyMatch(l -> l.msg.startsWith("syncSettings -- onSuccess")));
        assertTrue(defaults.getBoolean("SyncPushNotification", false));
        synchronized (server) {
            user.notificationToken = token;
        }
        // Once the server knows the token, this sync is answered RET_OK: the flag is cleared and
        // the server drops the user's notification token.
        BeltariaService.syncSettings(app);
        Waits.until(() -> !defaults.getBoolean("SyncPushNotification", true));
        assertNull(user.notificationToken);
    }
}
