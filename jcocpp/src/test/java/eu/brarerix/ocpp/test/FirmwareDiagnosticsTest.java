package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.FileServer.firmwarePackage;
import static eu.brarerix.ocpp.test.FileServer.untar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.brarerix.ocpp.model.firmware.DiagnosticsStatus;
import eu.brarerix.ocpp.model.firmware.DiagnosticsStatusNotificationRequest;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.firmware.FirmwareStatusNotificationRequest;
import eu.brarerix.ocpp.model.firmware.GetDiagnosticsConfirmation;
import eu.brarerix.ocpp.model.firmware.GetDiagnosticsRequest;
import eu.brarerix.ocpp.model.firmware.UpdateFirmwareRequest;

/**
 * UpdateFirmware and GetDiagnostics, with a local HTTP server for the package and the upload.
 * Runs only inside stubs/sandbox (the code writes /media/usr/local/ocpp/db, /usr/local, /tmp/update, /tmp/upload).
 */
public class FirmwareDiagnosticsTest {
	private static final File DB = new File("/media/usr/local/ocpp/db");
	private static final String LOG = "[2020-01-01 10:00:00] before\n[2020-01-02 10:00:00] in\n  continued\n[2020-01-03 10:00:00] after\n";
	private static TimeZone zone;
	private static FileServer http;
	private static GatewayRig rig;

	@BeforeClass
	public static void start() throws Exception {
		assumeTrue("runs inside stubs/sandbox only", System.getenv("SANDBOX_DIR") != null);
		zone = TimeZone.getDefault();
		// a zone away from UTC, so a date taken over without conversion shows
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		FileServer.writeLogs(DB, LOG);
		http = new FileServer();
		rig = new GatewayRig();
		rig.bringOnline();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (rig != null)
			rig.close();
		if (http != null)
			http.stop();
		if (zone != null)
			TimeZone.setDefault(zone);
	}

	@Before
	public void forgetEarlierRequests() {
		rig.cs.requests.clear();
	}

	@Test
	public void updateFirmwareDownloadsVerifiesInstallsAndHandsOverToTheController() throws Exception {
		String location = http.serve("/fw/pkg-ok.zip", firmwarePackage("pkg-ok", true, false));
		new File(DB, "update").delete();
		ZonedDateTime retrieve = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(2);
		UpdateFirmwareRequest req = new UpdateFirmwareRequest(location, retrieve);
		req.setRetries(1);
		long sent = System.currentTimeMillis();
		rig.cs.send(req, 5000);

		assertEquals(FirmwareStatus.Downloading, firmwareStatus());
		assertTrue("starts at retrieveDate", System.currentTimeMillis() - sent >= 6000);
		String record = new String(Files.readAllBytes(new File(DB, "update").toPath()), StandardCharsets.US_ASCII);
		assertTrue(record, record.contains("updateLocation:" + location + "\n"));
		assertTrue(record, record.contains("retrieveDate:"
				+ retrieve.withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		assertEquals(FirmwareStatus.Downloaded, firmwareStatus());
		// verified and installed: 0xC2 hands the controller a fresh otuNNNN account
		byte[] c2 = GatewayRig.payload(rig.ctl.receive(0xC2, 20000));
		assertEquals(7, c2[0]);
		assertTrue(GatewayRig.text(c2, 1, 7).startsWith("otu"));
		assertEquals("password: o, 16 random hex digits, ta", 19, c2[8]);
		rig.ctl.send(0xC3, new byte[] {1});
		assertEquals(FirmwareStatus.InstallationFailed, firmwareStatus());

		// a gzip tar package is unpacked by tar and installed the same way
		rig.cs.send(new UpdateFirmwareRequest(http.serve("/fw/pkg-tgz.tar.gz", firmwarePackage("pkg-tgz", true, true)), ZonedDateTime.now()), 5000);
		assertEquals(FirmwareStatus.Downloading, firmwareStatus());
		assertEquals(FirmwareStatus.Downloaded, firmwareStatus());
		assertEquals(7, GatewayRig.payload(rig.ctl.receive(0xC2, 20000))[0]);
		rig.ctl.send(0xC3, new byte[] {1});
		assertEquals(FirmwareStatus.InstallationFailed, firmwareStatus());
	}

	@Test
	public void aPackageWhoseSignatureFailsIsNotInstalled() throws Exception {
		UpdateFirmwareRequest req = new UpdateFirmwareRequest(http.serve("/fw/pkg-bad.zip", firmwarePackage("pkg-bad", false, false)), ZonedDateTime.now());
		req.setRetries(1);
		// sent twice: the second unpacks over what the first left
		for (int i = 0; i < 2; i++) {
			rig.cs.send(req, 5000);
			assertEquals(FirmwareStatus.Downloading, firmwareStatus());
			assertEquals(FirmwareStatus.Downloaded, firmwareStatus());
			assertEquals(FirmwareStatus.InstallationFailed, firmwareStatus());
		}
	}

	@Test
	public void anUnusableLocationOrAFailedDownloadReportsDownloadFailed() throws Exception {
		rig.cs.send(new UpdateFirmwareRequest("file:///etc/passwd", ZonedDateTime.now()), 5000);
		assertEquals(FirmwareStatus.DownloadFailed, firmwareStatus());

		UpdateFirmwareRequest req = new UpdateFirmwareRequest("http://127.0.0.1:" + GatewayRig.freePort() + "/fw/gone.zip", ZonedDateTime.now());
		req.setRetries(1);
		req.setRetryInterval(1);
		rig.cs.send(req, 5000);
		assertEquals(FirmwareStatus.Downloading, firmwareStatus());
		assertEquals(FirmwareStatus.DownloadFailed, firmwareStatus());

		// the meta file names files the server answers 404 for: no error page is taken for them
		String ini = http.serve("/fw/dir/ocpp-update.ini", "bin=fw.zip\nsig=fw.sig\npub=pub.pem\n".getBytes(StandardCharsets.US_ASCII));
		req.setLocation(ini.replace("/ocpp-update.ini", ""));
		rig.cs.send(req, 5000);
		assertEquals(FirmwareStatus.Downloading, firmwareStatus());
		assertEquals(FirmwareStatus.DownloadFailed, firmwareStatus());
	}

	@Test
	public void getDiagnosticsUploadsTheLogsAsAGzipTar() throws Exception {
		BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<byte[]>();
		GetDiagnosticsRequest req = new GetDiagnosticsRequest(http.receive("/upload", "1", uploads));
		String name = ((GetDiagnosticsConfirmation) rig.cs.send(req, 5000)).getFileName();
		assertTrue(name, name.matches("Log_SN0001_\\d{14}\\.txt"));

		assertEquals(DiagnosticsStatus.Uploading, diagnosticsStatus());
		assertEquals(DiagnosticsStatus.Uploaded, diagnosticsStatus());
		byte[] body = uploads.poll(5, TimeUnit.SECONDS);
		String head = new String(body, 0, Math.min(body.length, 1000), StandardCharsets.ISO_8859_1);
		assertTrue(head, head.contains("filename=\"" + name.replace(".txt", ".tar.gz") + "\""));
		Map<String, String> files = untar(body);
		assertEquals(LOG, files.get(name));
		assertEquals("hmi log\n", files.get("OCPPLOG.txt"));
		assertEquals("ccs log\n", files.get("ccs_evse.log"));
	}

	@Test
	public void aRefusedUploadReportsUploadFailedAndTheLogIsCutToTheTimeWindow() throws Exception {
		BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<byte[]>();
		GetDiagnosticsRequest req = new GetDiagnosticsRequest(http.receive("/refuse", "0", uploads));
		req.setRetries(1);
		req.setRetryInterval(1);
		req.setStartTime(ZonedDateTime.of(2020, 1, 2, 9, 0, 0, 0, ZoneId.systemDefault()));
		req.setStopTime(ZonedDateTime.of(2020, 1, 2, 11, 0, 0, 0, ZoneId.systemDefault()));
		String name = ((GetDiagnosticsConfirmation) rig.cs.send(req, 5000)).getFileName();

		assertEquals(DiagnosticsStatus.Uploading, diagnosticsStatus());
		assertEquals(DiagnosticsStatus.UploadFailed, diagnosticsStatus());
		assertEquals("[2020-01-02 10:00:00] in\n  continued\n", untar(uploads.poll(5, TimeUnit.SECONDS)).get(name));
	}

	private static FirmwareStatus firmwareStatus() throws Exception {
		return rig.request(FirmwareStatusNotificationRequest.class).getStatus();
	}

	private static DiagnosticsStatus diagnosticsStatus() throws Exception {
		return rig.request(DiagnosticsStatusNotificationRequest.class).getStatus();
	}
}
