/*
 * Sends the app's device, history, settings and knowledge-center requests to one backend as HTTP
 * POSTs, and reshapes local JSON records into the field names and text formats the server expects.
 * Each request method gets the single lazily built AsyncHttpClient from getServer and appends a
 * relative endpoint to BASE_URL. The device, command, history and token methods report through
 * ServiceCallback with a status code plus the UTF-8 body, or null on failure. The knowledge-center
 * and notification sync methods keep their progress in SharedPreferences so a later call can skip
 * or narrow the request, and they report results by broadcasting intents. The three to*JSON
 * converters make no network calls.
 */
package com.beltaria.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.airmonitor2.R;
import com.beltaria.data.KnowledgeCategory;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers use the class directly and all requests share the one client
 * held in mAsyncHttpClient.
 */
public class BeltariaService {
    private static final String TAG = "BeltariaService";
    /**
     * Most methods write each message twice, once to Android's Log under TAG and once to this
     * SLF4J logger; logHelper bundles that pairing by priority.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BeltariaService.class);

    // server URL
    public static final String BASE_URL = "https://api.monitor-service.example/";

    /**
     * Only the knowledge-center response is decoded with this constant; the other handlers decode
     * by the charset name "UTF-8", which yields the same text.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Endpoint paths are relative and are joined to BASE_URL by plain string concatenation, so
     * they start without a slash because BASE_URL already ends in one.
     */
    public static final String END_POINT_CLEAR_NOTIFICATION_TOKEN = "pushNotification/clearToken.php";
    public static final String END_POINT_SET_NOTIFICATION_TOKEN = "pushNotification/setToken.php";

    public static final String END_POINT_SAVE_DEVICE = "beltaria/device.php";
    public static final String END_POINT_QUERY_DEVICE = "beltaria/query.php";
    public static final String END_POINT_QUERY_DEVICE_HISTORY = "beltaria/history.php";
    public static final String END_POINT_GET_DEVICE_TOKEN = "device/getDeviceToken.php";

    public static final String END_POINT_PING_LINK = "services/tick.php";
    public static final String END_POINT_GET_MESSAGES = "services/queryMessages.php";

    public static final String END_POINT_GET_KNOWLEDGE_CENTER = "knowledgeCenter/queryKnowledgeCenter.php";

    public static final String END_POINT_FIRMWARE_VERSION = "firmware/version.php";
    /**
     * Unlike its neighbours, this value is an absolute URL with its own query string, so it is
     * meant to be used as is rather than appended to BASE_URL.
     */
    public static final String END_POINT_WIFI_FIRMWARE_PATH = "https://updates.monitor-service.example/cloud/v1/softwareUpdateMetadata?appId=YOUR_APP_ID";
    public static final String END_POINT_GET_WIFI_OTA = "device/getWifiOTA.php";
    public static final String END_POINT_REQUEST_WIFI_OTA = "device/requestWifiOTA.php";

    /**
     * Values of the "ret" field in the server's JSON replies; the knowledge-center handler
     * compares against OK ignoring case, and syncSettings compares against the same text written
     * as a literal.
     */
    public static class ServerRet {
        public static String OK = "RET_OK";
        public static String INTERNAL_ERROR = "RET_INTERNAL_ERROR";
        public static  String INVALID_PARAM = "RET_INVALID_PARAM";
    }

    /**
     * Created once by getServer and reused by every request. Headers added to it, such as
     * Accept-Encoding in syncKnowledgeCenterFromServer, stay on it for all later requests, not
     * just the one being sent.
     */
    private static AsyncHttpClient mAsyncHttpClient = null;

    /**
     * Builds the client on the first call and returns that same instance afterwards, so only the
     * first caller's context is used for the cookie store and the version lookup. The result is
     * never null, because the only creating path assigns a new object before returning.
     */
    public static AsyncHttpClient getServer(Context context) {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient();

            // This store keeps cookies, including any session cookie the server sets, in the app's
            // SharedPreferences, so they survive restarts and go out with every later request.
            PersistentCookieStore cookieStore = new PersistentCookieStore(context);
            mAsyncHttpClient.setCookieStore(cookieStore);
            mAsyncHttpClient.setUserAgent("AirPlan android APP");
            mAsyncHttpClient.addHeader("mobile_agent", "R2 android APP");
            // The timeout is given in milliseconds: 60 * 1000 = 60000, one minute.
            mAsyncHttpClient.setTimeout(60*1000);

            try
            {
                // Adds the installed versionName as a header; if the package lookup fails, the
                // header is simply left off and the client is still returned.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                mAsyncHttpClient.addHeader("mobile_agent_version", pInfo.versionName);
            }
            catch(PackageManager.NameNotFoundException e)
            {
                LOG.error("Cannot retrvie app version." + e.toString());
            }
        }

        return mAsyncHttpClient;
    }

    /**
     * Returns null when macAddress is missing or empty, or when any present field has the wrong
     * type. Coordinates are sent as text with six decimals, e.g. 25.033 becomes "25.033000".
     * Numbers are formatted with Locale.US, so the decimal mark is always a point.
     */
    public static JSONObject toConnectStatusJSON(JSONObject connectStatus) {
        // Only fields present in the input appear in the output; absent ones are omitted rather
        // than sent empty.
        JSONObject recObj = new JSONObject();
        try {
            // validate record
            if (!connectStatus.has("macAddress") || connectStatus.getString("macAddress").length() == 0)
                return null;

            // mac
            recObj.put("MAC", connectStatus.getString("macAddress"));

            // latitude
            if (connectStatus.has("latitude"))
                recObj.put("latitude", String.format(Locale.US, "%.6f", connectStatus.getDouble("latitude")));

            // longitude
            if (connectStatus.has("longitude"))
                recObj.put("longitude", String.format(Locale.US, "%.6f", connectStatus.getDouble("longitude")));

            // connectStatus
            if (connectStatus.has("connectStatus"))
                recObj.put("connectStatus", connectStatus.getString("connectStatus"));

            // createDatetime holds seconds since the epoch. Multiplying by 1000 gives the
            // milliseconds Date expects, so 1500 becomes 1500000, before the value is formatted
            // with Utils.ISO8601Format. A value that cannot be read as a long throws, and the
            // whole result becomes null.
            if (connectStatus.has("createDatetime")) {
                Date d = new Date();
                d.setTime(connectStatus.getLong("createDatetime") * 1000);
                recObj.put("createDatetime", Utils.ISO8601Format.format(d));
            }
        } catch (JSONException e) {
            // Any read failure discards the partly built object, so the caller sees the same null
            // as for a missing MAC and never a half-filled record.
            LOG.error("toObject:ConnectStatusJSON -- error:" + e.toString());
            recObj = null;
        }

        return recObj;
    }

    /**
     * Builds the upload form of a user event. It needs a non-empty macAddress and a numeric _id,
     * and it keeps the input's lowercase key names. A missing or non-numeric _id throws inside the
     * try, so the method returns null. The type is read as a long and written with %d, so 3.7
     * becomes "3". psi is rounded half-up to a whole number, so 12.5 becomes "13".
     */
    public static JSONObject toUserEventJSON(JSONObject record) {
        JSONObject recObj = new JSONObject();
        try {
            // validate record
            if (!record.has("macAddress") || record.getString("macAddress").length() == 0)
                return null;

            // device id
            recObj.put("id", record.getLong("_id"));

            // mac
            recObj.put("MAC", record.getString("macAddress"));

            // user event type
            if (record.has("type"))
                recObj.put("type", String.format(Locale.US, "%d", record.getLong("type")));

            // Same seconds-to-milliseconds conversion as createDatetime: 1500 seconds becomes a
            // Date at 1500000 ms.
            if (record.has("issueDatetime")) {
                Date d = new Date();
                d.setTime(record.getLong("issueDatetime") * 1000);
                recObj.put("issueDatetime", Utils.ISO8601Format.format(d));
            }

            // Copied unchanged as text; getString turns a non-string value into its string form
            // rather than failing.
            if (record.has("description")) {
                recObj.put("description", record.getString("description"));
            }

            // user & raw data
            if (record.has("psi"))
                recObj.put("psi", String.format(Locale.US, "%.0f", record.getDouble("psi")));

            // Each measurement is copied only when present, as text with two decimals using
            // Locale.US, so 21.456 becomes "21.46"; absent keys are left out of the result instead
            // of being sent empty.
            if (record.has("so2"))
                recObj.put("so2", String.format(Locale.US, "%.2f", record.getDouble("so2")));

            if (record.has("co"))
                recObj.put("co", String.format(Locale.US, "%.2f", record.getDouble("co")));

            if (record.has("o3"))
                recObj.put("o3", String.format(Locale.US, "%.2f", record.getDouble("o3")));

            if (record.has("pm100"))
                recObj.put("pm100",String.format(Locale.US, "%.2f", record.getDouble("pm100")));

            if (record.has("pm25"))
                recObj.put("pm25", String.format(Locale.US, "%.2f", record.getDouble("pm25")));

            if (record.has("no2"))
                recObj.put("no2", String.format(Locale.US, "%.2f", record.getDouble("no2")));

            if (record.has("co2"))
                recObj.put("co2", String.format(Locale.US, "%.2f", record.getDouble("co2")));

            if (record.has("voc"))
                recObj.put("voc", String.format(Locale.US, "%.2f", record.getDouble("voc")));

            if (record.has("temperature"))
                recObj.put("temperature", String.format(Locale.US, "%.2f", record.getDouble("temperature")));

            if (record.has("humidity"))
                recObj.put("humidity", String.format(Locale.US, "%.2f", record.getDouble("humidity")));

            // aqi data
            if (record.has("psi_n"))
                recObj.put("psi_n", String.format(Locale.US, "%.0f", record.getDouble("psi_n")));

            // The _n values use exactly the same formats as their raw counterparts above: psi_n as
            // a whole number, and every other one with two decimals.
            if (record.has("so2_n"))
                recObj.put("so2_n", String.format(Locale.US, "%.2f", record.getDouble("so2_n")));

            if (record.has("co_n"))
                recObj.put("co_n", String.format(Locale.US, "%.2f", record.getDouble("co_n")));

            if (record.has("o3_n"))
                recObj.put("o3_n", String.format(Locale.US, "%.2f", record.getDouble("o3_n")));

            if (record.has("pm100_n"))
                recObj.put("pm100_n",String.format(Locale.US, "%.2f", record.getDouble("pm100_n")));

            if (record.has("pm25_n"))
                recObj.put("pm25_n", String.format(Locale.US, "%.2f", record.getDouble("pm25_n")));

            if (record.has("no2_n"))
                recObj.put("no2_n", String.format(Locale.US, "%.2f", record.getDouble("no2_n")));

            if (record.has("co2_n"))
                recObj.put("co2_n", String.format(Locale.US, "%.2f", record.getDouble("co2_n")));

            if (record.has("voc_n"))
                recObj.put("voc_n", String.format(Locale.US, "%.2f", record.getDouble("voc_n")));

            if (record.has("temperature_n"))
                recObj.put("temperature_n", String.format(Locale.US, "%.2f", record.getDouble("temperature_n")));

            if (record.has("humidity_n"))
                recObj.put("humidity_n", String.format(Locale.US, "%.2f", record.getDouble("humidity_n")));

            // updateDatetime uses the same seconds-to-milliseconds conversion before formatting.
            if (record.has("updateDatetime")) {
                Date d = new Date();
                d.setTime(record.getLong("updateDatetime") * 1000);
                recObj.put("updateDatetime", Utils.ISO8601Format.format(d));
            }
        } catch (JSONException e) {
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
            // As in the other converters, any exception turns the whole result into null.
            recObj = null;
        }

        return recObj;
    }
    /**
     * Builds the measurement upload form. Unlike toUserEventJSON it needs no _id, and it renames
     * keys to the server's capitalised names: psi to PSI, battery to BatteryLevel and the
     * measurement time to PublishTime. PSI and BatteryLevel are whole numbers (87.6 becomes "88"),
     * gas, dust and climate values keep two decimals, and coordinates keep six.
     */
    public static JSONObject toRecordJSON(JSONObject record) {
        JSONObject recObj = new JSONObject();
        try {
            // validate record
            if (!record.has("macAddress") || record.getString("macAddress").length() == 0)
                return null;

            // mac
            recObj.put("MAC", record.getString("macAddress"));

            // user & raw data
            if (record.has("psi"))
                recObj.put("PSI", String.format(Locale.US, "%.0f", record.getDouble("psi")));

            if (record.has("battery"))
                recObj.put("BatteryLevel", String.format(Locale.US, "%.0f", record.getDouble("battery")));

            if (record.has("so2"))
                recObj.put("SO2", String.format(Locale.US, "%.2f", record.getDouble("so2")));

            if (record.has("co"))
                recObj.put("CO", String.format(Locale.US, "%.2f", record.getDouble("co")));

            if (record.has("o3"))
                recObj.put("O3", String.format(Locale.US, "%.2f", record.getDouble("o3")));

            if (record.has("pm100"))
                recObj.put("PM100",String.format(Locale.US, "%.2f", record.getDouble("pm100")));

            if (record.has("pm25"))
                recObj.put("PM25", String.format(Locale.US, "%.2f", record.getDouble("pm25")));

            if (record.has("no2"))
                recObj.put("NO2", String.format(Locale.US, "%.2f", record.getDouble("no2")));

            if (record.has("co2"))
                recObj.put("CO2", String.format(Locale.US, "%.2f", record.getDouble("co2")));

            if (record.has("voc"))
                recObj.put("VOC", String.format(Locale.US, "%.2f", record.getDouble("voc")));

            if (record.has("temperature"))
                recObj.put("Temperature", String.format(Locale.US, "%.2f", record.getDouble("temperature")));

            if (record.has("humidity"))
                recObj.put("Humidity", String.format(Locale.US, "%.2f", record.getDouble("humidity")));

            // Coordinates keep six decimals, so 121.5 becomes "121.500000", matching
            // toConnectStatusJSON.
            if (record.has("latitude"))
                recObj.put("Latitude", String.format(Locale.US, "%.6f", record.getDouble("latitude")));

            if (record.has("longitude"))
                recObj.put("Longitude", String.format(Locale.US, "%.6f", record.getDouble("longitude")));

            // The input key is read with the spelling shown. Its value is in seconds and is
            // multiplied by 1000 before formatting, and it is written under the output key
            // PublishTime.
            if (record.has("meatureDatetime")) {
                Date d = new Date();
                d.setTime(record.getLong("meatureDatetime") * 1000);
                recObj.put("PublishTime", Utils.ISO8601Format.format(d));
            }

        } catch (JSONException e) {
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
            recObj = null;
        }

        return recObj;
    }

    /**
     * One shared generator serves every session id; SecureRandom seeds itself, so no explicit
     * seeding is needed.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * Draws 130 random bits and prints them in base 32, where each digit carries 5 bits, giving at
     * most 130 / 5 = 26 digits; leading zero digits are not printed, so an id can be shorter.
     */
    public static String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Fetches knowledge-center categories for the current language and stores them through
     * KnowledgeCategory.persistance on a background task. It then records the server's timestamp
     * and broadcasts a sync intent. When the stored language matches and a timestamp is stored,
     * that timestamp is sent as updatedDatetime. Any failure to reach the server broadcasts a
     * network-unavailable intent instead.
     */
    public static void syncKnowledgeCenterFromServer(final Context context) {
        final AsyncHttpClient httpClient = getServer(context);
        if (httpClient == null)
            return;

        RequestParams params = new RequestParams();
        // The language comes from the language_code resource. When that is empty, it is derived
        // from the device locale, lower-cased with underscores turned into hyphens, so zh_TW
        // becomes zh-tw.
        String langCode = context.getResources().getString(R.string.language_code);
        if (langCode == null || langCode.length() == 0) {
            Locale current = context.getResources().getConfiguration().locale;
            langCode = current.toString().toLowerCase();
            langCode = langCode.replace("_", "-");
        }

        // Anonymous classes can capture only effectively final locals, and langCode is reassigned
        // above, so the handler later stores this copy.
        final String finalLangCode = langCode; // to use in anonymous handler...
        params.add("language_code", langCode);

        // The GLOBAL file holds the last successful knowledge timestamp and its language;
        // onPostExecute writes the same two keys.
        SharedPreferences globalShare = context.getSharedPreferences("GLOBAL", context.MODE_MULTI_PROCESS);
        String latestknowledgeCenter = globalShare.getString("knowledgeCenter", "");
        String knowledgeCenterLanguage = globalShare.getString("knowledgeCenterLanguage", "");
        // A stored timestamp is sent only for the same language, compared ignoring case. After a
        // language change, or when nothing has been stored yet, no updatedDatetime goes out.
        if (knowledgeCenterLanguage.equalsIgnoreCase(langCode) && !latestknowledgeCenter.isEmpty()) {
            params.add("updatedDatetime", latestknowledgeCenter);
        }

        // This header is added to the shared client, so it also goes out with every later request
        // made through getServer.
        httpClient.addHeader("Accept-Encoding", "gzip,deflate");
        httpClient.post(BASE_URL + END_POINT_GET_KNOWLEDGE_CENTER, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The body is decoded as UTF-8 and parsed. A ret other than RET_OK leaves
                    // everything unchanged and sends no broadcast, and a malformed body or missing
                    // field falls into the catch below with the same outcome.
                    JSONObject jsonRet = new JSONObject(new String(response, BeltariaService.UTF8_CHARSET));
                    if (jsonRet.getString("ret").equalsIgnoreCase(ServerRet.OK)) {


                        // Both data and datetime are read before the task starts, so a reply
                        // missing either throws here and nothing is persisted.
                        final JSONObject jsonData = jsonRet.getJSONObject("data");
                        final String datetime = jsonRet.getString("datetime");
                        // Persisting runs in doInBackground, off the main thread. onPostExecute
                        // then runs on the main thread, so the timestamp is saved only after
                        // categories were stored, and a run that stores nothing does not advance
                        // it.
                        AsyncTask tsk = new AsyncTask<Object, Void, Boolean>() {
                            // With no stored category, nothing is saved or broadcast. With data
                            // but an empty datetime, the broadcast still goes out while the stored
                            // timestamp stays as it was.
                            protected void onPostExecute(Boolean hasData) {
                                if (hasData) {
                                    if (!datetime.isEmpty()) {
                                        SharedPreferences globalShare = context.getSharedPreferences("GLOBAL", context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor editor = globalShare.edit();
                                        editor.putString("knowledgeCenter", datetime);
                                        editor.putString("knowledgeCenterLanguage", finalLangCode);
                                        editor.apply();
                                    }

                                    // Receivers registered for this action learn that new
                                    // knowledge data has been stored.
                                    Intent intent = new Intent("com.beltaria.server.syncknowledge");
                                    context.sendBroadcast(intent);
                                }
                            }

                            @Override
                            protected Boolean doInBackground(Object... params) {
                                // The single execute call below passes one argument; the guard
                                // keeps a call with none from indexing an empty array.
                                if(params.length < 1)
                                    return false;

                                boolean hasData = false;
                                JSONObject jsonData = (JSONObject) params[0];
                                try {
                                    if(jsonData.has("id")) {
                                        int id = jsonData.getInt("id");
                                        if(id == -1) {
                                            if (jsonData.has("category")) {
                                                JSONArray array = jsonData.getJSONArray("category");
                                                int size = array.length();
                                                for (int i = 0; i < size; i++) {
                                                    KnowledgeCategory category = KnowledgeCategory.loadFromServer(array.getJSONObject(i));
                                                    category.persistance(context);
                                                    hasData = true;
                                                }
                                            }

                                        } else {
                                            KnowledgeCategory category = KnowledgeCategory.loadFromServer(jsonData);
                                            category.persistance(context);
                                            hasData = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return hasData;
                            }
                        };

                        // jsonData arrives in doInBackground as params[0].
                        tsk.execute(jsonData);
                    }
                } // JSON Exception ...
                catch (JSONException jsonEx) {

                }
            }

            // Reached both for connection errors and for error HTTP statuses; either way, only the
            // network-unavailable broadcast is sent and stored state is untouched.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Intent intent = new Intent("com.beltaria.server.networkunavailable");
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Receives the outcome of a request. On success it gets the HTTP status with the decoded body,
     * and on failure the status with a null body. It gets 500 with null when decoding the body
     * throws, and in getDeviceToken a locally made 401 when no access token is stored.
     */
    public interface ServiceCallback {
        void onCommandDone(int nStatusCode, String szRet);
    }

    /**
     * Posts user_id and mac, followed by every entry of mapParmas, to the device endpoint, the
     * same one saveDevice uses. Unlike saveDevice, this method reads the map without a null check,
     * so the map must not be null.
     */
    public static void saveDeviceParam(final Context context, final String user_id, final String mac, Map<String, String> mapParmas, final ServiceCallback callback) {
        Log.i(TAG,"saveDeviceParam -- " + user_id);
        final RequestParams params = new RequestParams();

        // String.valueOf on a null user_id yields the text "null", and that text is what would be
        // sent.
        params.add("user_id", String.valueOf(user_id));
        params.add("mac", mac);
        // Map entries are added after the fixed fields, in the map's iteration order.
        for (Map.Entry<String,String> entry: mapParmas.entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }

        LOG.info("saveDeviceParam -- " + params.toString());
        Log.i(TAG,"saveDeviceParam -- " + params.toString());

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + END_POINT_SAVE_DEVICE;
            LOG.info("saveDevice -- " + strURL);
            Log.i(TAG, "saveDevice -- " + strURL);

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info("saveDevice -- onSuccess");
                    Log.i(TAG, "saveDevice -- onSuccess");

                    // With no callback, the response is dropped after logging.
                    if (callback != null) {
                        try {
                            // Decoding sits in the try, so any failure, including a null body,
                            // reaches the callback as status 500 with a null result instead of
                            // escaping the handler.
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);

                        } catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error("saveDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG, "saveDevice -- onFailure" + String.valueOf(statusCode));

                    // Failures pass on the status the client reports, with a null result marking
                    // the failure path.
                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }

    /**
     * Posts a device record to the same endpoint as saveDeviceParam. name, bleMac, aopDeviceName
     * and status are sent only when non-null, with aopDeviceName under the key aopDeviceId, and a
     * null mapParmas is skipped. For example, with name "Lab" and every other optional value null,
     * the request carries just user_id, mac and name.
     */
    public static void saveDevice(final Context context, final String user_id, final String name, final String mac, String bleMac, String aopDeviceName, String status, Map<String, String> mapParmas, final ServiceCallback callback) {
        Log.i(TAG,"saveDevice -- " + user_id);


        final RequestParams params = new RequestParams();

        params.add("user_id", String.valueOf(user_id));
        params.add("mac", mac);
        if (name != null)
            params.add("name", name);

        if (bleMac != null)
            params.add("bleMac", bleMac);

        if (aopDeviceName != null)
            params.add("aopDeviceId", aopDeviceName);

        if (status != null)
            params.add("status", status);

        // The map may be null here; its entries follow the fixed fields.
        if (mapParmas != null) {
            for (Map.Entry<String, String> entry : mapParmas.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        }

        LOG.info("saveDevice -- " + params.toString());
        Log.i(TAG,"saveDevice -- " + params.toString());

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + END_POINT_SAVE_DEVICE;
            LOG.info("saveDevice -- " + strURL);
            Log.i(TAG,"saveDevice -- " + strURL);

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info("saveDevice -- onSuccess");
                    Log.i(TAG,"saveDevice -- onSuccess");

                    // Same handling as saveDeviceParam: decode errors become 500 with a null
                    // result.
                    if (callback != null) {
                        try {
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);
                        } catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error("saveDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG,"saveDevice -- onFailure" + String.valueOf(statusCode));

                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }


    /**
     * Generic POST to any endpoint relative to BASE_URL, such as END_POINT_PING_LINK; action only
     * labels the log lines. A null mapParmas gives a request with no parameters.
     */
    public static void execServerCommand(final Context context, final String endPoint, final String action, Map<String, String> mapParmas, final ServiceCallback callback) {
        Log.i(TAG,"execServerCommand:" + action);
        final RequestParams params = new RequestParams();

        if (mapParmas != null) {
            for (Map.Entry<String, String> entry : mapParmas.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        }

        LOG.info(action + " -- " + params.toString());
        Log.i(TAG,action + " -- "  + params.toString());

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + endPoint;
            LOG.info(action + " -- " + strURL);
            Log.i(TAG,action + " -- "  + strURL);

            // The start time lets the success log report elapsed milliseconds.
            final long start = System.currentTimeMillis(); // for measurement

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info(action + " -- onSuccess");
                    Log.i(TAG,action + " -- onSuccess." + String.valueOf(System.currentTimeMillis() - start));

                    if (callback != null) {
                        try {
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);
                        } catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error(action + " -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG,action + " -- onFailure" + String.valueOf(statusCode));

                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }


    /**
     * Asks for the user's devices. When mac is null or empty it is left out, and only user_id is
     * sent.
     */
    public static void queryDevice(final Context context, final String user_id, final String mac, final ServiceCallback callback) {
        Log.i(TAG,"queryDevice -- " + user_id);
        final RequestParams params = new RequestParams();

        params.add("user_id", String.valueOf(user_id));
        if (mac != null && mac.length() > 0)
            params.add("mac", mac);

        LOG.info("queryDevice -- " + params.toString());
        Log.i(TAG,"queryDevice -- "  + params.toString());

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + END_POINT_QUERY_DEVICE;
            LOG.info("queryDevice -- " + strURL);
            Log.i(TAG,"queryDevice -- "  + strURL);

            final long start = System.currentTimeMillis(); // for measurement

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info("queryDevice -- onSuccess");
                    Log.i(TAG,"queryDevice -- onSuccess." + String.valueOf(System.currentTimeMillis() - start));

                    // As in the other request methods, decoding errors become 500 with a null
                    // result.
                    if (callback != null) {
                        try {
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);
                        } catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error("queryDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG,"queryDevice -- onFailure" + String.valueOf(statusCode));

                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }


    /**
     * Requests history for a user, optionally limited to one mac. start and end are sent only when
     * positive, so 0 leaves that bound out: start 0 and end 5000 sends only end=5000.
     */
    public static void queryHistory(final Context context, final String user_id, final String mac, long start, long end, final ServiceCallback callback) {
        Log.i(TAG,"queryHistory -- " + user_id);
        final RequestParams params = new RequestParams();

        params.add("user_id", String.valueOf(user_id));
        if (mac != null && mac.length() > 0)
            params.add("mac", mac);

        if (start > 0)
            params.add("start", String.valueOf(start));

        if (end > 0)
            params.add("end", String.valueOf(end));

        LOG.info("queryHistory -- " + params.toString());
        Log.i(TAG,"queryHistory -- "  + params.toString());

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + END_POINT_QUERY_DEVICE_HISTORY;
            LOG.info("queryHistory -- " + strURL);
            Log.i(TAG,"queryHistory -- "  + strURL);

            // Named postStart because the parameter start already uses that name in this scope.
            final long postStart = System.currentTimeMillis();

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info("queryHistory -- onSuccess");
                    Log.i(TAG,"queryHistory -- onSuccess." + String.valueOf(System.currentTimeMillis() - postStart));

                    if (callback != null) {
                        try {
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);
                        } catch (Exception e) {
                            LOG.error("queryHistory Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error("queryHistory -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG,"queryHistory -- onFailure" + String.valueOf(statusCode));

                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }

    /**
     * Writes text both to Android's Log under TAG and to the SLF4J logger, mapping VERBOSE to
     * trace and the other four priorities by name. Any other priority, such as Log.ASSERT, matches
     * no case, and nothing is logged.
     */
    public static void logHelper(int priority, String text) {
        switch(priority) {
            case android.util.Log.VERBOSE: {
                Log.v(TAG, text);
                LOG.trace(text);
            }
            break;

            case android.util.Log.DEBUG: {
                Log.d(TAG, text);
                LOG.debug(text);
            }
            break;

            case android.util.Log.INFO: {
                Log.i(TAG, text);
                LOG.info(text);
            }
            break;

            case android.util.Log.WARN: {
                Log.w(TAG, text);
                LOG.warn(text);
            }
            break;

            case android.util.Log.ERROR: {
                Log.e(TAG, text);
                LOG.error(text);
            }
            break;
        }
    }


    /**
     * Keeps the server's push-notification settings in line with local preferences. With no stored
     * userId, it asks the server to clear the Firebase token when the SyncPushNotification flag is
     * set. With a userId, it sends the token, alert criteria and language whenever the flag is set
     * or the language changed. Only a RET_OK reply clears the flag, so a failed call leaves it set
     * for the next call to retry.
     */
    public static void syncSettings(final Context context) {
        logHelper(android.util.Log.INFO, "syncSettings -- ");
        // AOP_ACCOUNT holds the signed-in user's data; getDeviceToken reads its accessToken from
        // the same file.
        SharedPreferences sharedPrefs = context.getSharedPreferences("AOP_ACCOUNT", context.MODE_MULTI_PROCESS);
        final String userId = sharedPrefs.getString("userId", null);
        if (userId == null) {
            logHelper(android.util.Log.ERROR, "syncSettings -- no userId");

            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag defaults to false, so with no stored value nothing is sent while signed
            // out.
            boolean mustSync = defaultPrefs.getBoolean("SyncPushNotification", false);

            if (mustSync) {
                // Without a stored token there is nothing to clear, so no request is made and the
                // flag stays set.
                String firebaseToken = defaultPrefs.getString("FirebaseToken", null);
                if (firebaseToken != null) {
                    RequestParams params = new RequestParams();
                    params.add("notification_token", firebaseToken);
                    logHelper(android.util.Log.INFO, "syncSettings -- " + params.toString());

                    AsyncHttpClient httpClient = getServer(context);
                    if (httpClient != null) {
                        String strURL = BASE_URL + END_POINT_CLEAR_NOTIFICATION_TOKEN;
                        logHelper(android.util.Log.INFO, "syncSettings -- " + strURL);
                        final long postStart = System.currentTimeMillis();

                        httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                long duration = System.currentTimeMillis() - postStart;
                                logHelper(android.util.Log.INFO, "syncSettings -- onSuccess" + String.valueOf(duration));

                                try {
                                    String szRet = new String(response, "UTF-8");

                                    JSONObject jsonRet = new JSONObject(szRet);

                                    String retValue = jsonRet.getString("ret");
                                    // RET_OK is the same text as ServerRet.OK. Any other ret, or a
                                    // body that fails to parse, leaves the flag set.
                                    if (retValue.equalsIgnoreCase("RET_OK")) {
                                        // Only the flag is cleared on this signed-out path; no
                                        // language is stored.
                                        SharedPreferences.Editor editor = defaultPrefs.edit();
                                        editor.putBoolean("SyncPushNotification", false);
                                        editor.apply();
                                        logHelper(android.util.Log.INFO, "syncSettings -- SyncPushNotification -> false");
                                    }
                                } catch (Exception ex) {
                                    logHelper(android.util.Log.INFO, "syncSettings -- response error." + ex.toString());
                                }
                            }

                            // A failed request only logs, and the flag stays set.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                logHelper(android.util.Log.ERROR, "syncSettings -- onFailure" + String.valueOf(statusCode));
                            }
                        });
                    }
                }
            }
        } else {
            // Same language derivation as syncKnowledgeCenterFromServer: the resource value, or
            // else the locale lower-cased with hyphens.
            String langCode = context.getResources().getString(R.string.language_code);
            if (langCode == null || langCode.length() == 0) {
                Locale current = context.getResources().getConfiguration().locale;
                langCode = current.toString().toLowerCase();
                langCode = langCode.replace("_", "-");
            }
            Log.d(TAG, "langCode:" + langCode);

            final String currentLangCode = langCode;
            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // mustSync also becomes true when the stored language differs from the current one,
            // compared ignoring case. For example, stored "en" and current "de" forces a sync even
            // when the flag is false.
            boolean mustSync = defaultPrefs.getBoolean("SyncPushNotification", false);
            String pushNotifyLang = defaultPrefs.getString("PushNotificationLang", "");
            if (pushNotifyLang.equalsIgnoreCase(currentLangCode) == false)
                mustSync = true;

            if (!mustSync) {
                logHelper(android.util.Log.INFO, "syncSettings -- already sync");
            } else {
                String firebaseToken = defaultPrefs.getString("FirebaseToken", null);
                // A missing token only logs an error. The flag is left as it was, so a later call
                // tries again once a token is stored.
                if (firebaseToken == null)
                    logHelper(android.util.Log.ERROR, "syncSettings -- firebaseToken null");
                else {
                    // Both criteria are kept as strings in preferences, with defaults "0" and "1"
                    // when unset, and are sent as stored.
                    String pushNotification = defaultPrefs.getString("PushNotification", "0");
                    String batteryPushNotification = defaultPrefs.getString("BatteryPushNotification", "1");
                    RequestParams params = new RequestParams();
                    params.add("user_id", String.valueOf(userId));
                    params.add("notification_token", firebaseToken);
                    params.add("criteria", pushNotification);
                    params.add("batteryCriteria", batteryPushNotification);
                    params.add("language_code", langCode);


                    logHelper(android.util.Log.INFO, "syncSettings -- " + params.toString());

                    AsyncHttpClient httpClient = getServer(context);
                    if (httpClient != null) {
                        String strURL = BASE_URL + END_POINT_SET_NOTIFICATION_TOKEN;
                        logHelper(android.util.Log.INFO, "syncSettings -- " + strURL);
                        final long postStart = System.currentTimeMillis();

                        httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                long duration = System.currentTimeMillis() - postStart;
                                logHelper(android.util.Log.INFO, "syncSettings -- onSuccess" + String.valueOf(duration));

                                try {
                                    String szRet = new String(response, "UTF-8");

                                    JSONObject jsonRet = new JSONObject(szRet);

                                    String retValue = jsonRet.getString("ret");
                                    // On success the language is stored along with the cleared
                                    // flag, so a later call with the same language and no new flag
                                    // stops at the already-sync branch.
                                    if (retValue.equalsIgnoreCase("RET_OK")) {
                                        SharedPreferences.Editor editor = defaultPrefs.edit();
                                        editor.putBoolean("SyncPushNotification", false);
                                        editor.putString("PushNotificationLang", currentLangCode);
                                        editor.apply();
                                        logHelper(android.util.Log.INFO, "syncSettings -- SyncPushNotification -> false");
                                    }
                                } catch (Exception ex) {
                                    logHelper(android.util.Log.INFO, "syncSettings -- response error." + ex.toString());
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                logHelper(android.util.Log.ERROR, "syncSettings -- onFailure" + String.valueOf(statusCode));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Posts the stored access token and a mac to fetch a device token. With no accessToken in
     * AOP_ACCOUNT, no request is made, and the callback, if any, is called at once on the caller's
     * thread with 401 and {"ret":"RET_UNAUTH"}.
     */
    public static void getDeviceToken(final Context context, final String mac, final ServiceCallback callback) {
        SharedPreferences aopPrefs = context.getSharedPreferences("AOP_ACCOUNT", context.MODE_MULTI_PROCESS);
        final String userToken = aopPrefs.getString("accessToken", null);

        if (userToken == null) {
            BeltariaService.logHelper(android.util.Log.ERROR, "No user token");
            if (callback != null) {
                JSONObject retObj = new JSONObject();
                // JSONObject.put declares a checked JSONException, so the catch is needed to
                // compile even though a plain string value with a non-null key is accepted.
                try {
                    retObj.put("ret", "RET_UNAUTH");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onCommandDone(401, retObj.toString());
            }

            // Returning here keeps the unauthenticated case from posting a request.
            return;
        }

        Log.i(TAG,"getDeviceToken -- ");

        final RequestParams params = new RequestParams();
        params.add("token", userToken);
        params.add("mac", mac);

        // the access token is kept out of the logs
        LOG.info("getDeviceToken -- mac=" + mac);
        Log.i(TAG,"getDeviceToken -- mac="  + mac);

        AsyncHttpClient httpClient = getServer(context);
        if (httpClient != null) {
            String strURL = BASE_URL + BeltariaService.END_POINT_GET_DEVICE_TOKEN;
            LOG.info("getDeviceToken -- " + strURL);
            Log.i(TAG,"getDeviceToken -- "  + strURL);

            // Start time for the elapsed milliseconds written in the success log.
            final long start = System.currentTimeMillis(); // for measurement

            httpClient.post(strURL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    LOG.info("getDeviceToken -- onSuccess");
                    Log.i(TAG,"queryDevice -- onSuccess." + String.valueOf(System.currentTimeMillis() - start));

                    // Same result contract as the other requests: the decoded body on success, and
                    // 500 with null if decoding throws.
                    if (callback != null) {
                        try {
                            String szRet = new String(response, "UTF-8");
                            callback.onCommandDone(statusCode, szRet);
                        } catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    LOG.error("queryDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG,"queryDevice -- onFailure" + String.valueOf(statusCode));

                    // Failure hands the client's status to the callback with a null result.
                    if (callback != null)
                        callback.onCommandDone(statusCode, null);
                }
            });
        }
    }
}
