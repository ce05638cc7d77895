/*
 * Tests the OTA link end to end: a FakeOtaServer websocket server and a GatewayRig with its fake
 * controller are started once for the class, and each test drives the gateway from both sides. The
 * link() helper sends 0xE3 from the controller, waits for 0xE4 and then for the first heartbeat,
 * while next() pulls JSON the server received by type and open() and onlyConnection() watch the
 * server's connections. The rig, the server and GlobalConfig are static state shared by every
 * test, so each test starts with link(), which clears the queue and checks that only one
 * connection is open. One test instead runs the gateway as its own process on port 2404.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The OTA platform client (OtaClient) between FakeOtaServer and the controller. */
public class OtaTest {
	/**
	 * Shared by all tests for the whole class, so a connection or setting left by one test is
	 * still there for the next.
	 */
	static GatewayRig rig;
	static FakeOtaServer ota;

	@BeforeClass
	public static void start() throws Exception {
		// The port is chosen first because the same number goes into both the server address and
		// the test URL.
		int port = GatewayRig.freePort();
		ota = new FakeOtaServer(new InetSocketAddress("127.0.0.1", port));
		ota.start();
		// link() puts a different URL in 0xE3 and still expects the connection to arrive on this
		// server.
		GlobalConfig.YWTestURL = "ws://127.0.0.1:" + port;
		rig = new GatewayRig();
		rig.bringOnline(); // 0x01 carries the firmware version C1-O2-C3-H4-X5
	}

	@AfterClass
	public static void stop() throws Exception {
		// Either field can still be null here if start() threw before assigning it.
		if (rig != null)
			rig.close();
		if (ota != null)
			ota.stop(1000);
	}

	/** Sends 0xE3 (on, URL, code, SN, model), waits for 0xE4 and returns the first heartbeat on one open connection. */
	static JsonObject link() throws Exception {
		// Clearing the queue makes the later next(1) return a heartbeat from this link, not one
		// left over from an earlier test.
		ota.received.clear();
		rig.ctl.send(0xE3, cat(new byte[] {0}, field("ws://ignored"), field("CODE1"), field("SN-OTA"), field("DC 150")));
		assertArrayEquals(new byte[] {0}, payload(rig.ctl.receive(0xE4, 5000)));
		// Fails if an earlier link is still open alongside the new one.
		onlyConnection();
		return next(1);
	}

	static byte[] field(String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		// One length byte, then the ASCII bytes: "CODE1" becomes {5, 'C', 'O', 'D', 'E', '1'}; the
		// cast wraps lengths over 255.
		return cat(new byte[] {(byte) b.length}, b);
	}

	static List<WebSocket> open() {
		List<WebSocket> l = new ArrayList<>();
		for (WebSocket c : ota.getConnections())
			if (c.isOpen())
				l.add(c);
		return l;
	}

	static WebSocket onlyConnection() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 s; the error reports how many connections were open at the
		// end.
		for (List<WebSocket> l; System.currentTimeMillis() < end; Thread.sleep(20))
			if ((l = open()).size() == 1)
				return l.get(0);
		throw new AssertionError("open OTA connections: " + open().size());
	}

	/** The next text of the given type the OTA server received (skipping others), or fails. */
	static JsonObject next(int type) throws Exception {
		return next(type, 5000);
	}

	static JsonObject next(int type, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Each message of another type is taken off the queue and dropped, so a later call cannot
		// see it; poll returns null only when the time left runs out.
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			String s = ota.received.poll(left, TimeUnit.MILLISECONDS);
			JsonObject o = s == null ? null : new Gson().fromJson(s, JsonObject.class);
			if (o != null && o.get("type").getAsInt() == type)
				return o;
		}
		throw new AssertionError("no type " + type + " reached the OTA server");
	}

	@Test
	public void e3OpensTheOtaLinkWithHeartbeats() throws Exception {
		assertEquals(1, link().get("connectStatus").getAsInt()); // OCPP is up
		// The code, SN and model from 0xE3 form the path, with the space in "DC 150" encoded as
		// %20.
		assertEquals("/websocket/CODE1/SN-OTA/DC%20150", onlyConnection().getResourceDescriptor());
		assertEquals("SN-OTA", GlobalConfig.chargeBoxSN);
		assertEquals("DC 150", GlobalConfig.chargePointModel);
		assertNotNull(OtaClient.otaClient);
		assertSame(OtaClient.otaClient, rig.client.otaClient);
	}

	@Test
	public void otaClientReconnectsAfterTheServerDropsIt() throws Exception {
		link();
		WebSocket first = onlyConnection();
		// The server closes the link; the loop below waits for an open connection that is a
		// different object from this one.
		first.close();
		ota.received.clear();
		long end = System.currentTimeMillis() + 5000;
		while (open().isEmpty() || open().get(0) == first) {
			if (System.currentTimeMillis() > end)
				fail("the OTA client did not reconnect");
			Thread.sleep(20);
		}
		// The new link has to send its own heartbeat.
		next(1);
	}

	@Test
	public void e3WithSetFlagOneStopsTheOtaLink() throws Exception {
		link();
		// Only the flag byte is sent, with no URL, code, SN or model fields.
		rig.ctl.send(0xE3, new byte[] {1});
		long end = System.currentTimeMillis() + 3000;
		while (!open().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// 1200 ms spans two watchdog checks, so a reconnect started by the watchdog would show up
		// in open().
		Thread.sleep(1200); // the watchdog looks every 500 ms
		assertTrue(open().isEmpty());
	}

	@Test
	public void readingOneSettingForwardsTheDecodedValue() throws Exception {
		link();
		ota.sendToAll("{\"type\":10,\"setOrRead\":1,\"parKey\":73}");
		assertArrayEquals(new byte[] {1, 0, 73}, payload(rig.ctl.receive(0xE0, 5000)));
		rig.ctl.send(0xE1, new byte[] {1, 0, 73, 0, 0, 0, 4, (byte) 192, (byte) 168, 1, (byte) 200});
		JsonObject r = next(11);
		assertEquals(73, r.get("parKey").getAsInt());
		assertEquals(0, r.get("result").getAsInt());
		assertEquals("192.168.1.200", r.get("value").getAsString());
		// Reading a setting also updates GlobalConfig.IP.
		assertEquals("192.168.1.200", GlobalConfig.IP);
	}

	@Test
	public void writingTheResetKeyIsAcknowledgedAndSchedulesAReset() throws Exception {
		link();
		// Cleared first, so the assertion at the end proves this write set it.
		rig.cp.isNeedReset = false;
		// an address that cannot be encoded is not sent at all
		ota.sendToAll("{\"type\":10,\"setOrRead\":0,\"parKey\":73,\"valueType\":true,\"value\":\"10.20.30\"}");
		ota.sendToAll("{\"type\":10,\"setOrRead\":0,\"parKey\":64,\"valueType\":false,\"value\":1}");
		// The first 0xE0 is for key 64, which shows the address write for key 73 produced no
		// frame.
		assertArrayEquals(new byte[] {0, 0, 64, 0, 1, 1}, payload(rig.ctl.receive(0xE0, 5000)));
		rig.ctl.send(0xE1, new byte[] {0, 0, 64, 0, 0});
		JsonObject r = next(11);
		assertEquals(0, r.get("setOrRead").getAsInt());
		assertEquals(64, r.get("parKey").getAsInt());
		assertEquals(0, r.get("result").getAsInt());
		// A write reply carries only the result, never a value.
		assertFalse(r.has("value"));
		assertTrue(rig.cp.isNeedReset);
	}

	/** Slow: only keys 50 and 65 are answered, so type 15 comes at the 30 s cap. */
	@Test
	public void fullConfigurationListsControllerKeysAndSettings() throws Exception {
		link();
		GlobalConfig.APN_4G = null;
		ota.sendToAll("{\"type\":14}");
		assertArrayEquals(new byte[] {0}, payload(rig.ctl.receive(0xCE, 5000)));
		// one known key: code 0 (AllowOfflineTxForUnknownId), writable, 1 byte, true
		rig.ctl.send(0xCF, new byte[] {1, 1, 0, 1, 0, 1, 1});
		List<Integer> asked = new ArrayList<>();
		// Waits up to 3 s for each of the first 27 requests, then 300 ms more to show no 28th
		// follows; the loop ends on the first timeout.
		for (byte[] f; (f = rig.ctl.receive(0xE0, asked.size() < 27 ? 3000 : 300)) != null;) {
			byte[] p = payload(f);
			// The key is bytes 1 and 2, high byte first: {1, 0, 50} gives 50.
			asked.add((p[1] & 0xff) << 8 | p[2] & 0xff);
		}
		assertEquals(27, asked.size());
		assertTrue(asked.contains(50));
		rig.ctl.send(0xE1, cat(new byte[] {1, 0, 50, 0, 0, 0, 4}, "QR-1".getBytes(StandardCharsets.US_ASCII)));
		rig.ctl.send(0xE1, new byte[] {1, 0, 65, 0, 0, 0, 1, 6});
		// 35 s leaves margin over the 30 s cap that sends type 15 without answers for the other
		// keys.
		JsonObject r = next(15, 35000);
		Map<String, String> configs = new HashMap<>();
		// "configs" is a string holding a JSON array, so it is parsed a second time.
		for (JsonElement e : new Gson().fromJson(r.get("configs").getAsString(), JsonElement[].class))
			configs.put(e.getAsJsonObject().get("key").getAsString(), e.getAsJsonObject().get("value").getAsString());
		assertEquals("true", configs.get("AllowOfflineTxForUnknownId"));
		assertEquals("QR-1", configs.get("qrcode1"));
		assertEquals("QR-1", GlobalConfig.QRCODE1);
		assertEquals("6", configs.get("rectifier_module_num"));
		// APN_4G was set to null above and is listed as an empty string.
		assertEquals("", configs.get("APN_4G"));
	}

	/** The gateway itself as a process on port 2404: with an OTA client made, 0xC3 Installed ends it. */
	@Test
	public void installedEndsTheGatewayWithAnOtaClient() throws Exception {
		// A separate JVM with the test classpath, so its exit code can be read without ending the
		// test JVM; its output goes to target/gateway-exit.log.
		Process gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), JCOcpp.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File("target/gateway-exit.log")).start();
		try {
			FakeController ctl = null;
			// Retries every 200 ms while the process starts, and after 20 s rethrows the last
			// connection error.
			for (long end = System.currentTimeMillis() + 20000; ctl == null; Thread.sleep(200)) {
				try {
					ctl = new FakeController("127.0.0.1", 2404);
				} catch (java.io.IOException e) {
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
			ctl.send(0xE3, cat(new byte[] {0}, field("ws://ignored"), field("CODE1"), field("SN-OTA"), field("DC 150")));
			assertNotNull(ctl.receive(0xE4, 10000));
			ctl.send(0xC3, new byte[] {3});
			assertTrue("the gateway ended", gateway.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, gateway.exitValue());
		} finally {
			// Always runs, so a gateway that did not end is killed before the next test.
			gateway.destroyForcibly();
		}
	}

	@Test
	public void versionsComeFromTheDeviceInfoFirmwareVersion() throws Exception {
		link();
		ota.sendToAll("{\"type\":16}");
		JsonObject r = next(17);
		// The version "C1-O2-C3-H4-X5" from the rig is split at its hyphens; the second to fifth
		// parts fill these four fields and the first is not reported.
		assertEquals("O2", r.get("CONTROL_VERSION").getAsString());
		assertEquals("C3", r.get("OCPP_VERSION").getAsString());
		assertEquals("H4", r.get("CCS_VERSION").getAsString());
		assertEquals("X5", r.get("HMI_VERSION").getAsString());
	}

	@Test
	public void gunStatusGoesToOtaAndIsAnswered() throws Exception {
		link();
		// The test expects the last three bytes to arrive as gunCount 2, status1 1 and status2 3.
		rig.ctl.send(0xE5, new byte[] {0, 53, 0, 3, 2, 1, 3});
		JsonObject r = next(13);
		assertEquals(2, r.get("gunCount").getAsInt());
		assertEquals(1, r.get("status1").getAsInt());
		assertEquals(3, r.get("status2").getAsInt());
		assertArrayEquals(new byte[] {0}, payload(rig.ctl.receive(0xE6, 5000)));
	}
}
