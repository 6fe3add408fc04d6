package standin;

import com.galdador.aopR2.easysetup.EasySetupHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for a sensor's Wi-Fi module (a device that can't be had here) during the Wi-Fi easy
 * setup: on 127.0.0.1 it answers EasySetupHelper's discovery (UDP, EasySetupHelper.DISCOVERY_PORT),
 * hardware info (its id = its Wi-Fi MAC) and pairing token (TCP), in the protocol documented in
 * EasySetupHelper. Given a pairing token, it registers itself with the monitor server replacement
 * under that token and the name (MonitorServer.registerModule) and answers the cloud id it got.
 */
public final class WifiModule implements AutoCloseable {
    public final String wifiMac;
    public final String ssid;
    public String name = "AM100 Wi-Fi";
    /** The cloud id the last accepted pairing gave the module. */
    public volatile String aopDeviceId;

    private final MonitorServer server;
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    private WifiModule(MonitorServer server, String wifiMac, String ssid) throws IOException {
        this.server = server;
        this.wifiMac = wifiMac.toUpperCase();
        this.ssid = ssid;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(loopback, EasySetupHelper.DISCOVERY_PORT));
        tcp = new ServerSocket(0, 5, loopback);
    }

    /** A module with this Wi-Fi MAC and soft-AP SSID, answering until closed. */
    public static WifiModule start(MonitorServer server, String wifiMac, String ssid) throws IOException {
        WifiModule module = new WifiModule(server, wifiMac, ssid);
        module.thread("wifi-module-discovery", module::serveDiscovery);
        module.thread("wifi-module-tcp", module::serveRequests);
        return module;
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void thread(String threadName, Runnable body) {
        Thread t = new Thread(body, threadName);
        t.setDaemon(true);
        t.start();
    }

    private void serveDiscovery() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                udp.receive(probe);
                JSONObject p = new JSONObject(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8));
                String wanted = p.optString("ssid");
                if ("discover".equals(p.optString("cmd")) && (wanted.isEmpty() || wanted.equals(ssid))) {
                    byte[] answer = new JSONObject().put("ssid", ssid).put("name", name).put("port", tcp.getLocalPort())
                            .toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                }
            } catch (IOException | JSONException e) {
                // closed, or a probe that is not ours
            }
        }
    }

    private void serveRequests() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                JSONObject answer = answer(new JSONObject(line == null ? "{}" : line));
                s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // closed, or a request that is not ours
            }
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        switch (request.optString("cmd")) {
            case "hardwareInfo":
                return new JSONObject().put("ret", "OK").put("id", wifiMac);
            case "pairingToken":
                String id = server.registerModule(request.optString("token"), request.optString("name"));
                if (id == null) {
                    return new JSONObject().put("ret", "ERR");
                }
                aopDeviceId = id;
                return new JSONObject().put("ret", "OK").put("aopDeviceId", id);
            default:
                return new JSONObject().put("ret", "ERR");
        }
    }
}
