/*
 * Drives the gateway through one shared GatewayRig: each test sends a binary controller frame with
 * rig.ctl.send, checks the OCPP request the fake central system got (via rig.request or
 * rig.cs.requests), then reads the controller-side answer with rig.ctl.receive and a timeout. str
 * pads strings to a fixed width, int4 writes 4-byte integers and cat joins the parts. All tests
 * share the rig and its link state, so @Before restores the link and empties the request queue.
 * heartbeat also acts as the switch that drops or restores the link, and the authorize tests rely
 * on the cache and local-list files the charge point reads and writes.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.int4;
import static eu.brarerix.ocpp.test.GatewayRig.payload;
import static eu.brarerix.ocpp.test.GatewayRig.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Authorize.AuthorizeSerializeUtil;
import Authorize.IdTagInfoObject;
import Authorize.OperateMethod;
import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.core.AuthorizeRequest;
import eu.brarerix.ocpp.model.core.BootNotificationRequest;
import eu.brarerix.ocpp.model.core.ChargePointErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointStatus;
import eu.brarerix.ocpp.model.core.DataTransferRequest;
import eu.brarerix.ocpp.model.core.Location;
import eu.brarerix.ocpp.model.core.MeterValue;
import eu.brarerix.ocpp.model.core.MeterValuesRequest;
import eu.brarerix.ocpp.model.core.Reason;
import eu.brarerix.ocpp.model.core.SampledValue;
import eu.brarerix.ocpp.model.core.StartTransactionRequest;
import eu.brarerix.ocpp.model.core.StatusNotificationRequest;
import eu.brarerix.ocpp.model.core.StopTransactionRequest;

/** Controller frames that become the charge point's requests to the central system, and their answers. */
public class ChargerToCentralTest {
	/**
	 * One UTC instant is used as every frame timestamp; the tests compare it with Instant.parse,
	 * so a zone mix-up shows up as a shifted instant.
	 */
	private static final String TIME = "2024-05-06T07:08:09Z";
	private static GatewayRig rig;

	@BeforeClass
	public static void startRig() throws Exception {
		rig = new GatewayRig();
		// Both files are removed before the charge point comes online, so they hold no entry from
		// an earlier run; otherwise the authorize test's poll could find a stale TAG-OK entry at
		// once.
		new File(rig.cp.authorizeCacheFile).delete();
		new File(rig.cp.localListFile).delete();
		rig.bringOnline();
	}

	@AfterClass
	public static void stopRig() throws Exception {
		// The field is still null if the GatewayRig constructor threw, and then there is nothing
		// to close.
		if (rig != null)
			rig.close();
	}

	/** Each test starts online (an earlier one may have dropped the link) with no requests pending. */
	@Before
	public void online() throws Exception {
		// The offline tests leave the link down on purpose; heartbeat feeMode 0 makes the charge
		// point reconnect, and the loop polls every 20 ms for up to 10 s.
		if (!rig.cp.isCsAvilable()) {
			heartbeat(rig, 0);
			long end = System.currentTimeMillis() + 10000;
			while (!rig.cp.isCsAvilable() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue("back online", rig.cp.isCsAvilable());
		}
		// Clearing the queue here means the loop over rig.cs.requests in the authorize test sees
		// only requests caused by that test.
		rig.cs.requests.clear();
	}

	@Test
	public void deviceInfoAndHeartbeatBootTheChargePoint() throws Exception {
		byte[] boot = payload(rig.bringOnline());
		BootNotificationRequest req = rig.request(BootNotificationRequest.class);
		assertEquals("Vendor", req.getChargePointVendor());
		assertEquals("DC_150", req.getChargePointModel());
		assertEquals(0, boot[22]);
	}

	/** Online 0xB0 asks the central system and fills the cache; pre-authorize then answers from it; offline too. */
	@Test
	public void authorizeOnlineThenFromTheCacheTheChargePointWrote() throws Exception {
		// The flags are cache 1, local list 0, offline 0, pre-authorize 0, so the charge point is
		// online and must ask the central system.
		byte[] answer = authorize("TAG-OK", 1, 0, 0, 0);
		assertEquals("TAG-OK", rig.request(AuthorizeRequest.class).getIdTag());
		assertArrayEquals(new byte[41], answer); // no expiry, no parent, 0 Accepted
		// The cache entry may be written after the 0xB1 answer arrives, so the read is retried
		// every 20 ms for up to 5 s instead of once.
		IdTagInfoObject cached = null;
		for (long end = System.currentTimeMillis() + 5000; cached == null && System.currentTimeMillis() < end; Thread.sleep(20))
			cached = AuthorizeSerializeUtil.read("TAG-OK", rig.cp.authorizeCacheFile);
		assertNotNull("cache entry written", cached);
		assertEquals(0, cached.getStatus());

		// Same tag with pre-authorize 1: byte 40, the last of the 41 answer bytes, is still 0, and
		// no AuthorizeRequest reaches the central system, so the answer came from the cache.
		assertEquals(0, authorize("TAG-OK", 1, 0, 0, 1)[40]);
		for (Request r : rig.cs.requests)
			assertFalse("pre-authorized locally", r instanceof AuthorizeRequest);

		// feeMode 1 drops the link, so the next call, with offline 1, can only be answered from
		// the cache.
		heartbeat(rig, 1);
		assertEquals(0, authorize("TAG-OK", 1, 0, 1, 0)[40]);
	}

	/** Offline: 2 for an expired entry (here in the local list), 5 with no entry, 3 without LocalAuthorizeOffline. */
	@Test
	public void offlineAuthorizeAnswersExpiredNoEntryOrInvalid() throws Exception {
		// An Accepted entry with a past expiry is written straight into the local-list file, so
		// the charge point finds it without any central system.
		IdTagInfoObject old = new IdTagInfoObject();
		old.setStatus(0);
		old.setParentIdTag("");
		old.setExpiryDate("2000-01-01T00:00:00Z");
		AuthorizeSerializeUtil.writeOnce("TAG-OLD", rig.cp.localListFile, old, OperateMethod.add);
		heartbeat(rig, 1);
		assertFalse(rig.cp.isCsAvilable());
		assertEquals(2, authorize("TAG-OLD", 0, 1, 1, 0)[40]);
		assertEquals(5, authorize("TAG-NONE", 1, 0, 1, 0)[40]);
		// Only the third flag, offline, differs from the first call, so the same known tag now
		// gets 3 instead of 2.
		assertEquals(3, authorize("TAG-OLD", 0, 1, 0, 0)[40]);
	}

	@Test
	public void startTransactionGetsTransactionIdFromCentralSystem() throws Exception {
		// The frame holds connector byte 1, a 20-byte idTag, meterStart 1500, reservationId 7 and
		// a 20-byte timestamp; each assertion below maps one field back.
		rig.ctl.send(0x31, cat(new byte[] {1}, str("TAG-OK", 20), int4(1500), int4(7), str(TIME, 20)));
		StartTransactionRequest req = rig.request(StartTransactionRequest.class);
		assertEquals(Integer.valueOf(1), req.getConnectorId());
		assertEquals("TAG-OK", req.getIdTag());
		assertEquals(Integer.valueOf(1500), req.getMeterStart());
		assertEquals(Integer.valueOf(7), req.getReservationId());
		assertEquals(Instant.parse(TIME), req.getTimestamp().toInstant());
		// The 0x32 answer has the status at byte 40 and the transaction id in the next 4 bytes,
		// read big-endian because that is ByteBuffer's default order.
		byte[] p = payload(rig.ctl.receive(0x32, 5000));
		assertEquals(0, p[40]); // Accepted
		assertEquals(1, ByteBuffer.wrap(p, 41, 4).getInt()); // the first id the central system hands out
	}

	@Test
	public void stopTransactionCarriesReasonMeterStopAndSamples() throws Exception {
		// After the second timestamp, a byte 1 comes before the single sample, just as a 2 comes
		// before the two samples in the meter-values frame.
		rig.ctl.send(0x37, cat(str("TAG-OK", 20), int4(2500), str(TIME, 20), int4(42), new byte[] {0x03, 1, 1},
				str(TIME, 20), new byte[] {1}, sample(2500, 0, 6, 0x02, 0, 4, 0x01)));
		StopTransactionRequest req = rig.request(StopTransactionRequest.class);
		assertEquals(Reason.Local, req.getReason());
		assertEquals(Integer.valueOf(2500), req.getMeterStop());
		assertEquals(Integer.valueOf(42), req.getTransactionId());
		assertEquals("TAG-OK", req.getIdTag());
		assertEquals(Instant.parse(TIME), req.getTimestamp().toInstant());
		// The sample's context 6 is expected as Transaction.End and measurand 0x02 as
		// Energy.Active.Import.Register; value 2500 with exponent 0 prints as 2500.0.
		SampledValue s = req.getTransactionData()[0].getSampledValue()[0];
		assertEquals("Transaction.End", s.getContext());
		assertEquals("Energy.Active.Import.Register", s.getMeasurand());
		assertEquals("2500.0", s.getValue());
		assertArrayEquals(new byte[41], payload(rig.ctl.receive(0x38, 5000))); // no expiry, no parent, status 0
	}

	@Test
	public void statusFrameBecomesStatusNotification() throws Exception {
		// The first byte is connector id 2. The frame carries no error text, so the code bytes and
		// the trailing 17 are what the charge point turns into the error code, status and vendor
		// error text asserted below.
		rig.ctl.send(0x39, cat(new byte[] {2, 0x03, 0, 0x08}, str(TIME, 20), str("VendorX", 30), new byte[] {17}));
		StatusNotificationRequest req = rig.request(StatusNotificationRequest.class);
		assertEquals(Integer.valueOf(2), req.getConnectorId());
		assertEquals(ChargePointErrorCode.HighTemperature, req.getErrorCode());
		assertEquals(ChargePointStatus.Faulted, req.getStatus());
		assertEquals("Door is opened", req.getVendorErrorCode());
		assertEquals("VendorX", req.getVendorId());
		assertEquals(Instant.parse(TIME), req.getTimestamp().toInstant());
		// The 0x40 answer to a status frame has an empty payload.
		assertEquals(0, payload(rig.ctl.receive(0x40, 5000)).length);

		// on a board whose zone is not UTC the "Z" time still means UTC
		TimeZone zone = TimeZone.getDefault();
		// Asia/Shanghai is UTC+8, so reading the Z-suffixed time in the default zone would shift
		// the instant by eight hours; finally puts the zone back for later tests in the same JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			rig.ctl.send(0x39, cat(new byte[] {2, 0x03, 0, 0x08}, str(TIME, 20), str("VendorX", 30), new byte[] {17}));
			assertEquals(Instant.parse(TIME), rig.request(StatusNotificationRequest.class).getTimestamp().toInstant());
			assertEquals(0, payload(rig.ctl.receive(0x40, 5000)).length);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** An energy sample with a negative exponent and a signed temperature sample in Celsius. */
	@Test
	public void meterValuesFrameBecomesMeterValues() throws Exception {
		// Connector 1 and transactionId 42 come first. A 1 precedes the timestamp, matching the
		// one MeterValue read back, and a 2 precedes the two samples.
		rig.ctl.send(0x11, cat(new byte[] {1}, int4(42), new byte[] {1}, str(TIME, 20), new byte[] {2},
				sample(12345, -2, 4, 0x02, 0, 4, 0x01), sample(-5, 0, 4, 0x14, 0, 5, 0x0E)));
		MeterValuesRequest req = rig.request(MeterValuesRequest.class);
		assertEquals(Integer.valueOf(1), req.getConnectorId());
		assertEquals(Integer.valueOf(42), req.getTransactionId());
		MeterValue mv = req.getMeterValue()[0];
		assertEquals(Instant.parse(TIME), mv.getTimestamp().toInstant());
		SampledValue energy = mv.getSampledValue()[0], temp = mv.getSampledValue()[1];
		// 12345 with exponent -2 gives 12345 × 10^-2 = 123.45; unit byte 0x01 is expected as Wh
		// and location 4 as Outlet.
		assertEquals("123.45", energy.getValue());
		assertEquals("Wh", energy.getUnit());
		assertEquals(Location.Outlet, energy.getLocation());
		assertEquals("Temperature", temp.getMeasurand());
		// The signed value -5 with exponent 0 prints as -5.0; measurand 0x14 and unit 0x0E are
		// expected as Temperature and Celsius.
		assertEquals("-5.0", temp.getValue());
		assertEquals("Celsius", temp.getUnit());
		assertArrayEquals(new byte[] {1}, payload(rig.ctl.receive(0x12, 5000)));
	}

	@Test
	public void insulationVehicleAndLimitFramesBecomeDataTransfer() throws Exception {
		// Connector 1 comes first, then each string after its length byte (6 for Vendor, 10 for
		// Insulation), then 0x01F4 = 500 as a big-endian two-byte resistance.
		rig.ctl.send(0x22, cat(new byte[] {1, 6}, "Vendor".getBytes(), new byte[] {10}, "Insulation".getBytes(), new byte[] {0x01, (byte) 0xF4}));
		DataTransferRequest req = rig.request(DataTransferRequest.class);
		assertEquals("Vendor", req.getVendorId());
		assertEquals("Insulation", req.getMessageId());
		assertEquals("{\"connectorId\":1,\"insulation_resistance\":500}", req.getData());

		// 0x2A: a 6-byte VehicleID and a 4-byte transactionID, both whole
		rig.ctl.send(0x2A, cat(new byte[] {6}, "Vendor".getBytes(), new byte[] {7}, "Vehicle".getBytes(),
				new byte[] {10, 0, 0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xBB}, int4(300)));
		// The 10 after Vehicle equals the 6 + 4 data bytes. The six bytes 00 11 22 33 AA BB read
		// big-endian give 0x112233AABB = 73588255419, which is above the int range, and int4(300)
		// supplies the transactionID.
		assertEquals("{\"VehicleID\":73588255419,\"transactionID\":300}", rig.request(DataTransferRequest.class).getData());

		// 0x23: each EV limit has its own length byte; the power takes all 4 bytes
		rig.ctl.send(0x23, cat(new byte[] {1, 6}, "Vendor".getBytes(), new byte[] {8}, "EVLimits".getBytes(),
				new byte[] {2, 0x01, (byte) 0xF4, 2, 0, (byte) 200, 4}, int4(350000), new byte[] {1, 80, 2, 0x01, (byte) 0x90, 2, 0, 100}));
		// Each value follows its own length byte: 2 then 01 F4 gives 500, 2 then 00 C8 gives 200,
		// 4 then int4 gives 350000, 1 then 80, 2 then 01 90 gives 400, and 2 then 00 64 gives 100.
		assertEquals("{\"connectorId\":1,\"EVLimitvoltage\":500,\"EVLimitcurrent\":200,\"EVLimitpower\":350000,\"EVrealtimeSOC\":80,"
				+ "\"EVtargetvoltage\":400,\"EVtargetcurrent\":100}", rig.request(DataTransferRequest.class).getData());
	}

	/** One 11-byte sample: value, exponent, context, format 1 (Raw), measurand, phase, location, unit. */
	private static byte[] sample(int value, int exponent, int context, int measurand, int phase, int location, int unit) {
		// int4 gives the 4 value bytes and seven single bytes follow; the signed exponent keeps
		// only its low byte, so -2 is sent as 0xFE.
		return cat(int4(value), new byte[] {(byte) exponent, (byte) context, 1, (byte) measurand, (byte) phase, (byte) location, (byte) unit});
	}

	/** Sends 0xB0 with the four flags and returns the 0xB1 answer's payload. */
	private static byte[] authorize(String idTag, int cache, int localList, int offline, int preAuthorize) throws Exception {
		// The 20-byte padded tag comes first, then cache, localList, offline and preAuthorize as
		// one byte each; the answer is awaited for up to 5 s.
		rig.ctl.send(0xB0, cat(str(idTag, 20), new byte[] {(byte) cache, (byte) localList, (byte) offline, (byte) preAuthorize}));
		return payload(rig.ctl.receive(0xB1, 5000));
	}

	/** Sends heartbeat 0x03 with this feeMode and returns its 4-byte 0x04 answer (skipping 1-byte availability notices). */
	static byte[] heartbeat(GatewayRig rig, int feeMode) throws Exception {
		// A receive with timeout 0 drains 0x04 frames already queued, so an earlier answer or
		// notice is not taken for this heartbeat's answer.
		while (rig.ctl.receive(0x04, 0) != null)
			;
		// feeMode 0 brings the link back and 1 or 2 drop it, which the callers here and in
		// ConnectionTest rely on.
		rig.ctl.send(0x03, new byte[] {(byte) feeMode});
		byte[] p;
		// One-byte availability notices share code 0x04, so frames are read until one has the
		// 4-byte answer length; each read waits up to 5 s.
		do
			p = payload(rig.ctl.receive(0x04, 5000));
		while (p.length != 4);
		return p;
	}
}
