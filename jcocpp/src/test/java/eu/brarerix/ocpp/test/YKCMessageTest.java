/*
 * Checks YKCMessage frames byte by byte: the CRC against fixed check values, the heartbeat and
 * remote-start layouts, and parsing and rejection of received frames. It also checks
 * CircleByteBuffer's cutting of a byte stream into whole frames. Frames are built with the build_
 * methods and read back through the (byte[], int) constructor, and frame trims the message buffer
 * to msglength.
 */
package eu.brarerix.ocpp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.core.ChargingProfileKindType;
import eu.brarerix.ocpp.model.core.ChargingProfilePurposeType;
import eu.brarerix.ocpp.model.core.ChargingRateUnitType;
import eu.brarerix.ocpp.model.core.ChargingSchedule;
import eu.brarerix.ocpp.model.core.ChargingSchedulePeriod;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.Test;

public class YKCMessageTest {

    private static byte[] frame(YKCMessage m) {
        // getMsg can be longer than the frame; msglength bytes are the whole frame including its
        // CRC.
        return Arrays.copyOf(m.getMsg(), m.msglength);
    }

    @Test
    public void builtFrameHasLengthAndCrcAndAWrongCrcIsRejected() {
        // CRC check value and the protocol's example frames 68 00 05 00 01 00 04 01 85 2c (sequence 1)
        // and 68 00 05 00 00 00 04 01 84 d0 (sequence 0)
        assertEquals(0x4B37, MyUtil.ansi_crc16("123456789".getBytes(), 9));
        // The CRC is stored low byte first: the frame ending 85 2c has CRC 0x2C85.
        assertEquals(0x2C85, MyUtil.ansi_crc16(new byte[]{0x68, 0, 5, 0, 1, 0, 4, 1}, 8));
        assertEquals(0xD084, MyUtil.ansi_crc16(new byte[]{0x68, 0, 5, 0, 0, 0, 4, 1}, 8));

        YKCMessage sent = new YKCMessage();
        sent.build_04_heardConf((byte) 1, (byte) 2, (byte) 1, (byte) 0);
        byte[] f = frame(sent);
        // 13 bytes: 0x68, a big-endian length of 8 covering bytes 3 to 10, then the two CRC bytes.
        assertEquals(13, f.length);
        assertEquals(0x68, f[0]);
        assertEquals(8, (f[1] & 0xFF) << 8 | (f[2] & 0xFF));
        assertEquals(0, f[5]);
        // Byte 6 is the frame type 0x04, followed by the four build arguments in order.
        assertArrayEquals(new byte[]{4, 1, 2, 1, 0}, Arrays.copyOfRange(f, 6, 11));
        int crc = MyUtil.ansi_crc16(f, 11);
        assertEquals((byte) crc, f[11]);
        assertEquals((byte) (crc >> 8), f[12]);

        // received frame: copied, so reusing the read buffer does not change it
        byte[] readBuf = Arrays.copyOf(f, 1024);
        YKCMessage recv = new YKCMessage(readBuf, f.length);
        Arrays.fill(readBuf, (byte) 0);
        assertTrue(recv.isPrivateMessage());
        assertEquals(0x04, recv.getFrameType());
        assertEquals(8, recv.getMsglength());

        // A single flipped CRC bit is enough to reject; the flip is undone before the length case.
        f[11] ^= 0x01;
        assertFalse(new YKCMessage(f, f.length).isPrivateMessage());
        f[11] ^= 0x01;
        assertFalse("length field must match the size", new YKCMessage(f, f.length - 1).isPrivateMessage());

        // a frame type above 0x7F comes back as an int, as parseMessage's switch expects
        YKCMessage ota = new YKCMessage();
        ota.build_E4_OTA((byte) 0);
        // Read as a signed byte, 0xE4 would be -28; getFrameType must give 228.
        assertEquals(0xE4, new YKCMessage(ota.getMsg(), ota.msglength).getFrameType());
    }

    @Test
    public void remoteStartCarriesIdTagAndProfileAsSetChargingProfileEncodesIt() {
        ChargingSchedule schedule = new ChargingSchedule(ChargingRateUnitType.W,
                new ChargingSchedulePeriod[]{new ChargingSchedulePeriod(0, 7400.0)});
        ChargingProfile profile = new ChargingProfile(12, 0, ChargingProfilePurposeType.TxProfile,
                ChargingProfileKindType.Absolute, schedule);
        // 05:04:05 at +02:00 is sent as the 20-character UTC form
        profile.setValidFrom(ZonedDateTime.of(2024, 1, 2, 5, 4, 5, 0, ZoneOffset.ofHours(2)));

        YKCMessage m = new YKCMessage();
        m.build_34_RemoteStartCharge(2, "TAG1", profile);
        byte[] f = frame(m);
        assertTrue(new YKCMessage(f, f.length).isPrivateMessage());
        assertEquals(0x34, f[6]);
        // Byte 7 is the connector, then the idTag zero-padded to 20 bytes, then a flag that is 1
        // with a profile and 0 without, as the last lines check.
        assertEquals(2, f[7]);
        assertArrayEquals(Arrays.copyOf("TAG1".getBytes(), 20), Arrays.copyOfRange(f, 8, 28));
        assertEquals(1, f[28]);
        int p = 29;
        // The profile starts at byte 29 with its id 12 as four big-endian bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 12}, Arrays.copyOfRange(f, p, p + 4));
        assertEquals(2, f[p + 9]);       // purpose TxProfile
        assertEquals("2024-01-02T03:04:05Z", new String(f, p + 12, 20));
        assertArrayEquals(new byte[20], Arrays.copyOfRange(f, p + 32, p + 52));   // no validTo
        // then duration (4), startSchedule (20), unit, period count, one period, min rate
        assertEquals(1, f[p + 76]);      // unit W
        assertEquals(1, f[p + 77]);
        // 7400 W is sent times ten, 74000 = 0x00012110, as four big-endian bytes.
        assertArrayEquals(new byte[]{0, 1, 0x21, 0x10}, Arrays.copyOfRange(f, p + 82, p + 86));   // limit 7400 x 10
        assertEquals(p + 91 + 2, f.length);

        YKCMessage noProfile = new YKCMessage();
        noProfile.build_34_RemoteStartCharge(1, "TAG1", null);
        // Without a profile the frame stops after the flag: six header bytes, type, connector, the
        // 20-byte tag, the flag and two CRC bytes make 31.
        assertEquals(9 + 22, noProfile.msglength);
        assertEquals(0, noProfile.getMsg()[28]);
    }

    @Test
    public void circleByteBufferCutsOneWholeFrameAtATime() {
        YKCMessage a = new YKCMessage();
        a.build_36_RemoteStopCharge(7);
        YKCMessage b = new YKCMessage();
        b.build_E6_READ((byte) 0);
        byte[] fa = frame(a);
        byte[] fb = frame(b);

        CircleByteBuffer buffer = new CircleByteBuffer();
        buffer.storeData(new byte[]{0x01, 0x02}, 2);          // leading garbage
        buffer.storeData(fa, 5);                               // part of frame a
        // The two leading bytes cannot start a frame, and five bytes of a are not yet a whole
        // frame, so nothing is returned.
        assertNull(buffer.getOneFrame());

        byte[] rest = new byte[fa.length - 5 + fb.length];
        System.arraycopy(fa, 5, rest, 0, fa.length - 5);
        System.arraycopy(fb, 0, rest, fa.length - 5, fb.length);
        buffer.storeData(rest, rest.length);                   // rest of a, then all of b
        // Once frames are complete, each call returns exactly one, in arrival order, and then null
        // when none is whole.
        assertArrayEquals(fa, buffer.getOneFrame());
        assertArrayEquals(fb, buffer.getOneFrame());
        assertNull(buffer.getOneFrame());
    }
}
