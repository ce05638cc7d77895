package eu.brarerix.ocpp.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * UDP link to the Wi-Fi module at GlobalConfig.wifiModuleIp. Each command goes out as one ASCII
 * datagram and one reply is read for it.
 */
public class WIFIUDP {
    public static final int PORT = 48899;

    /**
     * Sends the commands in order and returns their replies joined with "\r", or null when
     * nothing answers. Each reply is awaited up to timeoutSeconds; the first silence ends the
     * exchange.
     */
    public static String send(String[] cmds, int timeoutSeconds) throws IOException {
        StringBuilder sb = new StringBuilder();
        int replies = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutSeconds * 1000);
            InetAddress host = InetAddress.getByName(GlobalConfig.wifiModuleIp);
            byte[] buf = new byte[1024];
            for (String cmd : cmds) {
                byte[] data = cmd.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, host, PORT));
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (replies++ > 0) {
                    sb.append("\r");
                }
                sb.append(new String(buf, 0, reply.getLength(), StandardCharsets.US_ASCII));
            }
        }
        return replies == 0 ? null : sb.toString();
    }
}
