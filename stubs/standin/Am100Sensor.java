package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.beltaria.device.IOTBeltaRiaDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for an AM100-class air-quality sensor (a Bluetooth LE device that can't be had here).
 * Advertising side: it holds the sensor's MAC, advertised name and readings, builds its
 * advertisement scan record from them (flags, complete local name, manufacturer-specific data =
 * company id + the 16-byte layout documented in IOTBeltaRiaDevice) and delivers it to every LE-scan
 * callback registered with Robolectric's BluetoothAdapter shadow.
 * GATT side (the layout documented in IOTBeltaRiaDevice): it takes the connections the app opens
 * with BluetoothDevice.connectGatt (through Robolectric's BluetoothDevice / BluetoothGatt shadows),
 * unless its status says another phone holds it; it answers the service discovery with its
 * service, the reads of DEVICE_INFO and WIFI_STATUS from the firmware, model and Wi-Fi fields it
 * holds, and carries out the commands written to COMMAND on its settings fields (light level,
 * sound alert, sleep mode, clock, beep), so a test can check what the device now holds. A CO2
 * calibration takes {@link #calibrationMillis} and is notified on RESULT (when the app turned
 * notifications on): success while on external power.
 * Firmware upgrade: it gathers the image sent with the upgrade commands, checks its length and
 * CRC32 against what the start command told, reports the check on RESULT and, when good, runs the
 * version the image names (its {@link #firmwareVersion} changes, so DEVICE_INFO gives it);
 * {@link #firmwareImage} makes such an image.
 * Everything reaches the app on the main looper, as Robolectric runs it.
 */
public class Am100Sensor {
    /** Company id of the manufacturer-specific data (0xFFFF: reserved for tests). */
    public static final int COMPANY_ID = 0xFFFF;

    public final String mac;
    public String name;
    private int rssi = -60;

    // readings
    public int iaq;
    public int pm25 = 12;
    public int pm100 = 20;
    public int co2 = 600;
    public int voc = 150;
    public double temperature = 23.5;
    public double humidity = 45.0;
    public int battery = 80;
    public boolean powerPlug = false;
    /** High nibble of the first byte: 0x10 normal, others: held by another phone. */
    public int status = 0x10;

    // GATT side: what the device reports
    public String firmwareVersion = "AM100_V1.40";
    public String model = "2353_R2";
    /** Derived from the Bluetooth MAC by the constructor, as is the setup SSID. */
    public String wifiMac;
    public String wifiVersion = "1.01.3000.2000";
    public String wifiSsid;
    // settings, as the commands left them
    public int lightLevel = 10;
    public int soundAlert = 0;
    public boolean sleepMode = false;
    public boolean sleepAuto = false;
    public int sleepFromHour = 20, sleepFromMinute = 0, sleepFinishHour = 8, sleepFinishMinute = 0;
    public int sleepLux = 3;
    /** The time of day the last sleep-with-clock command set ({hour, minute, second}), or null. */
    public int[] clock;
    public boolean beep = true;
    // calibration
    public long calibrationMillis = 3000;
    public int co2Calibrations = 0;
    // firmware upgrade: the image being received, its announced length and CRC32
    private ByteArrayOutputStream image;
    private int imageLength, imageCrc;
    /** True while a phone holds a GATT connection. */
    public boolean connected = false;
    /** Commands carried out, in order (opcode and arguments). */
    public final List<byte[]> commands = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying = false;
    private final BluetoothGattService service = new BluetoothGattService(IOTBeltaRiaDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic result = new BluetoothGattCharacteristic(IOTBeltaRiaDevice.CHARACTERISTIC_RESULT,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    {
        service.addCharacteristic(readable(IOTBeltaRiaDevice.CHARACTERISTIC_DEVICE_INFO, () -> firmwareVersion + "\n" + model));
        service.addCharacteristic(readable(IOTBeltaRiaDevice.CHARACTERISTIC_WIFI_STATUS,
                () -> orEmpty(wifiMac) + "\n" + orEmpty(wifiVersion) + "\n" + orEmpty(wifiSsid)));
        service.addCharacteristic(new BluetoothGattCharacteristic(IOTBeltaRiaDevice.CHARACTERISTIC_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        result.addDescriptor(new BluetoothGattDescriptor(IOTBeltaRiaDevice.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(result);
    }

    /** mac in upper case (as BluetoothAdapter.getRemoteDevice wants it), name e.g. "AM100". */
    public Am100Sensor(String mac, String name, int iaq) {
        this.mac = mac;
        this.name = name;
        this.iaq = iaq;
        this.wifiMac = "D0" + mac.substring(2);
        this.wifiSsid = "AM100-" + mac.substring(mac.length() - 5).replace(":", "");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
    }

    /** A firmware image (layout: IOTBeltaRiaDevice's class comment): the version, NUL, then size filler bytes. */
    public static byte[] firmwareImage(String version, int size) {
        byte[] name = version.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[name.length + 1 + size];
        System.arraycopy(name, 0, bytes, 0, name.length);
        for (int i = name.length + 1; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }

    /** The 16 bytes after the company id (layout: IOTBeltaRiaDevice's class comment). */
    private byte[] manufacturerData() {
        byte[] d = new byte[IOTBeltaRiaDevice.ADVERTISEMENT_LENGTH];
        d[0] = (byte) ((status & 0xF0) | (powerPlug ? 0x01 : 0x00));
        d[1] = (byte) battery;
        put16(d, 2, iaq);
        put16(d, 4, pm25);
        put16(d, 6, pm100);
        put16(d, 8, co2);
        put16(d, 10, voc);
        put16(d, 12, (int) Math.round(temperature * 100));
        put16(d, 14, (int) Math.round(humidity * 100));
        return d;
    }

    /** Advertising data then scan response, zero-padded to 62 bytes as the LE-scan callback reports it. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAd(out, 0x01, new byte[]{0x06});
        byte[] data = manufacturerData();
        byte[] md = new byte[data.length + 2];
        md[0] = (byte) COMPANY_ID;
        md[1] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(data, 0, md, 2, data.length);
        writeAd(out, 0xFF, md);
        writeAd(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        byte[] record = new byte[Math.max(62, out.size())];
        System.arraycopy(out.toByteArray(), 0, record, 0, out.size());
        return record;
    }

    /** Sends one advertisement to every LE scan running on the default adapter. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The device goes out of reach (or off): the phone's link drops. */
    public void dropConnection() {
        if (gatt != null && connected) {
            connected = false;
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** A phone opened a GATT client to this device: the link comes up a moment later, if free. */
    private void accept(BluetoothGatt newGatt) {
        if ((status & 0xF0) != 0x10) {
            return; // held by another phone: no answer, the phone stays connecting
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        notifying = false;
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(result);
        main.post(() -> {
            connected = true;
            shadow.notifyConnection(mac);
        });
    }

    /** Sits between the GATT shadow and the app's callback: sees what the app writes. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                connected = false;
            }
            app.onConnectionStateChange(g, s, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int s) {
            app.onCharacteristicRead(g, c, value, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s); // before API 33
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            execute(c.getValue());
            app.onCharacteristicWrite(g, c, s);
        }
    }

    private void execute(byte[] cmd) {
        commands.add(cmd.clone());
        switch (cmd[0]) {
            case IOTBeltaRiaDevice.CMD_LIGHT_LEVEL:
                lightLevel = cmd[1];
                break;
            case IOTBeltaRiaDevice.CMD_SOUND_ALERT:
                soundAlert = cmd[1];
                break;
            case IOTBeltaRiaDevice.CMD_SLEEP_MODE:
            case IOTBeltaRiaDevice.CMD_SLEEP_MODE_CLOCK:
                sleepMode = (cmd[1] & 0x01) != 0;
                sleepAuto = (cmd[1] & 0x02) != 0;
                sleepFromHour = cmd[2];
                sleepFromMinute = cmd[3];
                sleepFinishHour = cmd[4];
                sleepFinishMinute = cmd[5];
                if (cmd[0] == IOTBeltaRiaDevice.CMD_SLEEP_MODE_CLOCK) {
                    sleepLux = cmd[6];
                    clock = new int[]{cmd[7], cmd[8], cmd[9]};
                }
                break;
            case IOTBeltaRiaDevice.CMD_BEEP:
                beep = cmd[1] != 0;
                break;
            case IOTBeltaRiaDevice.CMD_OTA_START:
                ByteBuffer start = ByteBuffer.wrap(cmd, 1, 8).order(ByteOrder.LITTLE_ENDIAN);
                imageLength = start.getInt();
                imageCrc = start.getInt();
                image = new ByteArrayOutputStream();
                break;
            case IOTBeltaRiaDevice.CMD_OTA_DATA:
                if (image != null) {
                    image.write(cmd, 1, cmd.length - 1);
                }
                break;
            case IOTBeltaRiaDevice.CMD_OTA_END:
                byte[] got = image == null ? new byte[0] : image.toByteArray();
                image = null;
                CRC32 crc = new CRC32();
                crc.update(got);
                int nul = 0;
                while (nul < got.length && got[nul] != 0) {
                    nul++;
                }
                boolean good = got.length == imageLength && (int) crc.getValue() == imageCrc && nul > 0 && nul < got.length;
                if (good) {
                    firmwareVersion = new String(got, 0, nul, StandardCharsets.UTF_8);
                }
                final BluetoothGatt upgradeLink = gatt;
                main.post(() -> notifyResult(upgradeLink, new byte[]{cmd[0], 0, (byte) (good ? 0 : 1)}));
                break;
            case IOTBeltaRiaDevice.CMD_CALIBRATE:
                final BluetoothGatt link = gatt;
                main.postDelayed(() -> {
                    boolean ok = powerPlug && cmd[1] == IOTBeltaRiaDevice.SENSOR_CO2;
                    if (ok) {
                        co2Calibrations++;
                    }
                    notifyResult(link, new byte[]{cmd[0], cmd[1], (byte) (ok ? 0 : 1)});
                }, calibrationMillis);
                break;
            default:
                break;
        }
    }

    /** Notifies RESULT, if the link that asked is still up and the app turned notifications on. */
    private void notifyResult(BluetoothGatt link, byte[] value) {
        if (connected && link == gatt && notifying) {
            result.setValue(value);
            app.onCharacteristicChanged(link, result);
        }
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, Supplier<String> text) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return text.get().getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void writeAd(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static void put16(byte[] d, int offset, int value) {
        d[offset] = (byte) value;
        d[offset + 1] = (byte) (value >> 8);
    }
}
