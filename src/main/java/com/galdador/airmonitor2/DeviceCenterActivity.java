package com.galdador.airmonitor2;

import android.content.Context;

import com.beltaria.device.IOTBeltaRiaDevice;

import org.json.JSONObject;

/**
 * Keeps the phone's bound devices (R2Sensors "BleAddresses" and the DEVICE_&lt;MAC&gt; preferences)
 * in step with the device records of the monitor server.
 */
public class DeviceCenterActivity {

    public static void checkDeviceByJSON(Context context, JSONObject jsonSensor) {
    }

    public static IOTBeltaRiaDevice addDeviceByJSON(Context context, JSONObject jsonSensor) {
        return null;
    }

    public static boolean removeDeviceByJSON(Context context, JSONObject jsonSensor) {
        return false;
    }
}
