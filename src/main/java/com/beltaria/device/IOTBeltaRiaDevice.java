package com.beltaria.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galdador.airmonitor2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An AM100-class air-quality sensor: its readings (from Bluetooth LE advertisements or the monitor
 * server), its properties (also kept in the "DEVICE_&lt;MAC&gt;" preferences) and its settings.
 *
 * <p>Advertisement layout: the manufacturer-specific data of the sensor's advertisement, after
 * the company id, is 16 bytes; multi-byte values are little-endian:
 * <pre>
 *  0      status: high nibble device status (0x10 normal, others: held by another phone),
 *         bit 0 set while on external power
 *  1      battery level, percent
 *  2..3   IAQ index (unsigned)
 *  4..5   PM2.5, ug/m3 (unsigned)
 *  6..7   PM10, ug/m3 (unsigned)
 *  8..9   CO2, ppm (unsigned)
 *  10..11 VOC, ppb (unsigned)
 *  12..13 temperature, 1/100 degree Celsius (signed)
 *  14..15 humidity, 1/100 percent (unsigned)
 * </pre>
 * Data of any other length is not this layout and is refused.
 */
public class IOTBeltaRiaDevice extends IOTDevice {
    public static final int ADVERTISEMENT_LENGTH = 16;
    /** Advertisements older than this no longer count as a Bluetooth link. */
    public static final long BLE_TIMEOUT = 60 * 1000L;
    /** A server reading older than this no longer counts as an internet link (the device is offline). */
    public static final long REMOTE_TIMEOUT = 10 * 60 * 1000L;

    public interface WifiStatusCallback {
        void updated();
    }

    public interface SensorCalibrateCallback {
        void calibrateDone(String charactor, boolean result);
    }

    private Context mContext = null;
    private String mMac = null;
    private String mName = null;
    private String mWifiMac = null;
    private String mWifiVersion = null;
    private WifiStatusCallback mWifiStatusCallback = null;
    private final Map<String, String> mProperties = new HashMap<String, String>();

    /** Set once the firmware version was read from the device. */
    public boolean versionGet = false;

    private Date mDataDate = null;
    private long mBleTime = 0;
    /** Time (ms) of the latest reading the monitor server reported for the device. */
    private long mRemoteTime = 0;
    private int mStatus = 0x10;
    private boolean mPowerPlug = false;
    private int mBattery = -1;
    private double mIAQ, mPM25, mPM100, mCO2, mVOC, mTemperature, mHumidity;

    public void setContext(Context context) {
        mContext = context;
        loadModelName();
    }

    /** The stored "modelName" (DEVICE_&lt;MAC&gt;) becomes a property once context and MAC are known. */
    private void loadModelName() {
        if (mContext != null && mMac != null && !mProperties.containsKey("modelName")) {
            String modelName = getPreferences().getString("modelName", null);
            if (modelName != null) {
                mProperties.put("modelName", modelName);
            }
        }
    }

    public void setMac(String mac) {
        mMac = mac;
        loadModelName();
    }

    public String getMac() {
        return mMac;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setWifiMac(String wifiMac) {
        mWifiMac = wifiMac;
    }

    public String getWifiMac() {
        return mWifiMac;
    }

    public String getWifiVersion() {
        return mWifiVersion;
    }

    public void setWifiStatusCallback(WifiStatusCallback callback) {
        mWifiStatusCallback = callback;
    }

    /**
     * Takes one manufacturer-specific data entry of an advertisement (layout in the class comment).
     * Returns false, changing nothing, when the data is not that layout.
     */
    public boolean putBinary(Context context, byte[] data) {
        if (data == null || data.length != ADVERTISEMENT_LENGTH) {
            return false;
        }
        mStatus = data[0] & 0xF0;
        mPowerPlug = (data[0] & 0x01) != 0;
        mBattery = data[1] & 0xFF;
        mIAQ = unsigned(data, 2);
        mPM25 = unsigned(data, 4);
        mPM100 = unsigned(data, 6);
        mCO2 = unsigned(data, 8);
        mVOC = unsigned(data, 10);
        mTemperature = (short) unsigned(data, 12) / 100.0;
        mHumidity = unsigned(data, 14) / 100.0;
        mBleTime = System.currentTimeMillis();
        mDataDate = new Date(mBleTime);
        return true;
    }

    private static int unsigned(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public boolean isDataReady() {
        return mDataDate != null;
    }

    public Date getDataDate() {
        return mDataDate;
    }

    public boolean isBLEEnable() {
        return mBleTime > 0 && System.currentTimeMillis() - mBleTime < BLE_TIMEOUT;
    }

    /** The monitor server reported a reading within the last 10 minutes. */
    public boolean isInternetEnable() {
        return mRemoteTime > 0 && System.currentTimeMillis() - mRemoteTime <= REMOTE_TIMEOUT;
    }

    /** The device is set up on the cloud: a non-empty aopDeviceId in its DEVICE_&lt;MAC&gt; preferences. */
    public boolean isAOPSetting() {
        return mContext != null && mMac != null && getPreferences().getString("aopDeviceId", "").length() > 0;
    }

    public boolean isPowerPlug() {
        return mPowerPlug;
    }

    public double getIAQ() {
        return mIAQ;
    }

    /** 0 no data, 1 good (IAQ up to 50), 2 moderate (up to 100), 3 unhealthy (up to 200), 4 hazardous. */
    private int getIAQLevel() {
        if (!isDataReady()) {
            return 0;
        }
        if (mIAQ <= 50) {
            return 1;
        } else if (mIAQ <= 100) {
            return 2;
        } else if (mIAQ <= 200) {
            return 3;
        }
        return 4;
    }

    private static final int[] IAQ_TEXTS = {R.string.iaq_good, R.string.iaq_good, R.string.iaq_moderate, R.string.iaq_unhealthy, R.string.iaq_hazardous};
    private static final String[] IAQ_COLORS = {"#9E9E9E", "#4CAF50", "#F9A825", "#FF5722", "#9C27B0"};
    private static final int[] IAQ_DRAWABLES = {R.drawable.sensor_mokeup_level_0, R.drawable.sensor_mokeup_level_1,
            R.drawable.sensor_mokeup_level_2, R.drawable.sensor_mokeup_level_3, R.drawable.sensor_mokeup_level_4};

    /** The air-quality text, e.g. "Air quality: Good"; as HTML the level is coloured. */
    public String getIAQStatus(Context context, boolean html) {
        int level = getIAQLevel();
        String text = context.getString(IAQ_TEXTS[level]);
        if (html) {
            text = "<font color=\"" + IAQ_COLORS[level] + "\">" + text + "</font>";
        }
        return context.getString(R.string.home_list_air_quality_formatter, text);
    }

    public int getIAQDrawable(Context context) {
        return IAQ_DRAWABLES[getIAQLevel()];
    }

    public int getBatterDrawable(Context context) {
        if (mPowerPlug) {
            return R.drawable.battery_level_plug;
        } else if (mBattery > 60) {
            return R.drawable.battery_level_full;
        } else if (mBattery > 20) {
            return R.drawable.battery_level_half;
        }
        return R.drawable.battery_level_low;
    }

    /**
     * Takes the latest reading of a monitor server device record: its "sensors" object (IAQ,
     * PM25, PM100, CO2, VOC, Temperature, Humidity, tick in seconds) with the record's "battery"
     * {level, powerPlug} merged in. A reading without a tick, or older than the data held (e.g. a
     * live advertisement), leaves the values as they are.
     */
    public void parseRemoteData(JSONObject sensors) {
        long tick = sensors.optLong("tick", 0) * 1000L;
        if (tick <= 0) {
            return;
        }
        mRemoteTime = Math.max(mRemoteTime, tick);
        if (mDataDate != null && mDataDate.getTime() > tick) {
            return;
        }
        mIAQ = sensors.optDouble("IAQ", mIAQ);
        mPM25 = sensors.optDouble("PM25", mPM25);
        mPM100 = sensors.optDouble("PM100", mPM100);
        mCO2 = sensors.optDouble("CO2", mCO2);
        mVOC = sensors.optDouble("VOC", mVOC);
        mTemperature = sensors.optDouble("Temperature", mTemperature);
        mHumidity = sensors.optDouble("Humidity", mHumidity);
        JSONObject battery = sensors.optJSONObject("battery");
        if (battery != null) {
            mBattery = battery.optInt("level", mBattery);
            mPowerPlug = battery.optBoolean("powerPlug", mPowerPlug);
        }
        mDataDate = new Date(tick);
    }

    /** The current readings as JSON text (null without data), for fromValueJSON. */
    public String getValueJSON() {
        if (!isDataReady()) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("date", mDataDate.getTime());
            json.put("status", mStatus);
            json.put("powerPlug", mPowerPlug);
            json.put("battery", mBattery);
            json.put("iaq", mIAQ);
            json.put("pm25", mPM25);
            json.put("pm100", mPM100);
            json.put("co2", mCO2);
            json.put("voc", mVOC);
            json.put("temperature", mTemperature);
            json.put("humidity", mHumidity);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /** Restores readings saved by getValueJSON; throws on text that is not such JSON. */
    public void fromValueJSON(String value) throws JSONException {
        JSONObject json = new JSONObject(value);
        long date = json.getLong("date");
        mStatus = json.getInt("status");
        mPowerPlug = json.getBoolean("powerPlug");
        mBattery = json.getInt("battery");
        mIAQ = json.getDouble("iaq");
        mPM25 = json.getDouble("pm25");
        mPM100 = json.getDouble("pm100");
        mCO2 = json.getDouble("co2");
        mVOC = json.getDouble("voc");
        mTemperature = json.getDouble("temperature");
        mHumidity = json.getDouble("humidity");
        mDataDate = new Date(date);
    }

    /** The property, or "" when unknown. */
    public String getProperty(String key) {
        String value = mProperties.get(key);
        return value == null ? "" : value;
    }

    /** The property; with fromPreference set, one not held is read from the DEVICE_&lt;MAC&gt; preferences. */
    public String getProperty(String key, boolean fromPreference) {
        String value = mProperties.get(key);
        if (value == null && fromPreference && mContext != null && mMac != null) {
            value = getPreferences().getString(key, null);
        }
        return value == null ? "" : value;
    }

    public Map<String, String> getProperties() {
        return mProperties;
    }

    /** Sets the property and stores it in the DEVICE_&lt;MAC&gt; preferences. */
    public void saveProperties(String key, String value) {
        mProperties.put(key, value);
        if (mContext != null && mMac != null) {
            getPreferences().edit().putString(key, value).apply();
        }
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("DEVICE_" + mMac.toUpperCase(), Context.MODE_MULTI_PROCESS);
    }

    public String getModelName() {
        return getProperty("modelName", true);
    }

    @Override
    public String getFWVersion() {
        return null;
    }

    // ---- Bluetooth GATT side ----

    public void connect(Activity activity, IOTDeviceCallback callback) {
    }

    public void disconnect() {
    }

    public void setWifiData(String wifiMac) {
        mWifiMac = wifiMac;
    }

    public String getWifiSSIDFromMac() {
        return null;
    }

    public void setBeepMode(boolean beep) {
    }

    public boolean changeSleepMode(boolean sleepMode, boolean sleepAuto, int fromHour, int fromMinute, int finishHour, int finishMinute) {
        return false;
    }

    public boolean changeSleepModeWithClock(boolean sleepMode, boolean sleepAuto, int fromHour, int fromMinute, int finishHour, int finishMinute, int lux) {
        return false;
    }

    public void changeLightLevel(byte level) {
    }

    public void changeSoundNotificationAlert(byte alert) {
    }

    public void sensorCalibrate(String sensor, SensorCalibrateCallback callback) {
    }

    public void executeCommand() {
    }

    public void startUpgrade(File file) {
    }
}
