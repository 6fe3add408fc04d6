package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the monitor server (and the firmware / software-update hosts), which can't be had
 * here: an in-JVM HTTPS server on 127.0.0.1:443. The app reaches it under its own host names
 * through stubs/jvm-hosts and the trust store the build makes (see pom.xml). It keeps users,
 * their devices, the devices' readings, knowledge categories and firmware files in memory and
 * answers every endpoint the app calls from that state:
 * <ul>
 * <li>POST beltaria/query.php (user_id, mac?): the user's device records.</li>
 * <li>POST beltaria/device.php (user_id, mac, name, bleMac, aopDeviceId, status, other fields):
 * saves a device record; status "n" unlinks it. Replies with the record.</li>
 * <li>POST beltaria/history.php (user_id, mac = Wi-Fi or BLE MAC, start?, end? in seconds): the
 * device's readings in that range.</li>
 * <li>POST device/getDeviceToken.php (token = access token, mac = Wi-Fi module id): a pairing token;
 * 401 RET_UNAUTH for an unknown access token.</li>
 * <li>POST pushNotification/setToken.php, clearToken.php: the user's push token and criteria.</li>
 * <li>POST knowledgeCenter/queryKnowledgeCenter.php (language_code, updatedDatetime?): the
 * categories of that language updated after the time stamp.</li>
 * <li>POST device/requestWifiOTA.php, device/getWifiOTA.php: a Wi-Fi module upgrade, done after
 * {@link #wifiOtaPolls} polls.</li>
 * <li>GET firmware/version.php: firmware metadata per model (version, download path, CRC32 of the
 * file's bytes, Wi-Fi version); GET firmware/files/NAME: the file.</li>
 * <li>GET cloud/v1/softwareUpdateMetadata: the Wi-Fi module's latest version.</li>
 * </ul>
 * Device record: {mac (Wi-Fi MAC), bleMac, name, status "y"/"n", aopDeviceId, modelName, model,
 * position, eddystone {..}, wifiVersion, sensors {IAQ, PM25, PM100, CO2, VOC, Temperature,
 * Humidity, tick (seconds)} from the latest reading, battery {level, powerPlug}}. History and
 * readings use BeltariaService.toRecordJSON's keys (PublishTime in ISO 8601 UTC).
 */
public final class MonitorServer implements AutoCloseable {
    public static final String HOST_FIRMWARE = "https://updates.example/";

    /** One line per request: "METHOD host path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The form fields of each POST, in the order of {@link #requests} (GETs add an empty map). */
    public final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Keyed by upper-case Wi-Fi MAC. */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Category> categories = new ArrayList<>();
    /** Keyed by model name (e.g. "2353_R2"). */
    public final Map<String, Firmware> firmware = new LinkedHashMap<>();
    public String wifiLatestVersion = "1.01.3000.2000";
    /** How many getWifiOTA polls a requested Wi-Fi upgrade takes ("p" until then, then "d"). */
    public int wifiOtaPolls = 1;
    /** While false, knowledge-center replies leave out "datetime" (a server keeping no update times). */
    public volatile boolean knowledgeDatetime = true;
    /** While false, every request is answered with HTTP 503 (the server is down). */
    public volatile boolean online = true;

    private final Map<String, PairingToken> pairingTokens = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor;
    private int nextDeviceId = 1000;

    public static final class User {
        public String userId;
        public String email;
        public String accessToken;
        public String notificationToken;
        public String criteria;
        public String batteryCriteria;
        public String language;
    }

    public static final class Reading {
        public long time; // seconds
        public double iaq, pm25, pm100, co2, voc, temperature, humidity, battery;
        public boolean powerPlug;
    }

    public static final class Device {
        public String owner;
        public String mac;
        public String bleMac;
        public String name = "";
        public String status = "y";
        public String aopDeviceId = "";
        public String wifiVersion;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<Reading> readings = new ArrayList<>();
        int otaPollsLeft = -1;
    }

    public static final class Category {
        public int id;
        public String language;
        public String name;
        public long updated; // seconds
        public final List<String[]> items = new ArrayList<>(); // {title, content}
    }

    public static final class Firmware {
        public String version;
        public String fileName;
        public byte[] bytes;
        /** null: the CRC32 of the bytes. */
        public String crc32;
    }

    private static final class PairingToken {
        String userId;
        String moduleId;
    }

    private MonitorServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1:443 with the key store the build made (system properties set by Maven). */
    public static MonitorServer start() throws Exception {
        String ks = System.getProperty("replacement.server.keystore");
        String pass = System.getProperty("replacement.server.storepass");
        if (ks == null || pass == null) {
            throw new IllegalStateException("replacement.server.keystore/storepass not set (run through mvn)");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(ks))) {
            keyStore.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, pass.toCharArray());
        // Robolectric installs Conscrypt as provider #1, which breaks the JDK's own TLS engine:
        // the server's TLS runs on an explicit Conscrypt instance.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "monitor-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        MonitorServer ms = new MonitorServer(https, executor);
        https.createContext("/", ms::handle);
        https.start();
        return ms;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- state set up by tests and other stand-ins ----

    public synchronized User addUser(String email) {
        User user = new User();
        user.userId = String.valueOf(users.size() + 1);
        user.email = email;
        user.accessToken = token();
        users.put(user.userId, user);
        return user;
    }

    /** A device registered to the user on the cloud (Wi-Fi set up), optionally with its BLE MAC. */
    public synchronized Device addDevice(User owner, String wifiMac, String bleMac, String name) {
        Device device = new Device();
        device.owner = owner.userId;
        device.mac = wifiMac.toUpperCase(Locale.US);
        device.bleMac = bleMac == null ? null : bleMac.toUpperCase(Locale.US);
        device.name = name;
        device.aopDeviceId = "aop-" + (nextDeviceId++);
        devices.put(device.mac, device);
        return device;
    }

    public synchronized Reading addReading(Device device, long timeSeconds, double pm25, double iaq) {
        Reading r = new Reading();
        r.time = timeSeconds;
        r.pm25 = pm25;
        r.pm100 = pm25 * 1.5;
        r.iaq = iaq;
        r.co2 = 400 + iaq * 4;
        r.voc = iaq * 2;
        r.temperature = 24.5;
        r.humidity = 55;
        r.battery = 80;
        device.readings.add(r);
        device.readings.sort((a, b) -> Long.compare(a.time, b.time));
        return r;
    }

    public synchronized Category addCategory(int id, String language, String name, long updated, String... titleContent) {
        Category c = new Category();
        c.id = id;
        c.language = language;
        c.name = name;
        c.updated = updated;
        for (int i = 0; i + 1 < titleContent.length; i += 2) {
            c.items.add(new String[]{titleContent[i], titleContent[i + 1]});
        }
        categories.add(c);
        return c;
    }

    public synchronized Firmware putFirmware(String model, String version, byte[] bytes) {
        Firmware f = new Firmware();
        f.version = version;
        f.fileName = model + "_" + version + ".ota.bin";
        f.bytes = bytes;
        firmware.put(model, f);
        return f;
    }

    /**
     * What the Wi-Fi module does with the pairing token it was given: registers itself (its id is
     * its Wi-Fi MAC) for the token's user under the name. Returns the device's cloud id, or null
     * for an unknown token.
     */
    public synchronized String registerModule(String pairingToken, String name) {
        PairingToken pt = pairingTokens.remove(pairingToken);
        if (pt == null) {
            return null;
        }
        Device device = devices.get(pt.moduleId);
        if (device == null || !pt.userId.equals(device.owner)) {
            device = addDevice(users.get(pt.userId), pt.moduleId, null, name);
        }
        device.status = "y";
        device.name = name;
        if (device.aopDeviceId.isEmpty()) {
            device.aopDeviceId = "aop-" + (nextDeviceId++);
        }
        return device.aopDeviceId;
    }

    public synchronized User userByAccessToken(String accessToken) {
        for (User u : users.values()) {
            if (u.accessToken.equals(accessToken)) {
                return u;
            }
        }
        return null;
    }

    /** The number of requests so far to the path (e.g. "/beltaria/query.php"). */
    public int count(String path) {
        int n = 0;
        for (String r : requests) {
            if (r.endsWith(" " + path)) {
                n++;
            }
        }
        return n;
    }

    /** The form of the last POST to the path, or null. */
    public Map<String, String> lastForm(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).endsWith(" " + path)) {
                return forms.get(i);
            }
        }
        return null;
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        Map<String, String> form = "POST".equals(ex.getRequestMethod())
                ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        forms.add(form);
        requests.add(ex.getRequestMethod() + " " + host + " " + path);
        if (!online) {
            send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Object reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, form);
            }
            if (reply instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) reply);
            } else if (reply instanceof Unauthorized) {
                send(ex, 401, "application/json", ret("RET_UNAUTH").toString().getBytes(StandardCharsets.UTF_8));
            } else if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Unauthorized {
    }

    private Object route(String method, String path, Map<String, String> form) throws JSONException {
        if ("GET".equals(method)) {
            if (path.equals("/firmware/version.php")) {
                return firmwareVersion();
            } else if (path.startsWith("/firmware/files/")) {
                String name = path.substring("/firmware/files/".length());
                for (Firmware f : firmware.values()) {
                    if (f.fileName.equals(name)) {
                        return f.bytes;
                    }
                }
                return null;
            } else if (path.equals("/cloud/v1/softwareUpdateMetadata")) {
                return new JSONObject().put("appVersion", wifiLatestVersion);
            }
            return null;
        }
        switch (path) {
            case "/beltaria/query.php":
                return queryDevice(form);
            case "/beltaria/device.php":
                return saveDevice(form);
            case "/beltaria/history.php":
                return history(form);
            case "/device/getDeviceToken.php":
                return deviceToken(form);
            case "/pushNotification/setToken.php":
                return setToken(form);
            case "/pushNotification/clearToken.php":
                return clearToken(form);
            case "/knowledgeCenter/queryKnowledgeCenter.php":
                return knowledge(form);
            case "/device/requestWifiOTA.php":
                return requestWifiOta(form);
            case "/device/getWifiOTA.php":
                return getWifiOta(form);
            default:
                return null;
        }
    }

    private static JSONObject ret(String ret) throws JSONException {
        return new JSONObject().put("ret", ret);
    }

    private Device userDevice(Map<String, String> form) {
        String mac = form.getOrDefault("mac", "").toUpperCase(Locale.US);
        Device d = devices.get(mac);
        if (d == null) {
            for (Device other : devices.values()) {
                if (mac.equals(other.bleMac) && "y".equals(other.status)) {
                    d = other;
                }
            }
        }
        return d != null && d.owner.equals(form.get("user_id")) ? d : null;
    }

    private Object queryDevice(Map<String, String> form) throws JSONException {
        if (!users.containsKey(form.get("user_id"))) {
            return ret("RET_INVALID_PARAM");
        }
        String mac = form.get("mac");
        JSONArray data = new JSONArray();
        for (Device d : devices.values()) {
            if (d.owner.equals(form.get("user_id")) && (mac == null || d.mac.equalsIgnoreCase(mac))) {
                data.put(record(d));
            }
        }
        return ret("RET_OK").put("data", data);
    }

    private JSONObject record(Device d) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mac", d.mac);
        if (d.bleMac != null && !d.bleMac.isEmpty()) {
            json.put("bleMac", d.bleMac);
        }
        json.put("name", d.name);
        json.put("status", d.status);
        json.put("aopDeviceId", d.aopDeviceId);
        if (d.wifiVersion != null) {
            json.put("wifiVersion", d.wifiVersion);
        }
        for (Map.Entry<String, String> field : d.fields.entrySet()) {
            String value = field.getValue();
            json.put(field.getKey(), value.startsWith("{") ? new JSONObject(value) : value);
        }
        if (!d.readings.isEmpty()) {
            Reading r = d.readings.get(d.readings.size() - 1);
            JSONObject sensors = new JSONObject();
            sensors.put("IAQ", r.iaq);
            sensors.put("PM25", r.pm25);
            sensors.put("PM100", r.pm100);
            sensors.put("CO2", r.co2);
            sensors.put("VOC", r.voc);
            sensors.put("Temperature", r.temperature);
            sensors.put("Humidity", r.humidity);
            sensors.put("tick", r.time);
            json.put("sensors", sensors);
            json.put("battery", new JSONObject().put("level", r.battery).put("powerPlug", r.powerPlug));
        }
        return json;
    }

    private Object saveDevice(Map<String, String> form) throws JSONException {
        String userId = form.get("user_id");
        String mac = form.getOrDefault("mac", "").toUpperCase(Locale.US);
        if (!users.containsKey(userId) || mac.isEmpty()) {
            return ret("RET_INVALID_PARAM");
        }
        Device d = devices.get(mac);
        if (d != null && !d.owner.equals(userId)) {
            return ret("RET_INVALID_PARAM");
        }
        if (d == null) {
            d = addDevice(users.get(userId), mac, null, "");
        }
        for (Map.Entry<String, String> e : form.entrySet()) {
            String value = e.getValue();
            switch (e.getKey()) {
                case "user_id":
                case "mac":
                    break;
                case "name":
                    d.name = value;
                    break;
                case "bleMac":
                    d.bleMac = value.toUpperCase(Locale.US);
                    break;
                case "aopDeviceId":
                    d.aopDeviceId = value;
                    break;
                case "status":
                    d.status = value;
                    break;
                default:
                    d.fields.put(e.getKey(), value);
            }
        }
        JSONObject reply = record(d);
        reply.put("ret", "RET_OK");
        return reply;
    }

    private Object history(Map<String, String> form) throws JSONException {
        Device d = userDevice(form);
        if (d == null) {
            return ret("RET_INVALID_PARAM");
        }
        long start = Long.parseLong(form.getOrDefault("start", "0"));
        long end = Long.parseLong(form.getOrDefault("end", String.valueOf(Long.MAX_VALUE)));
        JSONArray data = new JSONArray();
        for (Reading r : d.readings) {
            if (r.time >= start && r.time <= end) {
                JSONObject row = new JSONObject();
                row.put("MAC", d.mac);
                row.put("PublishTime", iso(r.time));
                row.put("PM25", String.format(Locale.US, "%.2f", r.pm25));
                row.put("PM100", String.format(Locale.US, "%.2f", r.pm100));
                row.put("CO2", String.format(Locale.US, "%.2f", r.co2));
                row.put("VOC", String.format(Locale.US, "%.2f", r.voc));
                row.put("Temperature", String.format(Locale.US, "%.2f", r.temperature));
                row.put("Humidity", String.format(Locale.US, "%.2f", r.humidity));
                row.put("BatteryLevel", String.format(Locale.US, "%.0f", r.battery));
                data.put(row);
            }
        }
        return ret("RET_OK").put("data", data);
    }

    private Object deviceToken(Map<String, String> form) throws JSONException {
        User user = userByAccessToken(form.getOrDefault("token", ""));
        String moduleId = form.getOrDefault("mac", "").toUpperCase(Locale.US);
        if (user == null) {
            return new Unauthorized();
        }
        if (moduleId.isEmpty()) {
            return ret("RET_INVALID_PARAM");
        }
        PairingToken pt = new PairingToken();
        pt.userId = user.userId;
        pt.moduleId = moduleId;
        String token = token();
        pairingTokens.put(token, pt);
        return ret("RET_OK").put("data", token);
    }

    private Object setToken(Map<String, String> form) throws JSONException {
        User user = users.get(form.get("user_id"));
        String token = form.get("notification_token");
        if (user == null || token == null || token.isEmpty()) {
            return ret("RET_INVALID_PARAM");
        }
        user.notificationToken = token;
        user.criteria = form.get("criteria");
        user.batteryCriteria = form.get("batteryCriteria");
        user.language = form.get("language_code");
        return ret("RET_OK");
    }

    private Object clearToken(Map<String, String> form) throws JSONException {
        String token = form.getOrDefault("notification_token", "");
        boolean cleared = false;
        for (User u : users.values()) {
            if (token.equals(u.notificationToken)) {
                u.notificationToken = null;
                cleared = true;
            }
        }
        return ret(cleared ? "RET_OK" : "RET_INVALID_PARAM");
    }

    private Object knowledge(Map<String, String> form) throws JSONException {
        String language = form.getOrDefault("language_code", "");
        long since = form.containsKey("updatedDatetime") ? parseIso(form.get("updatedDatetime")) : -1;
        List<Category> found = new ArrayList<>();
        long latest = since;
        for (Category c : categories) {
            if (c.language.equalsIgnoreCase(language) && c.updated > since) {
                found.add(c);
                latest = Math.max(latest, c.updated);
            }
        }
        JSONObject data;
        if (found.size() == 1) {
            data = category(found.get(0));
        } else {
            JSONArray array = new JSONArray();
            for (Category c : found) {
                array.put(category(c));
            }
            data = new JSONObject().put("id", -1).put("category", array);
        }
        JSONObject reply = ret("RET_OK").put("data", data);
        return knowledgeDatetime ? reply.put("datetime", latest < 0 ? "" : iso(latest)) : reply;
    }

    private static JSONObject category(Category c) throws JSONException {
        JSONArray items = new JSONArray();
        for (String[] item : c.items) {
            items.put(new JSONObject().put("title", item[0]).put("content", item[1]));
        }
        return new JSONObject().put("id", c.id).put("name", c.name).put("items", items);
    }

    private Object requestWifiOta(Map<String, String> form) throws JSONException {
        Device d = userDevice(form);
        if (d == null) {
            return ret("RET_INVALID_PARAM");
        }
        d.otaPollsLeft = wifiOtaPolls;
        return ret("RET_OK");
    }

    private Object getWifiOta(Map<String, String> form) throws JSONException {
        Device d = userDevice(form);
        if (d == null) {
            return ret("RET_INVALID_PARAM");
        }
        if (d.otaPollsLeft < 0) {
            return ret("RET_OK").put("data", "n");
        }
        if (d.otaPollsLeft > 0) {
            d.otaPollsLeft--;
            return ret("RET_OK").put("data", "p");
        }
        d.wifiVersion = wifiLatestVersion;
        d.otaPollsLeft = -1;
        return ret("RET_OK").put("data", "d").put("wifiVersion", d.wifiVersion);
    }

    private JSONObject firmwareVersion() throws JSONException {
        JSONObject models = new JSONObject();
        for (Map.Entry<String, Firmware> e : firmware.entrySet()) {
            Firmware f = e.getValue();
            String crc = f.crc32;
            if (crc == null) {
                CRC32 crc32 = new CRC32();
                crc32.update(f.bytes);
                crc = String.format("0x%08x", crc32.getValue());
            }
            models.put(e.getKey(), new JSONObject()
                    .put("version", f.version)
                    .put("downloadPath", HOST_FIRMWARE + "firmware/files/" + f.fileName)
                    .put("crc32", crc)
                    .put("wifi", new JSONObject().put("version", wifiLatestVersion)));
        }
        return new JSONObject().put("firmware", models);
    }

    private static String iso(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(seconds * 1000);
    }

    private static long parseIso(String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(text).getTime() / 1000;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
