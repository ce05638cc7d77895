/*
 * Drives the gateway's OTA channel end to end. A firmware or log-upload request goes out through
 * FakeOtaServer's sendToAll, and each test then reads the gateway's status messages with next. It
 * also checks the controller frames on rig.ctl and the OCPP requests the central system records.
 * The class reuses OtaTest's static rig and OTA server, which are started once with the link
 * opened before any test, and one FileServer both serves packages and takes uploads. Each test
 * first clears earlier OTA messages and central-system requests, so next and rig.request see only
 * what its own request caused.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.FileServer.firmwarePackage;
import static eu.brarerix.ocpp.test.FileServer.untar;
import static eu.brarerix.ocpp.test.GatewayRig.payload;
import static eu.brarerix.ocpp.test.OtaTest.next;
import static eu.brarerix.ocpp.test.OtaTest.ota;
import static eu.brarerix.ocpp.test.OtaTest.rig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.firmware.FirmwareStatusNotificationRequest;

/**
 * OTA firmware update (type 4) and OTA log upload (type 20), with FakeOtaServer and a local HTTP
 * server for the package and the upload. Runs only inside stubs/sandbox (the code writes /tmp/update,
 * /tmp/upload, /media/usr/local/ocpp/db).
 */
public class OtaTransferTest {
	private static final File DB = new File("/media/usr/local/ocpp/db");
	/**
	 * Two log lines a day apart; the upload window of 2020-01-02 09:00 to 11:00 keeps only the
	 * second, as the last assertion of the log upload test expects.
	 */
	private static final String LOG = "[2020-01-01 10:00:00] before\n[2020-01-02 10:00:00] in\n";
	private static FileServer http;

	@BeforeClass
	public static void start() throws Exception {
		// A missing SANDBOX_DIR makes JUnit skip every test in the class rather than fail it.
		assumeTrue("runs inside stubs/sandbox only", System.getenv("SANDBOX_DIR") != null);
		FileServer.writeLogs(DB, LOG);
		http = new FileServer();
		OtaTest.start(); // OtaTest's rig and FakeOtaServer
		// 0xE3 opens the OTA link; its first heartbeat shows it is up
		OtaTest.link();
	}

	@AfterClass
	public static void stop() throws Exception {
		OtaTest.stop();
		// JUnit still runs this after a skipped or failed start, when http may never have been
		// created.
		if (http != null)
			http.stop();
	}

	@Before
	public void forgetEarlierMessages() {
		ota.received.clear();
		rig.cs.requests.clear();
	}

	@Test
	public void otaFirmwareUpdateDownloadsVerifiesInstallsAndHandsOverToTheController() throws Exception {
		// a zip package, then a gzip tar package
		for (String type : new String[] {"zip", "tar.gz"}) {
			// The same steps run for a zip and a gzip tar package; firmwarePackage gets true here
			// and false in the test whose signature fails.
			ota.sendToAll("{\"type\":4,\"url\":\"" + http.serve("/fw/ota-ok." + type, firmwarePackage("ota-ok", true, type.equals("tar.gz"))) + "\"}");
			// The status-1 answer from next(5, ...) must come before the two next(7, ...)
			// statuses, Downloading then Downloaded.
			assertEquals(1, next(5, 5000).get("status").getAsInt());
			assertEquals("Downloading", next(7, 10000).get("status").getAsString());
			assertEquals("Downloaded", next(7, 10000).get("status").getAsString());
			// verified and installed: 0xC2 hands the controller a fresh otuNNNN account
			byte[] c2 = payload(rig.ctl.receive(0xC2, 20000));
			assertTrue(GatewayRig.text(c2, 1, 7).startsWith("otu"));
			rig.ctl.send(0xC3, new byte[] {1});
			// Answering 0xC2 with 0xC3 byte 1 is expected to end in an InstallationFailed
			// FirmwareStatusNotification at the central system, for both package types.
			assertEquals(FirmwareStatus.InstallationFailed, rig.request(FirmwareStatusNotificationRequest.class).getStatus());
		}
	}

	@Test
	public void anOtaPackageWhoseSignatureFailsIsNotInstalled() throws Exception {
		ota.sendToAll("{\"type\":4,\"url\":\"" + http.serve("/fw/ota-bad.zip", firmwarePackage("ota-bad", false, false)) + "\"}");
		assertEquals("Downloading", next(7, 10000).get("status").getAsString());
		assertEquals("Downloaded", next(7, 10000).get("status").getAsString());
		assertEquals("InstallationFailed", next(7, 10000).get("status").getAsString());
		// No 0xC2 handover may reach the controller within 500 ms once verification has failed.
		assertNull(rig.ctl.receive(0xC2, 500));
	}

	@Test
	public void otaLogUploadSendsAllLogsAsAGzipTar() throws Exception {
		BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<byte[]>();
		// the OCPP log is cut to the time window, which names the files
		ota.sendToAll(logRequest(http.receive("/upload", "1", uploads)));
		assertEquals(1, next(21, 5000).get("status").getAsInt());
		assertEquals("Uploading", next(22, 10000).get("status").getAsString());
		assertEquals("Uploaded", next(22, 10000).get("status").getAsString());
		byte[] body = uploads.poll(5, TimeUnit.SECONDS);
		// ISO-8859-1 maps every byte to one char, so the binary multipart body decodes without
		// error; only the first 1000 bytes, where the part headers sit, are searched.
		String head = new String(body, 0, Math.min(body.length, 1000), StandardCharsets.ISO_8859_1);
		// The name is built from the window: "2020-01-02 09:00:00" becomes 20200102090000, the
		// stop time likewise, joined by three dashes.
		assertTrue(head, head.contains("filename=\"Log_SN-OTA_20200102090000---20200102110000.tar.gz\""));
		Map<String, String> files = untar(body);
		assertEquals(3, files.size());
		assertEquals("hmi log\n", files.get("OCPPLOG.txt"));
		assertEquals("ccs log\n", files.get("ccs_evse.log"));
		assertEquals("[2020-01-02 10:00:00] in\n", files.get("Log_SN-OTA_20200102090000---20200102110000.txt"));
	}

	@Test
	public void aRefusedOtaLogUploadReportsUploadFailed() throws Exception {
		BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<byte[]>();
		ota.sendToAll(logRequest(http.receive("/refuse", "0", uploads)));
		assertEquals("Uploading", next(22, 10000).get("status").getAsString());
		assertEquals("UploadFailed", next(22, 10000).get("status").getAsString());
		// Exactly one body reached /refuse by the time UploadFailed arrived, so the refused upload
		// was sent once.
		assertEquals(1, uploads.size());
	}

	private static String logRequest(String url) {
		return "{\"type\":20,\"url\":\"" + url + "\",\"startTime\":\"2020-01-02 09:00:00\",\"stopTime\":\"2020-01-02 11:00:00\"}";
	}
}
