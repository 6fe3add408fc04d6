package com.galdador.aopR2.easysetup;

import android.content.Context;

/**
 * The Wi-Fi module being set up: its discovery on the local network, its hardware information and
 * the pairing token handed to it.
 */
public class EasySetupHelper {
    public static boolean debug = false;

    private static EasySetupHelper sInstance = null;

    public static class IotDevice {
        public String name;
        public String ipv4;
        public int port;
    }

    public static class HardwareInfo {
        public String id;
    }

    public interface IotDeviceDiscoveryListener {
        void onIotDeviceFound(IotDevice device);
    }

    private final IotDevice mConnectedIotDevice = new IotDevice();

    public static synchronized EasySetupHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasySetupHelper();
        }
        return sInstance;
    }

    public IotDevice getConnectedIotDevice() {
        return mConnectedIotDevice;
    }

    public void startDiscoverIotDevices(IotDeviceDiscoveryListener listener) {
    }

    public void stopDiscoverIotDevices() {
    }

    public HardwareInfo getHardwareInfoOfIotDevice(long timeoutMs) {
        return null;
    }

    public boolean setPairingTokeOfIotDevice(String partnerId, String userId, String token, String name, int timeoutMs) {
        return false;
    }
}
