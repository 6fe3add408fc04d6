package com.galdador.airmonitor2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2Activity;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the phone's bound devices (R2Sensors "BleAddresses" and the DEVICE_&lt;MAC&gt; preferences)
 * in step with the device records of the monitor server. A record's fields go to these
 * preferences: name -> "name", mac (the Wi-Fi MAC) -> "WifiMac", aopDeviceId -> "aopDeviceId",
 * modelName (e.g. "AM100") -> "displayName", model (e.g. "2353_R2") -> "modelName", wifiVersion,
 * position and eddystone under their own names (the reverse of DeviceActivity.saveDevice).
 */
public class DeviceCenterActivity {

    /** Brings the stored preferences of the record's device (by bleMac) in line with the record. */
    public static void checkDeviceByJSON(Context context, JSONObject jsonSensor) {
        String bleMac = jsonSensor.optString("bleMac", "").toUpperCase();
        if (bleMac.length() == 0) {
            return;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("DEVICE_" + bleMac, Context.MODE_MULTI_PROCESS).edit();
        putRecord(edit, jsonSensor);
        edit.apply();
    }

    /**
     * Binds the record's device on the phone and returns it (MAC = BLE MAC upper case), or null
     * when the record has no bleMac.
     */
    public static IOTBeltaRiaDevice addDeviceByJSON(Context context, JSONObject jsonSensor) {
        String bleMac = jsonSensor.optString("bleMac", "").toUpperCase();
        if (bleMac.length() == 0) {
            return null;
        }
        R2Activity.logHelper(Log.INFO, "addDeviceByJSON:" + bleMac);
        SharedPreferences.Editor edit = context.getSharedPreferences("DEVICE_" + bleMac, Context.MODE_MULTI_PROCESS).edit();
        putRecord(edit, jsonSensor);
        bindDevice(context, bleMac, edit);

        IOTBeltaRiaDevice device = new IOTBeltaRiaDevice();
        device.setMac(bleMac);
        device.setContext(context);
        device.setName(jsonSensor.optString("name", ""));
        device.setWifiMac(jsonSensor.optString("mac", null));
        return device;
    }

    /**
     * Binds the device on the phone: applies edit (of its DEVICE_&lt;bleMac&gt; preferences) with
     * "bind" true, then adds bleMac to R2Sensors "BleAddresses".
     */
    static void bindDevice(Context context, String bleMac, SharedPreferences.Editor edit) {
        edit.putBoolean("bind", true);
        edit.apply();
        SharedPreferences r2Sensors = context.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS);
        Set<String> stored = r2Sensors.getStringSet("BleAddresses", null);
        // a new set: the one getStringSet returns must not be changed
        Set<String> addresses = stored == null ? new HashSet<String>() : new HashSet<String>(stored);
        addresses.add(bleMac);
        r2Sensors.edit().putStringSet("BleAddresses", addresses).apply();
    }

    /**
     * Unbinds the bound device whose BLE MAC is the record's bleMac or whose WifiMac is the
     * record's mac, as the device settings' unbind does (plus its cloud id). Returns whether one
     * was unbound.
     */
    public static boolean removeDeviceByJSON(Context context, JSONObject jsonSensor) {
        String bleMac = jsonSensor.optString("bleMac", "");
        String wifiMac = jsonSensor.optString("mac", "");
        Set<String> addresses = context.getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS).getStringSet("BleAddresses", null);
        if (addresses == null) {
            return false;
        }
        boolean removed = false;
        for (String mac : addresses) {
            SharedPreferences preference = context.getSharedPreferences("DEVICE_" + mac.toUpperCase(), Context.MODE_MULTI_PROCESS);
            if (!preference.getBoolean("bind", false)) {
                continue;
            }
            if ((bleMac.length() > 0 && bleMac.equalsIgnoreCase(mac))
                    || (wifiMac.length() > 0 && wifiMac.equalsIgnoreCase(preference.getString("WifiMac", "")))) {
                R2Activity.logHelper(Log.INFO, "removeDeviceByJSON:" + mac);
                SharedPreferences.Editor edit = preference.edit();
                edit.putBoolean("connect", false);
                edit.putBoolean("bind", false);
                edit.putBoolean("bluetoothOnly", false);
                edit.remove("values");
                edit.remove("aopDeviceId");
                edit.putLong("historyFrom", -1);
                edit.apply();
                removed = true;
            }
        }
        return removed;
    }

    private static void putRecord(SharedPreferences.Editor edit, JSONObject record) {
        putString(edit, "name", record, "name");
        putString(edit, "WifiMac", record, "mac");
        putString(edit, "aopDeviceId", record, "aopDeviceId");
        putString(edit, "displayName", record, "modelName");
        putString(edit, "modelName", record, "model");
        putString(edit, "wifiVersion", record, "wifiVersion");
        putString(edit, "position", record, "position");
        putString(edit, "eddystone", record, "eddystone");
    }

    private static void putString(SharedPreferences.Editor edit, String key, JSONObject record, String field) {
        if (record.has(field) && !record.isNull(field)) {
            edit.putString(key, record.opt(field).toString());
        }
    }
}
