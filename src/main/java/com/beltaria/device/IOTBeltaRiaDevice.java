package com.beltaria.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.beltaria.util.Utils;
import com.galdador.airmonitor2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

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
 *
 * <p>GATT layout (connect: {@link #connect}): one service {@link #SERVICE_UUID} with
 * <pre>
 *  DEVICE_INFO  (read)   UTF-8 "firmware version\nmodel name", e.g. "AM100_V1.40\n2353_R2"
 *  WIFI_STATUS  (read)   UTF-8 "Wi-Fi MAC\nWi-Fi module version\nSSID of its setup network"
 *                        (a field the module does not know is empty)
 *  COMMAND      (write)  opcode, then its arguments (one byte each):
 *                        0x01 light level      level (0 off .. 10 brightest)
 *                        0x02 sound alert      0 off, 1 on
 *                        0x03 sleep mode       flags (bit 0 on, bit 1 automatic by light),
 *                                              from hour, from minute, finish hour, finish minute
 *                        0x04 sleep with clock as 0x03, then lux level (1..10) of the automatic
 *                                              mode, then the phone's hour, minute, second
 *                        0x05 beep             0 silent, 1 beeps on a setting change
 *                        0x06 calibrate        sensor (0x01 CO2); the result comes on RESULT
 *                        0x10 upgrade start    image length, then the image's CRC32 (4 bytes each,
 *                                              little-endian); the device drops any image it held
 *                        0x11 upgrade data     the next bytes of the image (up to {@link #OTA_CHUNK})
 *                        0x12 upgrade end      the device checks the image's length and CRC32; the
 *                                              result comes on RESULT
 *  RESULT       (notify, client configuration descriptor 0x2902)
 *                        opcode, sensor (0 for 0x12), 0 success / other failure (0x06, 0x12)
 * </pre>
 * After connecting the app turns on RESULT notifications, reads DEVICE_INFO then WIFI_STATUS and
 * only then reports the device connected. Commands are queued (only while connected) and written
 * by executeCommand one at a time: the next is written when the device acknowledged the last.
 *
 * <p>Firmware upgrade ({@link #startUpgrade}): a firmware image (".ota.bin") begins with its version
 * text (UTF-8) ended by a NUL byte. The app queues 0x10, the image in 0x11 chunks and 0x12; once the
 * device reports the image good it runs that version, and the app reads DEVICE_INFO again before
 * reporting DONE. Progress goes out as the broadcast {@link #ACTION_UPGRADE_PROGRESS} with extras
 * macAddress, UpgradeState and UpgradeProgress (0..100), and at DONE UpgradeResult
 * ({@link IOTDevice.FirmwareUpgradeState} / {@link IOTDevice.FirmwareUpgradeResult} values).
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

    /** PM2.5, ug/m3. */
    public double getPM25() {
        return mPM25;
    }

    /** PM10, ug/m3. */
    public double getPM100() {
        return mPM100;
    }

    /** CO2, ppm. */
    public double getCO2() {
        return mCO2;
    }

    /** VOC, ppb. */
    public double getVOC() {
        return mVOC;
    }

    /** Degrees Celsius. */
    public double getTemperature() {
        return mTemperature;
    }

    /** Relative humidity, percent. */
    public double getHumidity() {
        return mHumidity;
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

    /** The firmware version read from the device over GATT, or null before it was read. */
    @Override
    public String getFWVersion() {
        return mFWVersion;
    }

    // ---- Bluetooth GATT side (layout in the class comment) ----

    public static final UUID SERVICE_UUID = UUID.fromString("5a3e0001-7c1d-4b8e-9f2a-6d0c4e1b2a90");
    public static final UUID CHARACTERISTIC_DEVICE_INFO = UUID.fromString("5a3e0002-7c1d-4b8e-9f2a-6d0c4e1b2a90");
    public static final UUID CHARACTERISTIC_WIFI_STATUS = UUID.fromString("5a3e0003-7c1d-4b8e-9f2a-6d0c4e1b2a90");
    public static final UUID CHARACTERISTIC_COMMAND = UUID.fromString("5a3e0004-7c1d-4b8e-9f2a-6d0c4e1b2a90");
    public static final UUID CHARACTERISTIC_RESULT = UUID.fromString("5a3e0005-7c1d-4b8e-9f2a-6d0c4e1b2a90");
    /** The standard client characteristic configuration descriptor (turns notifications on). */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte CMD_LIGHT_LEVEL = 0x01;
    public static final byte CMD_SOUND_ALERT = 0x02;
    public static final byte CMD_SLEEP_MODE = 0x03;
    public static final byte CMD_SLEEP_MODE_CLOCK = 0x04;
    public static final byte CMD_BEEP = 0x05;
    public static final byte CMD_CALIBRATE = 0x06;
    public static final byte SENSOR_CO2 = 0x01;
    public static final byte CMD_OTA_START = 0x10;
    public static final byte CMD_OTA_DATA = 0x11;
    public static final byte CMD_OTA_END = 0x12;
    /** Image bytes per 0x11 write: 20-byte writes fit the default ATT MTU. */
    public static final int OTA_CHUNK = 19;
    public static final String ACTION_UPGRADE_PROGRESS = "com.beltaria.device.progressfirewareupgrade";

    private IOTDeviceCallback mCallback = null;
    private BluetoothGatt mGatt = null;
    private Handler mHandler = null;
    private String mFWVersion = null;
    private String mWifiSSID = null;
    private final LinkedList<byte[]> mCommands = new LinkedList<byte[]>();
    private boolean mCommandPending = false;
    private SensorCalibrateCallback mCalibrateCallback = null;
    /** The command being written, until the device acknowledges it. */
    private byte[] mWriting = null;
    /** Length of the image being sent; -1 while no upgrade runs. */
    private int mUpgradeLength = -1;
    private int mUpgradeSent = 0;
    private int mUpgradeProgress = 0;

    /**
     * Connects over GATT (the device's MAC as BluetoothAdapter.getRemoteDevice wants it). The state
     * goes CONNECTING at once and CONNECTED once the device info and Wi-Fi status were read; each
     * change is reported to the callback on the main thread.
     */
    public void connect(Activity activity, IOTDeviceCallback callback) {
        mCallback = callback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED || adapter == null || mMac == null) {
            return;
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        mGatt = adapter.getRemoteDevice(mMac.toUpperCase()).connectGatt(activity, false, mGattCallback);
        if (mGatt == null) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Drops the link and the queued commands; the caller knows, so no callback. */
    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mCommands.clear();
        mCommandPending = false;
        mUpgradeLength = -1;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        if (mCallback != null) {
            mCallback.onConnectStateChanged(this);
        }
    }

    /** Takes the Wi-Fi status text "MAC[\nversion[\nSSID]]"; an empty field leaves what was known. */
    public void setWifiData(String wifiData) {
        String[] fields = wifiData.split("\n", -1);
        if (fields[0].length() > 0) {
            mWifiMac = fields[0];
        }
        if (fields.length > 1 && fields[1].length() > 0) {
            mWifiVersion = fields[1];
        }
        if (fields.length > 2 && fields[2].length() > 0) {
            mWifiSSID = fields[2];
        }
    }

    /** The SSID the Wi-Fi module reported with its MAC (its setup network), or null. */
    public String getWifiSSIDFromMac() {
        return mWifiSSID;
    }

    /** Queues a command (opcode and arguments) while connected; false otherwise. executeCommand sends it. */
    private boolean queueCommand(byte... command) {
        if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        mCommands.add(command);
        return true;
    }

    public void setBeepMode(boolean beep) {
        queueCommand(CMD_BEEP, (byte) (beep ? 1 : 0));
    }

    private static byte sleepFlags(boolean sleepMode, boolean sleepAuto) {
        return (byte) ((sleepMode ? 0x01 : 0) | (sleepAuto ? 0x02 : 0));
    }

    public boolean changeSleepMode(boolean sleepMode, boolean sleepAuto, int fromHour, int fromMinute, int finishHour, int finishMinute) {
        return queueCommand(CMD_SLEEP_MODE, sleepFlags(sleepMode, sleepAuto), (byte) fromHour, (byte) fromMinute, (byte) finishHour, (byte) finishMinute);
    }

    /** As changeSleepMode, plus the lux level of the automatic mode and the phone's time of day. */
    public boolean changeSleepModeWithClock(boolean sleepMode, boolean sleepAuto, int fromHour, int fromMinute, int finishHour, int finishMinute, int lux) {
        Calendar now = Calendar.getInstance();
        return queueCommand(CMD_SLEEP_MODE_CLOCK, sleepFlags(sleepMode, sleepAuto), (byte) fromHour, (byte) fromMinute, (byte) finishHour, (byte) finishMinute,
                (byte) lux, (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND));
    }

    public void changeLightLevel(byte level) {
        queueCommand(CMD_LIGHT_LEVEL, level);
    }

    public void changeSoundNotificationAlert(byte alert) {
        queueCommand(CMD_SOUND_ALERT, alert);
    }

    /** Queues a calibration of the sensor ("CO2"); the result comes as a notification to the callback. */
    public void sensorCalibrate(String sensor, SensorCalibrateCallback callback) {
        if ("CO2".equalsIgnoreCase(sensor) && queueCommand(CMD_CALIBRATE, SENSOR_CO2)) {
            mCalibrateCallback = callback;
        } else if (callback != null) {
            callback.calibrateDone(sensor, false);
        }
    }

    /** Writes the queued commands, one at a time: the next goes when the device took the last. */
    public void executeCommand() {
        if (mConnectionState != BluetoothProfile.STATE_CONNECTED || mCommandPending || mCommands.isEmpty()) {
            return;
        }
        BluetoothGattCharacteristic command = characteristic(CHARACTERISTIC_COMMAND);
        if (command != null) {
            mWriting = mCommands.removeFirst();
            command.setValue(mWriting);
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mCommandPending = mGatt.writeCharacteristic(command);
        }
        if (!mCommandPending) {
            displayDebug("command write failed, queue dropped");
            mCommands.clear();
            if (mUpgradeLength >= 0) {
                upgradeDone(FirmwareUpgradeResult.LOST_CONNECTION);
            }
        }
    }

    /**
     * Sends the firmware image in the file to the device (layout in the class comment); the
     * progress and the result come as ACTION_UPGRADE_PROGRESS broadcasts.
     */
    public void startUpgrade(File file) {
        byte[] image = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(image);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            displayDebug("firmware file: " + e);
            broadcastUpgrade(FirmwareUpgradeState.DONE, 0, FirmwareUpgradeResult.INTERNAL_ERROR);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] start = {CMD_OTA_START, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            start[1 + i] = (byte) (image.length >> (8 * i));
            start[5 + i] = (byte) (crc.getValue() >> (8 * i));
        }
        mUpgradeLength = image.length;
        mUpgradeSent = 0;
        mUpgradeProgress = 0;
        if (!queueCommand(start)) {
            upgradeDone(FirmwareUpgradeResult.LOST_CONNECTION);
            return;
        }
        for (int offset = 0; offset < image.length; offset += OTA_CHUNK) {
            byte[] chunk = new byte[1 + Math.min(OTA_CHUNK, image.length - offset)];
            chunk[0] = CMD_OTA_DATA;
            System.arraycopy(image, offset, chunk, 1, chunk.length - 1);
            mCommands.add(chunk);
        }
        mCommands.add(new byte[]{CMD_OTA_END});
        broadcastUpgrade(FirmwareUpgradeState.PREPARE, 0, null);
        executeCommand();
    }

    private void broadcastUpgrade(FirmwareUpgradeState state, int progress, FirmwareUpgradeResult result) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION_UPGRADE_PROGRESS);
        intent.putExtra("macAddress", mMac);
        intent.putExtra("UpgradeState", state.getValue());
        intent.putExtra("UpgradeProgress", progress);
        if (result != null) {
            intent.putExtra("UpgradeResult", result.getValue());
        }
        mContext.sendBroadcast(intent);
    }

    private void upgradeDone(FirmwareUpgradeResult result) {
        mUpgradeLength = -1;
        broadcastUpgrade(FirmwareUpgradeState.DONE, mUpgradeProgress, result);
    }

    /** The device took the command: upgrade progress. */
    private void onWritten(byte[] command) {
        if (mUpgradeLength < 0 || command == null) {
            return;
        }
        if (command[0] == CMD_OTA_DATA) {
            mUpgradeSent += command.length - 1;
            int progress = (int) (mUpgradeSent * 100L / mUpgradeLength);
            if (progress != mUpgradeProgress) {
                mUpgradeProgress = progress;
                broadcastUpgrade(FirmwareUpgradeState.TRANSFER, progress, null);
            }
        } else if (command[0] == CMD_OTA_END) {
            mUpgradeProgress = 100;
            broadcastUpgrade(FirmwareUpgradeState.VERIFY, 100, null);
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void displayDebug(String text) {
        if (mCallback != null) {
            mCallback.displayDebug(mMac + ": " + text);
        }
    }

    /** Reads the characteristic; false when it can't be read. */
    private boolean read(UUID uuid) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        return c != null && mGatt.readCharacteristic(c);
    }

    /** Link up: notifications on, then device info, then Wi-Fi status, then CONNECTED. */
    private void onServicesReady() {
        BluetoothGattCharacteristic result = characteristic(CHARACTERISTIC_RESULT);
        if (result == null) {
            displayDebug("no settings service");
            disconnect();
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattDescriptor config = result.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (mGatt.setCharacteristicNotification(result, true) && config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (mGatt.writeDescriptor(config)) {
                return; // onDescriptorWrite goes on
            }
        }
        displayDebug("notifications not enabled");
        readDeviceInfo();
    }

    private void readDeviceInfo() {
        if (!read(CHARACTERISTIC_DEVICE_INFO)) {
            readWifiStatus();
        }
    }

    private void readWifiStatus() {
        if (!read(CHARACTERISTIC_WIFI_STATUS)) {
            setConnectionState(BluetoothProfile.STATE_CONNECTED);
        }
    }

    private void onRead(UUID uuid, byte[] value) {
        String text = value == null ? "" : new String(value, Utils.UTF8_CHARSET);
        if (CHARACTERISTIC_DEVICE_INFO.equals(uuid)) {
            String[] fields = text.split("\n", -1);
            mFWVersion = fields[0];
            versionGet = true;
            saveProperties("firmwareVersion", mFWVersion);
            if (fields.length > 1) {
                saveProperties("modelName", fields[1]);
            }
            if (mCallback != null) {
                mCallback.statusChange("FirmwareVersion", mFWVersion);
            }
            if (mUpgradeLength >= 0) {
                upgradeDone(FirmwareUpgradeResult.SUCCESS);
            } else {
                readWifiStatus();
            }
        } else if (CHARACTERISTIC_WIFI_STATUS.equals(uuid)) {
            setWifiData(text);
            if (mWifiMac != null && mWifiStatusCallback != null) {
                mWifiStatusCallback.updated();
            }
            setConnectionState(BluetoothProfile.STATE_CONNECTED);
            executeCommand();
        }
    }

    private void onNotification(byte[] value) {
        if (value != null && value.length >= 3 && value[0] == CMD_CALIBRATE && value[1] == SENSOR_CO2) {
            SensorCalibrateCallback callback = mCalibrateCallback;
            mCalibrateCallback = null;
            if (callback != null) {
                callback.calibrateDone("CO2", value[2] == 0);
            }
        } else if (value != null && value.length >= 3 && value[0] == CMD_OTA_END && mUpgradeLength >= 0) {
            if (value[2] != 0) {
                upgradeDone(FirmwareUpgradeResult.VERIFY_FAILED);
            } else {
                broadcastUpgrade(FirmwareUpgradeState.VERIFIED, 100, null);
                if (!read(CHARACTERISTIC_DEVICE_INFO)) {
                    upgradeDone(FirmwareUpgradeResult.SUCCESS);
                }
            }
        }
    }

    /** GATT callbacks come on binder threads: each hands its result to the main thread. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            disconnect();
                            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        boolean upgrading = mUpgradeLength >= 0;
                        disconnect();
                        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        if (upgrading) {
                            upgradeDone(FirmwareUpgradeResult.LOST_CONNECTION);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onServicesReady();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        readDeviceInfo();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onRead(uuid, status == BluetoothGatt.GATT_SUCCESS ? value : null);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            displayDebug("command failed: " + status);
                        }
                        mCommandPending = false;
                        onWritten(mWriting);
                        executeCommand();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onNotification(value);
                    }
                }
            });
        }
    };
}
