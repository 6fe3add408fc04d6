package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stands in for an AM100-class air-quality sensor (a Bluetooth LE device that can't be had here).
 * Advertising side: it holds the sensor's MAC, advertised name and readings, builds its
 * advertisement scan record from them (flags, complete local name, manufacturer-specific data =
 * company id + the 16-byte layout documented in IOTBeltaRiaDevice) and delivers it to every LE-scan
 * callback registered with Robolectric's BluetoothAdapter shadow. All state is in fields, so a GATT
 * side (connection, reads, commands) can be added to this class.
 */
public class Am100Sensor {
    /** Company id of the manufacturer-specific data (0xFFFF: reserved for tests). */
    public static final int COMPANY_ID = 0xFFFF;

    public final String mac;
    public String name;
    public int rssi = -60;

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

    /** mac in upper case (as BluetoothAdapter.getRemoteDevice wants it), name e.g. "AM100". */
    public Am100Sensor(String mac, String name, int iaq) {
        this.mac = mac;
        this.name = name;
        this.iaq = iaq;
    }

    /** The 16 bytes after the company id (layout: IOTBeltaRiaDevice's class comment). */
    public byte[] manufacturerData() {
        byte[] d = new byte[16];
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
