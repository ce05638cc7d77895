package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.ChargerToCentralTest.heartbeat;
import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.core.BootNotificationRequest;

/** The charge point's central-system link as the controller steers it: heartbeat feeMode and frame 0x05. */
public class ConnectionTest {
	private static final String PASSWORD = "basic-auth-pw-0123"; // the library admits 16-20 bytes
	private GatewayRig rig;
	private String savedProfile, savedPassword;

	/** A rig per test: frame 0x05 leaves the charge point on another central system with other credentials. */
	@Before
	public void startRig() throws Exception {
		savedProfile = GlobalConfig.secureProfile;
		savedPassword = GlobalConfig.basicAuthPW;
		rig = new GatewayRig();
		rig.bringOnline();
	}

	@After
	public void stopRig() throws Exception {
		rig.close();
		GlobalConfig.secureProfile = savedProfile;
		GlobalConfig.basicAuthPW = savedPassword;
	}

	@Test
	public void heartbeatFeeModeDropsAndRestoresTheCentralSystemLink() throws Exception {
		// OCPP flag 1, net type 9 (none set yet), net status 0, OTA status 2
		assertArrayEquals(new byte[] {1, 9, 0, 2}, heartbeat(rig, 0));
		for (int feeMode = 1; feeMode <= 2; feeMode++) {
			assertEquals(0, heartbeat(rig, feeMode)[0]);
			assertFalse(rig.cp.needConnect);
			Thread.sleep(500); // the worker must not connect again
			assertEquals(WsConnectStatus.Closed, rig.cp.getConnectStatus());
			heartbeat(rig, 0);
			waitFor(rig.cp::isCsAvilable);
		}
		assertEquals(1, heartbeat(rig, 0)[0]);
	}

	/** A new URL (with security profile 1 and the right password) reconnects there; a new, wrong password reconnects and is refused. */
	@Test
	public void frame05NewUrlOrPasswordReconnectsWithBasicAuth() throws Exception {
		FakeCentralSystem cs2 = new FakeCentralSystem(FakeCentral.serverType.JSON);
		cs2.setPassword(PASSWORD);
		int port = GatewayRig.freePort();
		cs2.start("127.0.0.1", port);
		try {
			String url = "ws://127.0.0.1:" + port;
			rig.ctl.send(0x05, frame05(url, 1, PASSWORD));
			Request r = cs2.requests.poll(20, TimeUnit.SECONDS);
			assertTrue("BootNotification at the new central system", r instanceof BootNotificationRequest);
			waitFor(rig.cp::isCsAvilable);

			cs2.requests.clear();
			rig.ctl.send(0x05, frame05(url, 1, "wrong-password-0123"));
			waitFor(() -> !rig.cp.isCsAvilable()); // the changed password drops the link
			Thread.sleep(1000); // the attempt with the wrong password
			assertFalse(rig.cp.isCsAvilable());
			for (Request q : cs2.requests)
				assertFalse("refused", q instanceof BootNotificationRequest);
		} finally {
			cs2.stop();
		}
	}

	/** Frame 0x05 as parseMsg05 reads it (127-byte URL field, as CrvCode is 1); DHCP, no MAC, net type 9. */
	private static byte[] frame05(String url, int securityProfile, String password) {
		byte[] pw = password.getBytes(StandardCharsets.US_ASCII);
		String now = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
		return cat(new byte[] {(byte) url.length()}, str(url, 127), new byte[1 + 12 + 4 + 6], // DHCP, addresses, DNS, MAC
				new byte[] {(byte) securityProfile, 0, (byte) pw.length}, pw, new byte[2], // password, no CPO name
				str(now, 20), new byte[] {9, 0, 0}, new byte[4]); // net type, no APN, set-net flag, DNS2
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}
}
