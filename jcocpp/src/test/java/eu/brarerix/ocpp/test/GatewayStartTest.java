package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The controller server and link, the AutoNetThread hand-over and configuration loading. */
public class GatewayStartTest {
	/** GlobalConfig's initialiser once looped forever; this turns a hang into a failure. */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(120);

	static GatewayRig rig;
	static final List<FakeController> controllers = new ArrayList<FakeController>();

	@BeforeClass
	public static void setUp() throws Exception {
		rig = new GatewayRig();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (FakeController c : controllers)
			c.close();
		rig.close();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static ServerSocket serverSocket() throws Exception {
		return (ServerSocket) field(rig.server, "serverSocket");
	}

	static List<YKCClient> clients() {
		return rig.server.clientSocketList;
	}

	/** A new controller connection; returns the client the server made for it. */
	static YKCClient connect() throws Exception {
		YKCClient before = clients().isEmpty() ? null : clients().get(clients().size() - 1);
		controllers.add(new FakeController("127.0.0.1", serverSocket().getLocalPort()));
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			if (!clients().isEmpty() && clients().get(clients().size() - 1) != before)
				return clients().get(clients().size() - 1);
			Thread.sleep(20);
		}
		throw new AssertionError("the new connection got no client");
	}

	static FakeController lastController() {
		return controllers.get(controllers.size() - 1);
	}

	@Test
	public void controllerFromPrivateClientIpIsServedOnPrivateServerIp() throws Exception {
		assertEquals("127.0.0.1", serverSocket().getInetAddress().getHostAddress());
		YKCClient client = connect();
		assertEquals("127.0.0.1", client.socket.getInetAddress().getHostAddress());
		lastController().send(0x03, new byte[] {1});
		assertNotNull("heartbeat answer", lastController().receive(0x04, 5000));
	}

	@Test
	public void connectionFromAnotherAddressIsClosed() throws Exception {
		List<YKCClient> before = new ArrayList<YKCClient>(clients());
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress("127.0.0.1", serverSocket().getLocalPort()));
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
		}
		assertEquals(before, clients());
	}

	@Test
	public void newConnectionTearsDownTheOldClientAndItsChargePoint() throws Exception {
		YKCClient old = connect();
		FakeController ctl = lastController();
		ctl.send(0x01, cat(str("DC_150", 20), str("SN0001", 25), str("Vendor", 20), str("C1-O2-C3-H4-X5", 50),
				str("", 25), str("", 25), str("CP0001", 25)));
		ctl.send(0x03, new byte[] {0});
		long end = System.currentTimeMillis() + 15000;
		while (!old.chargePoint.isCsAvilable() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("old charge point online", old.chargePoint.isCsAvilable());

		YKCClient replacement = connect();
		assertNull(old.socket);
		assertEquals(1, clients().size());
		assertNotEquals(old.chargePoint, replacement.chargePoint);
		Thread.sleep(1000);
		assertEquals(WsConnectStatus.Closed, old.chargePoint.getConnectStatus());
	}

	@Test
	public void autoNetThreadStartsOnceAndGetsEachNewChargePoint() throws Exception {
		Thread first = (Thread) field(rig.server, "netswitchThread");
		assertNotNull(first);
		assertNotEquals(Thread.State.NEW, first.getState());
		YKCClient client = connect();
		assertSame(first, field(rig.server, "netswitchThread"));
		assertSame(client.chargePoint, field(first, "chargePoint"));
	}

	@Test
	public void configurationComesFromWorkingDirectoryIniWhenTheInstalledOneIsMissing() throws Exception {
		assertFalse(new File("/usr/local/ocpp/ocpp.ini").exists());
		assertEquals("127.0.0.1", GlobalConfig.privateClientIp);
		assertEquals("127.0.0.1", GlobalConfig.netProbeIp);
		assertEquals("target", GlobalConfig.ocppHome);
		assertEquals("lo", GlobalConfig.publicEth);
		assertEquals("ws://127.0.0.1:8190", GlobalConfig.YWTestURL);
	}
}
