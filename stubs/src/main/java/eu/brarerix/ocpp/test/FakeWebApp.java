package eu.brarerix.ocpp.test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the HMI module on the serial line /dev/ttyAPP0. It runs on the second end of a
 * socat pseudo-terminal pair whose first end is linked at the program's port path:
 *
 *   socat -d -d pty,raw,echo=0,link=/dev/ttyAPP0 pty,raw,echo=0,link=<checkout>/target/ttyHMI
 *
 * A command "OAT+CMD=a,b" goes out as "OAT+CMD=" + three hex length digits + NUL + the fields,
 * each followed by NUL, then the CRC (MyUtil.ansi_crc16 over all but the last text byte, low
 * byte first). Replies "OR+CMD=" + length + NUL-separated fields + CRC are printed with the NULs
 * shown as commas.
 */
public class FakeWebApp {
    private final InputStream in;
    private final OutputStream out;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    public FakeWebApp(String ptyPath) throws IOException {
        in = new FileInputStream(ptyPath);
        out = new FileOutputStream(ptyPath);
        Thread reader = new Thread(this::readLoop, "FakeWebApp-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends "OAT+CMD=field,field,..." framed as WebAppSerialPort reads it. */
    public void send(String oatCommandText) throws IOException {
        byte[] frame = frame(oatCommandText);
        System.out.println("-> " + show(frame, frame.length - 2));
        out.write(frame);
        out.flush();
    }

    /** "OAT+CMD=field,field,..." as a frame: the text with its length field and NULs, then the CRC. */
    public static byte[] frame(String oatCommandText) {
        int eq = oatCommandText.indexOf('=');
        StringBuilder body = new StringBuilder("\0");
        for (String field : oatCommandText.substring(eq + 1).split(",", -1)) {
            body.append(field).append('\0');
        }
        String head = oatCommandText.substring(0, eq + 1);
        int len = head.length() + 3 + body.length();
        byte[] text = (head + String.format("%03x", len) + body).getBytes(StandardCharsets.ISO_8859_1);
        int crc = MyUtil.ansi_crc16(text, text.length - 1);
        byte[] frame = new byte[text.length + 2];
        System.arraycopy(text, 0, frame, 0, text.length);
        frame[text.length] = (byte) crc;
        frame[text.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    /** The next reply text (CRC removed, NULs as commas), or null on timeout. */
    public String receive(long timeoutMs) throws InterruptedException {
        return replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }

    private void readLoop() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                while (true) {
                    byte[] b = buf.toByteArray();
                    String s = new String(b, StandardCharsets.ISO_8859_1);
                    int start = s.indexOf("OR+");
                    int eq = start < 0 ? -1 : s.indexOf('=', start);
                    if (eq < 0 || s.length() < eq + 4) {
                        break;
                    }
                    int len = Integer.parseInt(s.substring(eq + 1, eq + 4), 16);
                    if (b.length < start + len + 2) {
                        break;
                    }
                    byte[] text = new byte[len];
                    System.arraycopy(b, start, text, 0, len);
                    int crc = (b[start + len] & 0xFF) | (b[start + len + 1] & 0xFF) << 8;
                    String reply = show(text, len);
                    if (crc != MyUtil.ansi_crc16(text, len)) {
                        System.out.println("<- bad CRC: " + reply);
                    } else {
                        System.out.println("<- " + reply);
                        replies.add(reply);
                    }
                    buf.reset();
                    buf.write(b, start + len + 2, b.length - start - len - 2);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("serial closed: " + e);
        }
    }

    private static String show(byte[] text, int len) {
        return new String(text, 0, len, StandardCharsets.ISO_8859_1).replace('\0', ',');
    }

    /** Args: path of the second socat end. Stdin lines "OAT+CMD=..." are sent. */
    public static void main(String[] args) throws Exception {
        FakeWebApp w = new FakeWebApp(args[0]);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.contains("=")) {
                w.send(line.trim());
            }
        }
        w.close();
    }
}
