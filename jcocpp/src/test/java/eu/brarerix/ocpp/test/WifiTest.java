/*
 * Checks the Wi-Fi path: frame 0x09 from the controller makes the gateway talk to FakeWifiModule
 * on WIFIUDP.PORT, and its 0x0A answer carries the SSID and fixed network settings, which report
 * checks byte by byte. A separate test asks for 4G info with 0x0E and checks the 0x0F layout. The
 * rig is shared by the class, while each test gets its own module.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.payload;
import static eu.brarerix.ocpp.test.GatewayRig.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wi-Fi credentials (0x09 → module → 0x0A) against FakeWifiModule, and 4G module info (0x0E → 0x0F). */
public class WifiTest {
	static GatewayRig rig;
	/**
	 * JUnit creates a new test object per test, so this starts null each time and the setup loop
	 * always builds a module.
	 */
	FakeWifiModule wifi;

	@BeforeClass
	public static void setUp() throws Exception {
		rig = new GatewayRig();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		rig.close();
	}

	/** A fresh module per test; the previous one's port is freed only once its reader thread leaves receive. */
	@Before
	public void startModule() throws Exception {
		// Up to 51 attempts 100 ms apart, about 5 s, before the BindException is rethrown.
		for (int i = 0; wifi == null; i++) {
			try {
				wifi = new FakeWifiModule(WIFIUDP.PORT);
			} catch (BindException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopModule() {
		wifi.close();
	}

	static byte[] lp(String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		return cat(new byte[] {(byte) b.length}, b);
	}

	/** Sends 0x09 and returns the 0x0A payload from its SSID length on, checking the fixed tail after the SSID. */
	static String report(byte[] frame09, int encryption) throws Exception {
		rig.ctl.send(0x09, frame09);
		byte[] p = payload(rig.ctl.receive(0x0A, 10000));
		int n = p[0];
		// Layout: length n, the SSID, an encryption byte, six fixed bytes, one byte, then 16
		// bytes; for "HomeNet" that is 1+7+1+6+1+16 = 32.
		assertEquals(1 + n + 1 + 6 + 1 + 16, p.length);
		assertEquals(encryption, p[1 + n]);
		assertArrayEquals(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55}, Arrays.copyOfRange(p, 2 + n, 8 + n));
		assertEquals(60, p[8 + n]);
		assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 16, 100, (byte) 255, (byte) 255, (byte) 255, 0,
				(byte) 192, (byte) 168, 16, 1, (byte) 192, (byte) 168, 16, 1}, Arrays.copyOfRange(p, 9 + n, p.length));
		return new String(p, 1, n, StandardCharsets.US_ASCII);
	}

	@Test
	public void settingsGoToTheModuleAndItsConfigurationIsReported() throws Exception {
		// The 0x09 payload is 1, the length-prefixed SSID, encryption 3 and the length-prefixed
		// password; a lone 0, as in the next test, only queries.
		assertEquals("HomeNet", report(cat(new byte[] {1}, lp("HomeNet"), new byte[] {3}, lp("secret12")), 3));
	}

	@Test
	public void withoutSettingsTheModuleIsOnlyQueried() throws Exception {
		assertEquals("", report(new byte[] {0}, 0));
	}

	@Test
	public void fourGModuleInfoIsReported() throws Exception {
		rig.ctl.send(0x0E, new byte[] {0});
		byte[] p = payload(rig.ctl.receive(0x0F, 5000));
		// 71 bytes of fixed-width fields, all empty or zero here.
		assertEquals(20 + 1 + 25 + 25, p.length);
		assertEquals("", text(p, 0, 20));
		assertEquals(0, p[20]);
		assertEquals("", text(p, 21, 25));
		assertEquals("", text(p, 46, 25));
	}
}
