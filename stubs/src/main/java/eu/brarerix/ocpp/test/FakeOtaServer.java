package eu.brarerix.ocpp.test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the OTA operations platform: a websocket server that answers the client's
 * {"type":1,...} heartbeat with {"type":2}, prints what it receives and sends text it is given.
 */
public class FakeOtaServer extends WebSocketServer {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public FakeOtaServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("disconnected " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("<- " + message);
        received.add(message);
        try {
            JsonObject json = new Gson().fromJson(message, JsonObject.class);
            if (json.has("type") && json.get("type").getAsInt() == 1) {
                conn.send("{\"type\":2}");
            }
        } catch (RuntimeException e) {
            System.out.println("not a JSON object: " + e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("OTA server on " + getAddress());
    }

    public void sendToAll(String text) {
        System.out.println("-> " + text);
        broadcast(text);
    }

    /** Args: port. Binds 127.0.0.1; stdin lines are sent as text to every client. */
    public static void main(String[] args) throws Exception {
        FakeOtaServer s = new FakeOtaServer(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                s.sendToAll(line);
            }
        }
        s.stop();
    }
}
