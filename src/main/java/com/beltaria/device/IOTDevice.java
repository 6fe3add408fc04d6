package com.beltaria.device;

import android.bluetooth.BluetoothProfile;

/**
 * A device the app talks to: its connection state (BluetoothProfile.STATE_*) and firmware version,
 * the callbacks it reports through, and the states and results of a firmware upgrade (sent as
 * int extras of the "com.beltaria.device.progressfirewareupgrade" broadcast).
 */
public abstract class IOTDevice {

    public interface IOTDeviceCallback {
        void onConnectStateChanged(IOTDevice device);

        void displayDebug(String value);

        void readSettings(byte soundNotificationAlert, byte lightLevel, boolean sleepModeChecked, boolean sleepAutoChecked,
                          byte sleepFromHour, byte sleepFromMinute, byte sleepFinishHour, byte sleepFinishMinute);

        void statusChange(String key, String value);
    }

    public enum FirmwareUpgradeState {
        CHECKVERSION(0), DOWNLOD_FIRMWARE(1), PREPARE(2), READY_DESCRIPTOR(3), DOWNLOAD(4), TRANSFER(5), VERIFY(6), VERIFIED(7), DONE(8);

        private final int value;

        FirmwareUpgradeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FirmwareUpgradeResult {
        SUCCESS(0), NETWORK_NOT_AVAILABLE(1), VERIFY_FAILED(2), USER_ABORD(3), LOST_CONNECTION(4), NO_OTA_SERVICE(5),
        CURRENT_VERSION(6), LATSTET_VERSION(7), INTERNAL_ERROR(8), NO_DC(9);

        private final int value;

        FirmwareUpgradeResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    protected int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    public int getConnectionState() {
        return mConnectionState;
    }

    /** The firmware version read from the device, or null before it was read. */
    public abstract String getFWVersion();
}
