/*
 * Builds and validates binary frames for the controller link. Each build_ method calls initmsg to
 * reset the buffer and write the header with a new sequence number and the frame type. It then
 * appends its payload at msglength and ends with fillLengthAndCrc, which writes the length field
 * and appends the CRC; because the length and CRC cover only what was written before that call, it
 * must come last. Builders return the whole 1024-byte buffer, so the frame size is msglength, and
 * each build overwrites the previous frame in the same instance. Received frames are copied in
 * through the two-argument constructor and checked with isPrivateMessage.
 */
package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One controller frame: 0x68, length L (2 bytes, big-endian, counting byte 3 to the end of the
 * payload), sequence number (2), 0, frame type, payload from byte Data, CRC (low byte first)
 * over byte 0 to the end of the payload.
 */
public class YKCMessage {
    /**
     * Offset of the first payload byte; header bytes 0 to 6 come before it.
     */
    protected static final int Data = 7;
    /**
     * Shared by every instance in the process, so consecutive frames get increasing numbers
     * whichever instance builds them; initmsg keeps only the low 16 bits, so 65536 is sent as 0.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    public byte[] msg;
    public int msglength;

    public YKCMessage() {
        msg = new byte[1024];
        msglength = 0;
    }

    // The read loop reuses buf, so the frame is copied.
    public YKCMessage(byte[] buf, int length) {
        // Sized to at least Data bytes so getFrameType can read byte 6 even from a frame shorter
        // than the header.
        msg = new byte[Math.max(length, Data)];
        System.arraycopy(buf, 0, msg, 0, length);
        msglength = length;
    }

    /**
     * Resets msglength to Data, discarding anything written earlier; bytes 1 and 2 stay unset
     * until fillLengthAndCrc.
     */
    protected void initmsg(byte msid) {
        int seq = sequence.incrementAndGet() & 0xFFFF;
        msg[0] = 0x68;
        msg[3] = (byte) (seq >> 8);
        msg[4] = (byte) seq;
        msg[5] = 0;
        msg[6] = msid;
        msglength = Data;
    }

    protected void fillLengthAndCrc() {
        // L counts from byte 3, so it excludes the start byte and the two length bytes. For a
        // one-byte payload msglength is 8 and L is 5; the CRC covers bytes 0 to 7 and the finished
        // frame is 10 bytes.
        int len = msglength - 3;
        msg[1] = (byte) (len >> 8);
        msg[2] = (byte) len;
        int crc = MyUtil.ansi_crc16(msg, msglength);
        msg[msglength++] = (byte) crc;
        msg[msglength++] = (byte) (crc >> 8);
    }

    public byte[] getMsg() {
        return msg;
    }

    public int getFrameType() {
        return msg[6] & 0xFF;
    }

    /**
     * The length field L, not the frame size.
     */
    public int getMsglength() {
        // The whole frame is L + 5 bytes: the three bytes before byte 3 plus the two CRC bytes.
        return (msg[1] & 0xFF) * 256 + (msg[2] & 0xFF);
    }

    public boolean isPrivateMessage() {
        // Nine bytes is the smallest frame, a header with no payload plus CRC. Requiring L + 5 to
        // equal the received size rejects truncated or joined frames before the CRC is computed.
        if (msglength < 9 || msg[0] != 0x68 || getMsglength() + 5 != msglength) {
            return false;
        }
        int crc = (msg[msglength - 2] & 0xFF) | (msg[msglength - 1] & 0xFF) << 8;
        return MyUtil.ansi_crc16(msg, msglength - 2) == crc;
    }

    private void putInt(int value) {
        msg[msglength++] = (byte) (value >> 24);
        msg[msglength++] = (byte) (value >> 16);
        msg[msglength++] = (byte) (value >> 8);
        msg[msglength++] = (byte) value;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    // Fixed-width field, NUL-padded; null is written as "".
    private void putString(String value, int width) {
        // Uses the platform default charset; a longer value is cut to width, and "AB" in a width
        // of 4 becomes 'A', 'B', 0, 0.
        byte[] bytes = value == null ? new byte[0] : value.getBytes();
        for (int i = 0; i < width; i++) {
            msg[msglength++] = i < bytes.length ? bytes[i] : 0x00;
        }
    }

    public byte[] build_04_heardConf(byte ocppStatus) {
        initmsg((byte) 0x04);
        msg[msglength++] = ocppStatus;
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_04_heardConf(byte ocppStatus, byte netType, byte netStatus, byte ywStatus) {
        initmsg((byte) 0x04);
        msg[msglength++] = ocppStatus;
        msg[msglength++] = netType;
        msg[msglength++] = netStatus;
        msg[msglength++] = ywStatus;
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_06_updateNetConfig(String ip, String mask, String gw, String dns) {
        initmsg((byte) 0x06);
        // Always appends 16 bytes, four per address. An address that is null, lacks exactly four
        // parts or has a part outside 0 to 255 is sent as four zero bytes, never partly filled.
        for (String quad : new String[]{ip, mask, gw, dns}) {
            byte[] addr = new byte[4];
            try {
                String[] parts = quad.trim().split("\\.");
                if (parts.length == 4) {
                    for (int i = 0; i < 4; i++) {
                        int v = Integer.parseInt(parts[i]);
                        if (v < 0 || v > 255) {
                            throw new NumberFormatException(quad);
                        }
                        addr[i] = (byte) v;
                    }
                }
            } catch (Exception e) {
                addr = new byte[4];    // unparsable: 0.0.0.0
            }
            System.arraycopy(addr, 0, msg, msglength, 4);
            msglength += 4;
        }
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_0F_4gModelInfo() {
        String signal = MyUtil.execLinuxCmd(CommandUtil.get4Gsignal);
        String iccid = MyUtil.execLinuxCmd(CommandUtil.get4GIccId);
        String imei = MyUtil.execLinuxCmd(CommandUtil.get4GIMEI);
        // The shell commands run before initmsg, so their output is ready when the payload is
        // written. The payload is 20 + 1 + 25 + 25 = 71 bytes, and the signal value keeps only its
        // low 8 bits.
        initmsg((byte) 0x0F);
        putString(trimmed(GlobalConfig.model4g), 20);
        msg[msglength++] = (byte) MyUtil.StringToInt(trimmed(signal), 0);
        putString(trimmed(iccid), 25);
        putString(trimmed(imei), 25);
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_34_RemoteStartCharge(int connectorId, String idTag, ChargingProfile profile) {
        byte[] encodedProfile = null;
        int profileLength = 0;
        if (profile != null) {
            // The profile is encoded as build_B8 does, after its connectorId and before its CRC.
            CustomizeMsg b8 = new CustomizeMsg(1024);
            b8.build_B8_setChargingProfile(new SetChargingProfileRequest(connectorId, profile));
            encodedProfile = b8.getMsg();
            // Drops the two CRC bytes and the first Data + 1 bytes (header plus connectorId) of
            // the B8 frame; a 30-byte B8 frame yields 20 profile bytes, copied from its offset 8.
            profileLength = b8.msglength - 2 - (Data + 1);
        }
        initmsg((byte) 0x34);
        // Payload: connectorId (1 byte), idTag (20), a flag that is 1 only when profile bytes
        // follow, then those bytes.
        msg[msglength++] = (byte) connectorId;
        putString(idTag, 20);
        msg[msglength++] = (byte) (profile != null ? 1 : 0);
        if (encodedProfile != null) {
            System.arraycopy(encodedProfile, Data + 1, msg, msglength, profileLength);
            msglength += profileLength;
        }
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_36_RemoteStopCharge(int transactionId) {
        initmsg((byte) 0x36);
        // transactionId is sent as 4 bytes, big-endian.
        putInt(transactionId);
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_38_transactionConf(byte[] chargePointID, byte result) {
        initmsg((byte) 0x38);
        // The ID bytes are copied as given, with no fixed width, so the result byte sits right
        // after them.
        System.arraycopy(chargePointID, 0, msg, msglength, chargePointID.length);
        msglength += chargePointID.length;
        msg[msglength++] = result;
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_E4_OTA(byte status) {
        initmsg((byte) 0xE4);
        msg[msglength++] = status;
        fillLengthAndCrc();
        return msg;
    }

    public byte[] build_E6_READ(byte result) {
        initmsg((byte) 0xE6);
        msg[msglength++] = result;
        fillLengthAndCrc();
        return msg;
    }
}
