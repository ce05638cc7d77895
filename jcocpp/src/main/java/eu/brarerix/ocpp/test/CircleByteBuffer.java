package eu.brarerix.ocpp.test;

/**
 * Ring buffer of received controller bytes. getOneFrame() cuts one whole frame (0x68, length L,
 * L + 5 bytes in all) out of it. On overflow the oldest bytes are dropped.
 */
public class CircleByteBuffer {
    private final byte[] buf = new byte[4096];
    private int head = 0;
    private int count = 0;

    public void storeData(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            if (count == buf.length) {
                head = (head + 1) % buf.length;
                count--;
            }
            buf[(head + count) % buf.length] = data[i];
            count++;
        }
    }

    private byte at(int i) {
        return buf[(head + i) % buf.length];
    }

    /**
     * Drops bytes up to the next 0x68, then returns the frame starting there once all of it is in,
     * else null.
     */
    public byte[] getOneFrame() {
        while (count > 0 && at(0) != 0x68) {
            head = (head + 1) % buf.length;
            count--;
        }
        if (count < 3) {
            return null;
        }
        int total = ((at(1) & 0xFF) << 8 | (at(2) & 0xFF)) + 5;
        if (count < total) {
            return null;
        }
        byte[] frame = new byte[total];
        for (int i = 0; i < total; i++) {
            frame[i] = at(i);
        }
        head = (head + total) % buf.length;
        count -= total;
        return frame;
    }
}
