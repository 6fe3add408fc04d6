package com.galdador.aopR2.easysetup;

import android.content.Context;
import android.util.Log;

import com.galdador.aopR2.easysetup.ui.EasySetupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The Wi-Fi module being set up: its discovery on the local network, its hardware information and
 * the pairing token handed to it.
 * <p>
 * Protocol (the project's own; one JSON object per UTF-8 text line):
 * <ul>
 * <li>Discovery: a UDP datagram {"cmd":"discover","ssid":S} to {@link #discoveryAddress}:{@link
 * #DISCOVERY_PORT}; the module whose soft-AP SSID is S (any module for an empty S) answers the
 * sender with {"ssid":S,"name":N,"port":P}: its TCP port P on the address the answer came from.</li>
 * <li>TCP, one request line and one answer line per connection:
 * {"cmd":"hardwareInfo"} -> {"ret":"OK","id":WIFI_MAC};
 * {"cmd":"pairingToken","partnerId":..,"userId":..,"token":..,"name":..} -> the module registers
 * itself on the cloud under the token and answers {"ret":"OK","aopDeviceId":ID}, or {"ret":"ERR"}.</li>
 * </ul>
 * {@link #discoveryAddress} is the address the module answers on; it is taken from the system
 * property "easysetup.discovery" and is this machine (127.0.0.1) unless set.
 */
public class EasySetupHelper {
    public static boolean debug = false;

    public static final int DISCOVERY_PORT = 48900;
    public static String discoveryAddress = System.getProperty("easysetup.discovery", "127.0.0.1");
    /** How long a discovery probe waits for the module's answer. */
    private static final int DISCOVERY_WAIT_MS = 2000;
    /** Background discovery (startDiscoverIotDevices) stops by itself after the setup's 2 minutes. */
    private static final long DISCOVERY_LIMIT_MS = 2 * 60 * 1000L;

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
    private String mSsid = null;
    private String mPairedDeviceId = null;
    private Thread mDiscoveryThread = null;

    public static synchronized EasySetupHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasySetupHelper();
        }
        return sInstance;
    }

    /** Starts a setup of the module whose soft-AP SSID is ssid; name is the name offered for it. */
    public synchronized void selectIotDevice(String ssid, String name) {
        stopDiscoverIotDevices();
        mSsid = ssid;
        mPairedDeviceId = null;
        mConnectedIotDevice.name = name;
        mConnectedIotDevice.ipv4 = null;
        mConnectedIotDevice.port = 0;
    }

    public IotDevice getConnectedIotDevice() {
        return mConnectedIotDevice;
    }

    /** The module's cloud id, answered by the module when it took the pairing token; else null. */
    public synchronized String getPairedDeviceId() {
        return mPairedDeviceId;
    }

    /** Probes for the module in the background until stopped (at most 2 minutes). */
    public synchronized void startDiscoverIotDevices(final IotDeviceDiscoveryListener listener) {
        stopDiscoverIotDevices();
        mDiscoveryThread = new Thread("easysetup-discovery") {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + DISCOVERY_LIMIT_MS;
                while (!isInterrupted() && System.currentTimeMillis() < end) {
                    if (discover(1000) && listener != null) {
                        listener.onIotDeviceFound(mConnectedIotDevice);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mDiscoveryThread.setDaemon(true);
        mDiscoveryThread.start();
    }

    public synchronized void stopDiscoverIotDevices() {
        if (mDiscoveryThread != null) {
            mDiscoveryThread.interrupt();
            mDiscoveryThread = null;
        }
    }

    /** Blocking; null when no module answers in time. */
    public HardwareInfo getHardwareInfoOfIotDevice(long timeoutMs) {
        if (mConnectedIotDevice.ipv4 == null) {
            discover((int) Math.min(timeoutMs, DISCOVERY_WAIT_MS));
        }
        JSONObject reply = request(new JSONObject(), "hardwareInfo", (int) timeoutMs);
        if (reply == null || !"OK".equals(reply.optString("ret")) || reply.optString("id").isEmpty()) {
            return null;
        }
        HardwareInfo info = new HardwareInfo();
        info.id = reply.optString("id");
        return info;
    }

    /** Blocking; true when the module took the token and registered itself on the cloud. */
    public boolean setPairingTokeOfIotDevice(String partnerId, String userId, String token, String name, int timeoutMs) {
        JSONObject args = new JSONObject();
        try {
            args.put("partnerId", partnerId).put("userId", userId).put("token", token).put("name", name);
        } catch (JSONException e) {
            return false;
        }
        JSONObject reply = request(args, "pairingToken", timeoutMs);
        if (reply == null || !"OK".equals(reply.optString("ret"))) {
            return false;
        }
        synchronized (this) {
            mPairedDeviceId = reply.optString("aopDeviceId", null);
        }
        return true;
    }

    /** One discovery probe; true when the module answered (the connected device is updated). */
    private boolean discover(int waitMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            String ssid;
            synchronized (this) {
                ssid = mSsid == null ? "" : mSsid;
            }
            byte[] probe = new JSONObject().put("cmd", "discover").put("ssid", ssid).toString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(discoveryAddress), DISCOVERY_PORT));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                JSONObject module = new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                if (debug) {
                    EasySetupActivity.logHelper(Log.DEBUG, "discovery answer " + module);
                }
                synchronized (this) {
                    if (ssid.isEmpty() || ssid.equals(module.optString("ssid"))) {
                        mConnectedIotDevice.ipv4 = answer.getAddress().getHostAddress();
                        mConnectedIotDevice.port = module.getInt("port");
                        if (mConnectedIotDevice.name == null || mConnectedIotDevice.name.isEmpty()) {
                            mConnectedIotDevice.name = module.optString("name");
                        }
                        return true;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            EasySetupActivity.logHelper(Log.INFO, "discovery: " + e);
        }
        return false;
    }

    /** One request line to the module over TCP; its answer, or null (then the next call discovers it anew). */
    private JSONObject request(JSONObject args, String cmd, int timeoutMs) {
        String ipv4;
        int port;
        synchronized (this) {
            ipv4 = mConnectedIotDevice.ipv4;
            port = mConnectedIotDevice.port;
        }
        if (ipv4 == null) {
            return null;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipv4, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write((args.put("cmd", cmd) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (debug) {
                EasySetupActivity.logHelper(Log.DEBUG, cmd + " -> " + line);
            }
            return line == null ? null : new JSONObject(line);
        } catch (IOException | JSONException e) {
            EasySetupActivity.logHelper(Log.INFO, cmd + ": " + e);
            synchronized (this) {
                mConnectedIotDevice.ipv4 = null;
            }
            return null;
        }
    }
}
