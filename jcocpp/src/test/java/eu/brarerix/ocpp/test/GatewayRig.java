package eu.brarerix.ocpp.test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import eu.brarerix.ocpp.model.Request;

/**
 * Test rig: the gateway's controller server (YKCServer) on a free port, joined as the program joins it,
 * with the controller and central-system stand-ins.
 */
class GatewayRig implements AutoCloseable {
	final FakeCentralSystem cs = new FakeCentralSystem(FakeCentral.serverType.JSON);
	final YKCServer server;
	final FakeController ctl;
	final YKCClient client;
	final JCChargePoint cp;

	GatewayRig() throws Exception {
		this(null);
	}

	/** password: the basic-auth password the central system asks for, or null */
	GatewayRig(String password) throws Exception {
		int csPort = freePort();
		cs.setPassword(password);
		cs.setAcceptedTags("TAG-OK");
		cs.start("127.0.0.1", csPort);
		GlobalConfig.ocppUrl = "ws://127.0.0.1:" + csPort;
		int port = freePort();
		server = new YKCServer(port);
		server.start();
		ctl = new FakeController("127.0.0.1", port);
		long end = System.currentTimeMillis() + 5000;
		while (server.clientSocketList.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		client = server.clientSocketList.get(0);
		cp = client.chargePoint;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Device info (0x01) and heartbeat feeMode 0 (0x03): the charge point boots; returns the 0x02 frame. */
	byte[] bringOnline() throws Exception {
		ctl.send(0x01, cat(str("DC_150", 20), str("SN0001", 25), str("Vendor", 20), str("C1-O2-C3-H4-X5", 50),
				str("", 25), str("", 25), str("CP0001", 25)));
		ctl.send(0x03, new byte[] {0});
		assertNotNull("heartbeat answer", ctl.receive(0x04, 5000));
		byte[] boot = ctl.receive(0x02, 15000);
		assertNotNull("BootNotification answer", boot);
		long end = System.currentTimeMillis() + 5000;
		while (!cp.isCsAvilable() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(cp.isCsAvilable());
		return boot;
	}

	/** The next request of the given class the central system received (skipping others), or fails. */
	<T extends Request> T request(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			Request r = cs.requests.poll(left, TimeUnit.MILLISECONDS);
			if (type.isInstance(r))
				return type.cast(r);
		}
		throw new AssertionError("no " + type.getSimpleName() + " reached the central system");
	}

	/** The payload of a received frame (after the 7 header bytes, without the CRC) */
	static byte[] payload(byte[] frame) {
		assertNotNull("frame", frame);
		byte[] p = new byte[frame.length - 9];
		System.arraycopy(frame, YKCClient.POS_DATA, p, 0, p.length);
		return p;
	}

	/** A NUL-padded fixed-width field */
	static byte[] str(String s, int width) {
		byte[] b = new byte[width];
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, Math.min(t.length, width));
		return b;
	}

	static String text(byte[] b, int from, int width) {
		int n = 0;
		while (n < width && b[from + n] != 0)
			n++;
		return new String(b, from, n, StandardCharsets.US_ASCII);
	}

	static byte[] int4(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	@Override
	public void close() throws Exception {
		ctl.close();
		client.close();
		cs.stop();
	}
}
