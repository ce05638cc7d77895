package eu.brarerix.ocpp.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Wi-Fi module: a UDP responder on WIFIUDP.PORT. "hlkATat+<Name>=<value>"
 * stores the value and answers "ok"; "hlkATat+<Name>=?" answers "at+R<Name>=<value>" with the
 * value last set (address, mask, gateway, DNS, BSSID and signal have defaults).
 */
public class FakeWifiModule {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private final DatagramSocket socket;

    public FakeWifiModule(int port) throws IOException {
        values.put("WANIp", "192.168.16.100");
        values.put("WANIpMask", "255.255.255.0");
        values.put("SGw", "192.168.16.1");
        values.put("SDnsF", "192.168.16.1");
        values.put("Bssid", "00:11:22:33:44:55");
        values.put("Rssi", "60");
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "FakeWifiModule");
        t.setDaemon(true);
        t.start();
        System.out.println("Wi-Fi module on udp 127.0.0.1:" + port);
    }

    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String cmd = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                System.out.println("<- " + cmd);
                int eq = cmd.indexOf('=');
                if (!cmd.startsWith("hlkATat+") || eq < 0) {
                    continue;
                }
                String name = cmd.substring("hlkATat+".length(), eq);
                String value = cmd.substring(eq + 1);
                String reply;
                if (value.equals("?")) {
                    String v = values.get(name);
                    reply = "at+R" + name + "=" + (v == null ? "" : v) + "\n";
                } else {
                    values.put(name, value);
                    reply = "ok\n";
                }
                System.out.println("-> " + reply.trim());
                byte[] data = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
            }
        } catch (IOException e) {
            System.out.println("closed: " + e);
        }
    }

    /** Args: [port], default WIFIUDP.PORT. Binds 127.0.0.1. */
    public static void main(String[] args) throws Exception {
        new FakeWifiModule(args.length > 0 ? Integer.parseInt(args[0]) : WIFIUDP.PORT);
        Thread.currentThread().join();
    }
}
