package eu.brarerix.ocpp.test;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the charger controller: a TCP client of the gateway's controller port. Sends
 * frames built with YKCMessage (0x68, length, sequence, 0, type, payload, CRC) and prints every
 * frame it receives as type and payload in hex.
 */
public class FakeController {
    private final Socket socket;
    private final OutputStream out;
    private final List<byte[]> frames = new ArrayList<byte[]>();

    /** A frame of the given type and payload, built by YKCMessage. */
    static class Frame extends YKCMessage {
        Frame(int type, byte[] payload) {
            initmsg((byte) type);
            System.arraycopy(payload, 0, msg, Data, payload.length);
            msglength = Data + payload.length;
            fillLengthAndCrc();
        }
    }

    public FakeController(String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int b = in.readUnsignedByte();
                    if (b != 0x68) {
                        continue;
                    }
                    int len = in.readUnsignedShort();
                    byte[] frame = new byte[len + 5];
                    frame[0] = 0x68;
                    frame[1] = (byte) (len >> 8);
                    frame[2] = (byte) len;
                    in.readFully(frame, 3, len + 2);
                    System.out.println("RX " + String.format("%02x", frame[6] & 0xFF) + " "
                            + hex(frame, YKCClient.POS_DATA, frame.length - 9));
                    synchronized (frames) {
                        frames.add(frame);
                        frames.notifyAll();
                    }
                }
            } catch (IOException e) {
                System.out.println("link closed: " + e);
            }
        }, "FakeController-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(int type, byte[] payload) throws IOException {
        Frame f = new Frame(type, payload);
        System.out.println("TX " + String.format("%02x", type & 0xFF) + " " + hex(payload, 0, payload.length));
        out.write(f.getMsg(), 0, f.msglength);
        out.flush();
    }

    /** Waits for the next received frame of this type and returns the whole frame, or null on timeout. */
    public byte[] receive(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frames) {
            while (true) {
                for (Iterator<byte[]> it = frames.iterator(); it.hasNext(); ) {
                    byte[] f = it.next();
                    if ((f[6] & 0xFF) == type) {
                        it.remove();
                        return f;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                frames.wait(left);
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", b[i] & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Args: [host] port. Stdin lines "<type hex> <payload hex>" are sent as frames. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 1 ? args[0] : "127.0.0.1";
        FakeController c = new FakeController(host, Integer.parseInt(args[args.length - 1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            try {
                c.send(Integer.parseInt(parts[0], 16), parts.length > 1 ? unhex(parts[1]) : new byte[0]);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        c.close();
    }
}
