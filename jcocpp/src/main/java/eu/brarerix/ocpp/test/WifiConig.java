package eu.brarerix.ocpp.test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wi-Fi frame 0x09. With settings it first gives the module SSID, security type and password;
 * in both cases it then reads the module's SSID, encryption, BSSID and signal and reports them
 * to the controller as frame 0x0A.
 */
public class WifiConig extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(WifiConig.class);
    private static final String[] QUERY_NAMES = {"Ssid", "Encry", "Bssid", "Rssi"};

    private final String ssid;
    private final byte type;
    private final String passwd;
    private final YKCClient client;

    public WifiConig(String ssid, byte type, String passwd, YKCClient client) {
        this.ssid = ssid;
        this.type = type;
        this.passwd = passwd;
        this.client = client;
    }

    public WifiConig(YKCClient client) {
        this(null, (byte) 0, null, client);
    }

    @Override
    public void run() {
        try {
            if (ssid != null) {
                String[] set = {"hlkATat+Ssid=" + ssid, "hlkATat+Encry=" + (type & 0xFF), "hlkATat+Key=" + passwd};
                logger.info("wifi set reply: {}", WIFIUDP.send(set, 2));
            }
            String[] query = new String[QUERY_NAMES.length];
            for (int i = 0; i < query.length; i++) {
                query[i] = "hlkATat+" + QUERY_NAMES[i] + "=?";
            }
            String reply = WIFIUDP.send(query, 2);
            logger.info("wifi query reply: {}", reply);
            // Replies come back as at+R<Name>=<value>, in query order; missing ones stay empty.
            String[] values = {"", "", "", ""};
            if (reply != null) {
                String[] parts = reply.replace("\n", "").split("\r");
                for (int i = 0; i < parts.length && i < values.length; i++) {
                    String prefix = "at+R" + QUERY_NAMES[i] + "=";
                    values[i] = parts[i].startsWith(prefix) ? parts[i].substring(prefix.length()) : parts[i];
                }
            }
            byte[] bssid = new byte[6];
            String[] macParts = values[2].split("[:-]");
            for (int i = 0; i < macParts.length && i < 6 && !macParts[i].isEmpty(); i++) {
                bssid[i] = (byte) Integer.parseInt(macParts[i], 16);
            }
            CustomizeMsg m = new CustomizeMsg();
            m.build_0A_wifiConfiguration(values[0], MyUtil.StringToInt(values[1].trim(), 0), bssid, MyUtil.StringToInt(values[3].trim(), 0));
            client.send(m.getMsg(), m.msglength);
        } catch (Exception e) {
            logger.error("WifiConig failed: " + e);
        }
    }
}
