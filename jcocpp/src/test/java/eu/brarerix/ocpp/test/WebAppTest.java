/*
 * Drives the gateway's HMI serial bridge from FakeWebApp on the sandbox pty, sending OAT+ commands
 * and reading OR+ replies. Commands the gateway forwards are checked as frame payloads on rig.ctl,
 * and the controller's answer frame is then fed back to see the resulting reply. ask, reply and
 * forwarded build on fields, which strips the length digits, and setUp waits until the bridge
 * answers at all. rig, web and GlobalConfig are shared by all tests, so values set in one test
 * stay for the next, and the GENSET checks depend on their own earlier steps.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.payload;
import static eu.brarerix.ocpp.test.GatewayRig.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.brarerix.ocpp.test.webappSetting.WAcpoItem;

/** The HMI module over serial: FakeWebApp on the sandbox's pty, the gateway's bridge on /dev/ttyAPP0. */
public class WebAppTest {
	static GatewayRig rig;
	static FakeWebApp web;
	/**
	 * With SANDBOX_DIR unset, string concatenation gives the path "null/ttyHMI".
	 */
	static final String PTY = System.getenv("SANDBOX_DIR") + "/ttyHMI";

	@BeforeClass
	public static void setUp() throws Exception {
		rig = new GatewayRig();
		web = new FakeWebApp(PTY);
		// the bridge starts with the first client; retry until its serial port answers
		String r = null;
		// Up to ten rounds: while the bridge or its client is missing it sleeps 200 ms, otherwise
		// it sends the query and waits 1.5 s, so setup gives up after at most 15 s.
		for (int i = 0; i < 10 && r == null; i++) {
			if (YKCClient.webAppSerialPort != null && YKCClient.webAppSerialPort.getYkcClient() != null) {
				web.send("OAT+GetAllConfig=?");
				r = web.receive(1500);
			} else
				Thread.sleep(200);
		}
		assertEquals("OR+GetAllConfig=1,", r == null ? null : fields(r));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		web.close();
		rig.close();
	}

	/** "OR+CMD=LLL,f1,f2," → "OR+CMD=f1,f2," */
	static String fields(String reply) {
		int eq = reply.indexOf('=');
		// Drops the four characters after '=', the three length digits and their comma:
		// "OR+X=012,a,b," gives "OR+X=a,b,". A reply without '=' gives eq = -1 and loses its first
		// four characters instead.
		return reply.substring(0, eq + 1) + reply.substring(eq + 5);
	}

	/** The next reply on the serial line, without its length digits */
	static String reply() throws Exception {
		String r = web.receive(3000);
		assertNotNull("no reply on the serial line", r);
		return fields(r);
	}

	static String ask(String command) throws Exception {
		web.send(command);
		return reply();
	}

	/** Sends an HMI command and returns the payload of the frame it makes the gateway send to the controller. */
	static byte[] forwarded(String command, int type) throws Exception {
		web.send(command);
		return payload(rig.ctl.receive(type, 3000));
	}

	/**
	 * One length byte then the ASCII bytes, so lp("1234") is {4,'1','2','3','4'}; the cast keeps
	 * only the low 8 bits, so lengths over 255 wrap.
	 */
	static byte[] lp(String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		return cat(new byte[] {(byte) b.length}, b);
	}

	@Test
	public void pinQueryIsAnsweredLocally() throws Exception {
		assertEquals("OR+NDPIN=0,", ask("OAT+NDPIN=?"));
	}

	@Test
	public void fourGInfoComesFromGlobalConfig() throws Exception {
		// Static fields read by the running gateway; they keep these values for later tests unless
		// another test or the NET set below changes them.
		GlobalConfig.Signal = "-85";
		GlobalConfig.IMEI = "861234567890123";
		GlobalConfig.WebappApn = "apn.test";
		// Reply fields in order: an empty first field, signal, IMEI and APN.
		assertEquals("OR+4GINFO=,-85,861234567890123,apn.test,", ask("OAT+4GINFO=?"));

		// a 4G set whose status output has no IMEI line (no status script here) leaves the IMEI empty
		assertEquals("OR+NET=0,", ask("OAT+NET=0,apn.x"));
		assertEquals("OR+4GINFO=,0,,apn.x,", ask("OAT+4GINFO=?"));
	}

	@Test
	public void helpIsAskedFromTheController() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+HELP=?", 0x13));
		rig.ctl.send(0x14, cat(lp("+4912345"), lp("help@example.com"), lp("CP0001"), lp("SN0001")));
		assertEquals("OR+HELP=4,+4912345,help@example.com,CP0001,SN0001,", reply());
	}

	@Test
	public void loginPasswordGoesToTheControllerAndItsVerdictBack() throws Exception {
		assertArrayEquals(lp("1234"), forwarded("OAT+LOGIN=1234", 0x19));
		rig.ctl.send(0x1A, new byte[] {1});
		assertEquals("OR+LOGIN=1,", reply());
	}

	@Test
	public void generalSettingIsAcknowledgedForwardedAndCommittedByTheReply() throws Exception {
		// Set 4 with value 125 goes out as the set number, a 2, and 125 as two big-endian bytes.
		assertArrayEquals(new byte[] {4, 2, 0, 125}, forwarded("OAT+GENSET=4,125", 0x1D));
		// The gateway acknowledges before the controller answers; the new value shows in the query
		// only after 0x1E byte 0 and a 300 ms pause for the gateway to handle it.
		assertEquals("OR+GENSET=0,", reply());
		rig.ctl.send(0x1E, new byte[] {0});
		Thread.sleep(300);
		// The -1 limit keeps trailing empty fields so the indexes stay fixed; f[0] still carries
		// the "OR+GENSET=" prefix joined to the first field.
		String[] f = ask("OAT+GENSET=?").split(",", -1);
		assertEquals("125", f[3]);

		// set number 0 sets all: time zone, date as OAT+GENSET=? gives it (19 chars, sent zero-padded to 20), modules and both currents
		byte[] all = forwarded("OAT+GENSET=0,8,2030-01-02 03:04:05,3,250,160", 0x1D);
		assertEquals(0, all[0]);
		// The date sits at offset 2, after the set number and one more byte, as 19 characters plus
		// a zero byte.
		assertEquals("2030-01-02 03:04:05\0", new String(all, 2, 20, StandardCharsets.US_ASCII));
		assertEquals("OR+GENSET=0,", reply());
		rig.ctl.send(0x1E, new byte[] {0});
		Thread.sleep(300);
		f = ask("OAT+GENSET=?").split(",", -1);
		assertEquals("OR+GENSET=8", f[0]);
		assertEquals("3", f[2]);
		assertEquals("250", f[3]);
		assertEquals("160", f[4]);

		// a set the controller refuses leaves the old value
		forwarded("OAT+GENSET=5,77", 0x1D);
		assertEquals("OR+GENSET=0,", reply());
		// Byte 1 in 0x1E refuses the set, so field 4 keeps the 160 set earlier in this same test.
		rig.ctl.send(0x1E, new byte[] {1});
		Thread.sleep(300);
		assertEquals("160", ask("OAT+GENSET=?").split(",", -1)[4]);
	}

	@Test
	public void offlineQueryIsAnsweredByFrame5A() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+SETOFFLINE=?", 0x59));
		rig.ctl.send(0x5A, new byte[] {1});
		assertEquals("OR+SETOFFLINE=1,", reply());
	}

	@Test
	public void statusIsAskedFromTheController() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+STATUS=?", 0x15));
		rig.ctl.send(0x16, new byte[] {2, 0, 1, 1, 1, 3});
		assertEquals("OR+STATUS=2,0,1,1,1,3,", reply());
	}

	@Test
	public void infoIsAskedFromTheController() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+INFO=?", 0x1F));
		// The model travels as a fixed 20-byte field while the other three are length-prefixed;
		// the reply shows all four as plain text.
		rig.ctl.send(0x20, cat(str("DC_150", 20), lp("SN0001"), lp("CP0001"), lp("D01")));
		assertEquals("OR+INFO=DC_150,SN0001,CP0001,D01,", reply());
	}

	@Test
	public void netQueryWithoutNetworkScriptsGivesTheFallback() throws Exception {
		GlobalConfig.webappType = "0";
		GlobalConfig.IMEI = "861234567890123";
		web.send("OAT+NET=?");
		String r = web.receive(8000); // two 2 s script waits
		assertNotNull("no reply on the serial line", r);
		assertEquals("OR+NET=1,,0,0.0.0.0,0.0.0.0,0.0.0.0,8.8.8.8,861234567890123,", fields(r));
	}

	@Test
	public void netSetIsAnsweredLocallyAndNotForwarded() throws Exception {
		File dir = new File("/usr/local/ccs/eatonO");
		dir.mkdirs();
		// The scripts are written rw-r--r-- so that the mode check at the end shows the gateway
		// itself changed them.
		Path[] scripts = {new File(dir, "switchDHCPForEaton.sh").toPath(), new File(dir, "switchNetForEaton.sh").toPath()};
		for (Path p : scripts) {
			Files.write(p, "exit 0\n".getBytes(StandardCharsets.US_ASCII));
			Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-r--r--"));
		}
		assertEquals("OR+NET=0,", ask("OAT+NET=1,,0"));
		// A 0x4B frame within 100 ms would mean the set was forwarded.
		assertNull("network set reached the controller", rig.ctl.receive(0x4B, 100));
		// the scripts it runs are made executable, and writable by their owner only
		for (Path p : scripts)
			assertEquals(p.toString(), "rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(p)));
	}

	@Test
	public void cpoIsSetQueriedAndListed() throws Exception {
		WAcpoItem.wACpoItem(null, null, null, null);
		assertArrayEquals(lp("CPO1"), forwarded("OAT+CPOS=CPO1", 0x47));
		// The 0x48 answer carries two single-byte numbers, then the URL and the password, which
		// the query reply lists in that order.
		rig.ctl.send(0x48, cat(new byte[] {1, 2}, lp("ws://a/ocpp"), lp("pwA")));
		assertEquals("OR+CPOS=1,2,ws://a/ocpp,pwA,", ask("OAT+CPOS=CPO1"));
		// A set sends the CPO name, the two numbers as single bytes, and the URL and password
		// length-prefixed, as frame 0x45 rather than the query's 0x47.
		assertArrayEquals(cat(lp("CPO2"), new byte[] {0, 3}, lp("ws://b/ocpp"), lp("pwB")),
				forwarded("OAT+CPOS=CPO2,0,3,ws://b/ocpp,pwB", 0x45));
		assertEquals("OR+CPOS=0,", reply());
		rig.ctl.send(0x46, new byte[] {0});
		// the list's selected entry is fetched with 0x47 and shown by OAT+CPOLIST
		rig.ctl.send(0x56, cat(new byte[] {2}, lp("1"), lp("CPO1"), lp("2"), lp("CPO2")));
		assertArrayEquals(lp("CPO2"), payload(rig.ctl.receive(0x47, 3000)));
		assertEquals("OR+CPOLIST=2,CPO2,", ask("OAT+CPOLIST=?"));
		// No 0x48 answers this fetch, so these values are expected from the 0x45 set that 0x46
		// byte 0 confirmed.
		assertEquals("OR+CPOS=0,3,ws://b/ocpp,pwB,", ask("OAT+CPOS=CPO2"));

		// a set with an empty status field is acknowledged but cannot be sent; the line keeps answering
		assertEquals("OR+CPOS=0,", ask("OAT+CPOS=CPO3,,1,ws://c/ocpp,pwC"));
		assertEquals("OR+NDPIN=0,", ask("OAT+NDPIN=?"));
	}

	@Test
	public void wifiApIsAskedAndSetThroughTheController() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+SETAP=?", 0x4F));
		rig.ctl.send(0x50, cat(lp("EVSE-AP"), lp("secret12")));
		assertEquals("OR+SETAP=EVSE-AP,secret12,", reply());
		assertArrayEquals(cat(lp("NEW-AP"), lp("secret34")), forwarded("OAT+SETAP=NEW-AP,secret34", 0x4D));
		rig.ctl.send(0x4E, new byte[] {1});
		assertEquals("OR+SETAP=1,", reply());
	}

	@Test
	public void passwordChangeGoesToTheController() throws Exception {
		assertArrayEquals(cat(lp("1234"), lp("5678")), forwarded("OAT+REPWD=1234,5678", 0x17));
		rig.ctl.send(0x18, new byte[] {0});
		assertEquals("OR+REPWD=0,", reply());
	}

	@Test
	public void resetGoesToTheController() throws Exception {
		assertArrayEquals(lp("1234"), forwarded("OAT+RESET=1234", 0x43));
		rig.ctl.send(0x44, new byte[] {1});
		assertEquals("OR+RESET=1,", reply());
	}

	@Test
	public void sysInfoIsShownFrom52AndSetThroughTheController() throws Exception {
		rig.ctl.send(0x52, cat(lp("DC_150"), lp("SN0001"), lp("C1.0"), lp("H2.0"), lp("S3.0")));
		// The serial number in the reply is GlobalConfig.chargeBoxSN, not the SN0001 sent in 0x52.
		assertEquals("OR+SYSINFO=DC_150," + GlobalConfig.chargeBoxSN + ",C1.0,H2.0,S3.0,", ask("OAT+SYSINFO=?"));
		assertArrayEquals(cat(lp("DC_180"), lp("SN0002"), lp("C1.1"), lp("H2.1"), lp("S3.1")),
				forwarded("OAT+SYSINFO=DC_180,SN0002,C1.1,H2.1,S3.1", 0x53));
		rig.ctl.send(0x54, new byte[] {0});
		// The reply is named SetSysInfo, not SYSINFO as in the command.
		assertEquals("OR+SetSysInfo=0,", reply());
	}

	@Test
	public void superVersionFlagIsAskedAndSetThroughTheController() throws Exception {
		assertArrayEquals(new byte[] {0}, forwarded("OAT+SS=?", 0x5B));
		rig.ctl.send(0x5C, new byte[] {1});
		assertEquals("OR+SETSS=1,", reply());
		assertArrayEquals(new byte[] {0}, forwarded("OAT+SETSS=0", 0x5D));
		rig.ctl.send(0x5E, new byte[] {2});
		assertEquals("OR+SETSS=2,", reply());
	}

	@Test
	public void frameWithBadCrcIsIgnored() throws Exception {
		byte[] bad = FakeWebApp.frame("OAT+GetAllConfig=?");
		// The last two bytes are flipped so the CRC check fails; the frame goes straight to the
		// pty, bypassing web.send.
		bad[bad.length - 2] ^= 0x5A;
		bad[bad.length - 1] ^= 0x5A;
		try (FileOutputStream out = new FileOutputStream(PTY)) {
			out.write(bad);
		}
		Thread.sleep(300);
		assertEquals("OR+GetAllConfig=1,", ask("OAT+GetAllConfig=?"));
		// The extra 1 s read shows the bad frame got no late answer after the good one's.
		assertNull("the bad frame was answered", web.receive(1000));
	}

	@Test
	public void framesSplitAcrossReadsOrSharingOneAreAllAnswered() throws Exception {
		byte[] a = FakeWebApp.frame("OAT+NDPIN=?"), b = FakeWebApp.frame("OAT+GetAllConfig=?");
		try (FileOutputStream out = new FileOutputStream(PTY)) {
			// Eight bytes, a 300 ms pause, then the rest of a with all of b in one write: the
			// bridge must join a frame across reads and split two frames out of a single read.
			out.write(a, 0, 8);
			Thread.sleep(300);
			out.write(cat(Arrays.copyOfRange(a, 8, a.length), b));
		}
		assertEquals("OR+NDPIN=0,", reply());
		assertEquals("OR+GetAllConfig=1,", reply());
	}
}
