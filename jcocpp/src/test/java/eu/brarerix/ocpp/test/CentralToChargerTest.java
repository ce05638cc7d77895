/*
 * Tests requests that the central system sends through the gateway. Each test sends an OCPP
 * request through rig.cs and checks the raw payload that the controller side, rig.ctl, receives
 * under a frame type. The controller then replies, and the test checks the confirmation that
 * rig.cs gets back. Because cs.send returns only with the confirmation, forward runs it on the
 * pool and keeps its Future in pending. Every forward must therefore be followed by answer, or by
 * a wait on pending, before the next one. One rig is brought online for the whole class, so state
 * in rig.cp and its files carries over from test to test.
 */
package eu.brarerix.ocpp.test;

import static eu.brarerix.ocpp.test.GatewayRig.cat;
import static eu.brarerix.ocpp.test.GatewayRig.int4;
import static eu.brarerix.ocpp.test.GatewayRig.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Authorize.AuthorizeSerializeUtil;
import Authorize.IdTagInfoObject;
import Authorize.OperateMethod;
import eu.brarerix.ocpp.model.Confirmation;
import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.core.AuthorizationStatus;
import eu.brarerix.ocpp.model.core.AvailabilityStatus;
import eu.brarerix.ocpp.model.core.AvailabilityType;
import eu.brarerix.ocpp.model.core.ChangeAvailabilityConfirmation;
import eu.brarerix.ocpp.model.core.ChangeAvailabilityRequest;
import eu.brarerix.ocpp.model.core.ChangeConfigurationConfirmation;
import eu.brarerix.ocpp.model.core.ChangeConfigurationRequest;
import eu.brarerix.ocpp.model.core.ChargingProfile;
import eu.brarerix.ocpp.model.core.ChargingProfileKindType;
import eu.brarerix.ocpp.model.core.ChargingProfilePurposeType;
import eu.brarerix.ocpp.model.core.ChargingRateUnitType;
import eu.brarerix.ocpp.model.core.ChargingSchedule;
import eu.brarerix.ocpp.model.core.ChargingSchedulePeriod;
import eu.brarerix.ocpp.model.core.ClearCacheConfirmation;
import eu.brarerix.ocpp.model.core.ClearCacheRequest;
import eu.brarerix.ocpp.model.core.ClearCacheStatus;
import eu.brarerix.ocpp.model.core.ConfigurationStatus;
import eu.brarerix.ocpp.model.core.DataTransferConfirmation;
import eu.brarerix.ocpp.model.core.DataTransferRequest;
import eu.brarerix.ocpp.model.core.DataTransferStatus;
import eu.brarerix.ocpp.model.core.GetConfigurationConfirmation;
import eu.brarerix.ocpp.model.core.GetConfigurationRequest;
import eu.brarerix.ocpp.model.core.IdTagInfo;
import eu.brarerix.ocpp.model.core.KeyValueType;
import eu.brarerix.ocpp.model.core.RemoteStartStopStatus;
import eu.brarerix.ocpp.model.core.RemoteStartTransactionConfirmation;
import eu.brarerix.ocpp.model.core.RemoteStartTransactionRequest;
import eu.brarerix.ocpp.model.core.RemoteStopTransactionConfirmation;
import eu.brarerix.ocpp.model.core.RemoteStopTransactionRequest;
import eu.brarerix.ocpp.model.core.ResetConfirmation;
import eu.brarerix.ocpp.model.core.ResetRequest;
import eu.brarerix.ocpp.model.core.ResetStatus;
import eu.brarerix.ocpp.model.core.ResetType;
import eu.brarerix.ocpp.model.core.UnlockConnectorConfirmation;
import eu.brarerix.ocpp.model.core.UnlockConnectorRequest;
import eu.brarerix.ocpp.model.core.UnlockStatus;
import eu.brarerix.ocpp.model.localauthlist.AuthorizationData;
import eu.brarerix.ocpp.model.localauthlist.GetLocalListVersionConfirmation;
import eu.brarerix.ocpp.model.localauthlist.GetLocalListVersionRequest;
import eu.brarerix.ocpp.model.localauthlist.SendLocalListConfirmation;
import eu.brarerix.ocpp.model.localauthlist.SendLocalListRequest;
import eu.brarerix.ocpp.model.localauthlist.UpdateStatus;
import eu.brarerix.ocpp.model.localauthlist.UpdateType;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageConfirmation;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageRequest;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageRequestType;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageStatus;
import eu.brarerix.ocpp.model.reservation.CancelReservationConfirmation;
import eu.brarerix.ocpp.model.reservation.CancelReservationRequest;
import eu.brarerix.ocpp.model.reservation.CancelReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReserveNowConfirmation;
import eu.brarerix.ocpp.model.reservation.ReserveNowRequest;
import eu.brarerix.ocpp.model.smartcharging.ChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileRequest;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleConfirmation;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleRequest;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleStatus;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;

/**
 * The central system's requests: each reaches the controller stand-in as its frame, and the
 * reply frame comes back to the central system as the mapped confirmation.
 */
public class CentralToChargerTest {
	/**
	 * Shared by all tests; started in online and closed in close.
	 */
	private static GatewayRig rig;
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Future of the request that forward sent last; answer reads it, so only one such request may
	 * be in flight at a time.
	 */
	private Future<Confirmation> pending;

	@BeforeClass
	public static void online() throws Exception {
		rig = new GatewayRig();
		rig.bringOnline();
	}

	@AfterClass
	public static void close() throws Exception {
		pool.shutdownNow();
		rig.close();
	}

	/** The central system sends req; returns the payload of the frame of this type the controller received. */
	private byte[] forward(Request req, int type) throws Exception {
		// The send is given 40 s, longer than the 29 s the unanswered-request test waits for,
		// while the controller must see the frame within 5 s.
		pending = pool.submit(() -> rig.cs.send(req, 40000));
		return GatewayRig.payload(rig.ctl.receive(type, 5000));
	}

	/** The controller answers with this frame; returns the confirmation the central system received. */
	@SuppressWarnings("unchecked")
	private <T extends Confirmation> T answer(int type, byte[] payload) throws Exception {
		// The cast is unchecked, so a confirmation of another type fails only as a
		// ClassCastException where the caller uses it.
		rig.ctl.send(type, payload);
		return (T) pending.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Each int is cut to its low byte, so b(200) yields -56, which is the byte 0xC8 on the wire.
	 */
	private static byte[] b(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void connectorCommandsSendEnumOrdinalsAndMapTheReply() throws Exception {
		// Each request maps to its own frame type, and the reply comes back on the next code up,
		// e.g. Reset on 0xBC is answered on 0xBD; Hard is sent as 0, and reply 1 reads as
		// Accepted.
		assertArrayEquals(b(0), forward(new ResetRequest(ResetType.Hard), 0xBC));
		assertEquals(ResetStatus.Accepted, this.<ResetConfirmation>answer(0xBD, b(1)).getStatus());

		assertArrayEquals(b(1, 0), forward(new ChangeAvailabilityRequest(1, AvailabilityType.Inoperative), 0xB4));
		assertEquals(AvailabilityStatus.Scheduled, this.<ChangeAvailabilityConfirmation>answer(0xB5, b(2)).getStatus());

		assertArrayEquals(b(2), forward(new UnlockConnectorRequest(2), 0xB6));
		assertEquals(UnlockStatus.Unlocked, this.<UnlockConnectorConfirmation>answer(0xB7, b(0)).getStatus());

		TriggerMessageRequest trigger = new TriggerMessageRequest(TriggerMessageRequestType.StatusNotification);
		trigger.setConnectorId(2);
		// The trigger frame is the message code, 5 for StatusNotification, followed by the
		// connector.
		assertArrayEquals(b(5, 2), forward(trigger, 0xCC));
		assertEquals(TriggerMessageStatus.NotImplemented, this.<TriggerMessageConfirmation>answer(0xCD, b(2)).getStatus());
	}

	@Test
	public void configurationIsChangedAndReadThroughTheController() throws Exception {
		// LocalAuthListEnabled: key code 34, one-byte value, true = 1
		assertArrayEquals(b(34, 0, 1, 1), forward(new ChangeConfigurationRequest("LocalAuthListEnabled", "true"), 0x07));
		// Each payload reads key code, two-byte length, then value; reply code 2 maps to
		// RebootRequired.
		assertEquals(ConfigurationStatus.RebootRequired, this.<ChangeConfigurationConfirmation>answer(0x08, b(2)).getStatus());

		// CpoName: key code 45, a text counted in UTF-8 bytes
		byte[] cpo = "Caf\u00e9 Nord".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(cat(b(45, 0, cpo.length), cpo), forward(new ChangeConfigurationRequest("CpoName", "Caf\u00e9 Nord"), 0x07));
		assertEquals(ConfigurationStatus.Accepted, this.<ChangeConfigurationConfirmation>answer(0x08, b(1)).getStatus());

		// ChargingScheduleAllowedChargingRateUnit: key code 39, a one-byte list, Power = 1, Current = 2
		assertArrayEquals(b(39, 0, 1, 3), forward(new ChangeConfigurationRequest("ChargingScheduleAllowedChargingRateUnit", "Current,Power"), 0x07));
		// Current,Power is sent as 3, the unit bits 2 and 1 combined.
		assertEquals(ConfigurationStatus.Accepted, this.<ChangeConfigurationConfirmation>answer(0x08, b(1)).getStatus());

		// DefaultPrice goes to 0xF0 as three prices in cents
		String price = "{\"chargingPrice\":{\"kWhPrice\":0.25,\"hourPrice\":1.5,\"flatFee\":2}}";
		// 0.25, 1.5 and 2 become 25, 150 and 200 cents, two bytes each, followed by two zero
		// bytes; DefaultPrice uses frames 0xF0/0xF1 instead of 0x07/0x08.
		assertArrayEquals(b(0, 25, 0, 150, 0, 200, 0, 0), forward(new ChangeConfigurationRequest("DefaultPrice", price), 0xF0));
		assertEquals(ConfigurationStatus.Accepted, this.<ChangeConfigurationConfirmation>answer(0xF1, b(1)).getStatus());

		GetConfigurationRequest get = new GetConfigurationRequest();
		get.setKey(new String[] {"HeartbeatInterval", "LocalAuthListEnabled"});
		// The request is a key count followed by one code per key.
		assertArrayEquals(b(2, 9, 34), forward(get, 0xCE));
		// two keys, both known: code 9 writable, 2 bytes 60; code 34 read-only, 1 byte 1
		GetConfigurationConfirmation conf = answer(0xCF, b(2, 2, 9, 1, 0, 2, 0, 60, 34, 0, 0, 1, 1));
		// After the two leading counts, each record is code, writable flag, two-byte length and
		// value, so 9,1,0,2,0,60 reads as HeartbeatInterval, writable, length 2, value 60.
		KeyValueType[] keys = conf.getConfigurationKey();
		assertEquals(2, keys.length);
		assertEquals("HeartbeatInterval", keys[0].getKey());
		assertEquals("60", keys[0].getValue());
		assertFalse(keys[0].getReadonly());
		assertEquals("LocalAuthListEnabled", keys[1].getKey());
		assertEquals("true", keys[1].getValue());
		assertTrue(keys[1].getReadonly());
		// Reading the key back also updates the charge point's LocalAuthListEnabled field.
		assertTrue(rig.cp.LocalAuthListEnabled);
		assertFalse("0xCF frames go back to the OTA path", rig.cp.getConfigurationConfirmationOkFromCMS);
	}

	@Test
	public void remoteStartIsKeptForItsConnectorAndRemoteStopForwarded() throws Exception {
		RemoteStartTransactionRequest start = new RemoteStartTransactionRequest("TAG-OK");
		start.setConnectorId(1);
		// Connector byte, id tag padded to 20 bytes, then a zero byte; the request is stored on
		// its connector as soon as it is forwarded, before any reply.
		assertArrayEquals(cat(b(1), str("TAG-OK", 20), b(0)), forward(start, 0x34));
		assertEquals("TAG-OK", rig.cp.Connectors[1].remoteStartTransactionRequest.getIdTag());
		// Remote start replies arrive on 0x33 and remote stop replies on 0x35, below their request
		// codes 0x34 and 0x36.
		assertEquals(RemoteStartStopStatus.Accepted, this.<RemoteStartTransactionConfirmation>answer(0x33, b(1)).getStatus());

		// The stop carries only the transaction id, as four bytes.
		assertArrayEquals(int4(42), forward(new RemoteStopTransactionRequest(42), 0x36));
		assertEquals(RemoteStartStopStatus.Rejected, this.<RemoteStopTransactionConfirmation>answer(0x35, b(0)).getStatus());
	}

	@Test
	public void smartChargingCarriesProfileAndCompositeSchedule() throws Exception {
		ChargingSchedule schedule = new ChargingSchedule(ChargingRateUnitType.W, new ChargingSchedulePeriod[] {new ChargingSchedulePeriod(0, 16.5)});
		// Stack level 0, purpose TxDefaultProfile as 1, kind Absolute as 0 and no recurrency fill
		// b(0, 1, 0, 0). Each unset date takes 20 zero bytes, hence the 40- and 20-byte blocks,
		// and the 16.5 limit goes out as 165.
		ChargingProfile profile = new ChargingProfile(3, 0, ChargingProfilePurposeType.TxDefaultProfile, ChargingProfileKindType.Absolute, schedule);
		// connector, profile id, transaction id, stack level, purpose, kind, recurrency, validFrom, validTo,
		// duration, startSchedule, unit W = 1, one period: start, limit in tenths, phases (the library's default 3);
		// minimum rate
		assertArrayEquals(cat(b(1), int4(3), int4(0), b(0, 1, 0, 0), new byte[40], int4(0), new byte[20], b(1, 1),
				int4(0), int4(165), b(3), int4(0)), forward(new SetChargingProfileRequest(1, profile), 0xB8));
		// Reply 2 maps to NotSupported.
		assertEquals(ChargingProfileStatus.NotSupported, this.<SetChargingProfileConfirmation>answer(0xB9, b(2)).getStatus());

		ClearChargingProfileRequest clear = new ClearChargingProfileRequest();
		clear.setId(3);
		clear.setConnectorId(1);
		clear.setChargingProfilePurpose(ChargingProfilePurposeType.TxProfile);
		clear.setStackLevel(4);
		// Connector, profile id, then purpose TxProfile as 2 and stack level 4.
		assertArrayEquals(cat(b(1), int4(3), b(2, 4)), forward(clear, 0xBA));
		assertEquals(ClearChargingProfileStatus.Accepted, this.<ClearChargingProfileConfirmation>answer(0xBB, b(1)).getStatus());

		GetCompositeScheduleRequest composite = new GetCompositeScheduleRequest(1, 3600);
		composite.setChargingRateUnit(eu.brarerix.ocpp.model.smartcharging.ChargingRateUnitType.A);
		// Connector, duration in seconds, and unit A as 0.
		assertArrayEquals(cat(b(1), int4(3600), b(0)), forward(composite, 0xBE));
		String at = "2030-01-02T03:04:05Z";
		// The reply reads status 1 and connector 1, then the start as 20 ASCII characters,
		// duration, schedule start, unit W and a period count of 2. Each period is start, limit in
		// tenths and phases, and the minimum rate in tenths comes last: 320 gives 32.0, 165 gives
		// 16.5 and 60 gives 6.0.
		GetCompositeScheduleConfirmation conf = answer(0xBF, cat(b(1, 1), ascii(at), int4(3600), ascii(at), b(1, 2),
				int4(0), int4(320), b(1), int4(1800), int4(165), b(0), int4(60)));
		assertEquals(GetCompositeScheduleStatus.Accepted, conf.getStatus());
		assertEquals(1, (int) conf.getConnectorId());
		assertEquals(Instant.parse(at), conf.getScheduleStart().toInstant());
		ChargingSchedule got = conf.getChargingSchedule();
		assertEquals(3600, (int) got.getDuration());
		assertEquals(Instant.parse(at), got.getStartSchedule().toInstant());
		assertEquals(ChargingRateUnitType.W, got.getChargingRateUnit());
		assertEquals(6.0, got.getMinChargingRate(), 0);
		ChargingSchedulePeriod[] periods = got.getChargingSchedulePeriod();
		assertEquals(2, periods.length);
		assertEquals(32.0, periods[0].getLimit(), 0);
		assertEquals(1, (int) periods[0].getNumberPhases());
		assertEquals(1800, (int) periods[1].getStartPeriod());
		assertEquals(16.5, periods[1].getLimit(), 0);
	}

	@Test
	public void reservationCarriesTheExpiryInUtc() throws Exception {
		// 05:04:05 at +02:00 is sent as 2030-01-02T03:04:05Z, a 20-character UTC text, followed by
		// id tag, parent tag and reservation id.
		ZonedDateTime expiry = ZonedDateTime.of(2030, 1, 2, 5, 4, 5, 0, ZoneOffset.ofHours(2));
		ReserveNowRequest reserve = new ReserveNowRequest(1, expiry, "TAG-OK", 77);
		reserve.setParentIdTag("PARENT");
		assertArrayEquals(cat(b(1), str("2030-01-02T03:04:05Z", 20), str("TAG-OK", 20), str("PARENT", 20), int4(77)),
				forward(reserve, 0xC4));
		assertEquals(ReservationStatus.Accepted, this.<ReserveNowConfirmation>answer(0xC5, b(0)).getStatus());

		// Cancel carries only the reservation id; reply 1 maps to Accepted.
		assertArrayEquals(int4(77), forward(new CancelReservationRequest(77), 0xC6));
		assertEquals(CancelReservationStatus.Accepted, this.<CancelReservationConfirmation>answer(0xC7, b(1)).getStatus());
	}

	@Test
	public void cacheAndLocalListFilesFollowTheRequests() throws Exception {
		IdTagInfoObject cached = new IdTagInfoObject();
		// The cache file is filled first, so the test can see ClearCache empty it.
		AuthorizeSerializeUtil.writeOnce("TAG-C", rig.cp.authorizeCacheFile, cached, OperateMethod.add);
		// ClearCache uses its own Future and the controller sends no reply, yet the request is
		// confirmed Accepted and the cache file ends up empty.
		Future<Confirmation> clear = pool.submit(() -> rig.cs.send(new ClearCacheRequest(), 10000));
		assertArrayEquals(b(0), GatewayRig.payload(rig.ctl.receive(0xB2, 5000)));
		assertEquals(ClearCacheStatus.Accepted, ((ClearCacheConfirmation) clear.get(5, TimeUnit.SECONDS)).getStatus());
		assertTrue(AuthorizeSerializeUtil.readHashMap(new File(rig.cp.authorizeCacheFile)).isEmpty());

		assertArrayEquals(b(0), forward(new GetLocalListVersionRequest(), 0xC8));
		// b(200) travels as 0xC8 and reads back as 200, so the version byte is taken as unsigned.
		assertEquals(200, (int) this.<GetLocalListVersionConfirmation>answer(0xC9, b(200)).getListVersion());

		IdTagInfo info = new IdTagInfo(AuthorizationStatus.Accepted);
		info.setExpiryDate(ZonedDateTime.of(2030, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC));
		info.setParentIdTag("P");
		SendLocalListRequest full = new SendLocalListRequest(6, UpdateType.Full);
		full.setLocalAuthorizationList(new AuthorizationData[] {data("A", info), data("B", new IdTagInfo(AuthorizationStatus.Blocked))});
		// The frame starts with the list version and ends with the update type.
		byte[] frame = forward(full, 0xCA);
		assertEquals(6, frame[0]);
		assertEquals("Full = 1", 1, frame[frame.length - 1]);
		assertEquals(UpdateStatus.Accepted, this.<SendLocalListConfirmation>answer(0xCB, b(0)).getStatus());
		HashMap<String, IdTagInfoObject> list = AuthorizeSerializeUtil.readHashMap(new File(rig.cp.localListFile));
		assertEquals(2, list.size());
		// Statuses are stored as codes (Accepted 0, Blocked 1, Invalid 3), and a missing expiry
		// date is stored as an empty string.
		assertEquals(0, list.get("A").getStatus());
		assertEquals("2030-01-01T00:00:00Z", list.get("A").getExpiryDate());
		assertEquals("P", list.get("A").getParentIdTag());
		assertEquals(1, list.get("B").getStatus());
		assertEquals("", list.get("B").getExpiryDate());

		SendLocalListRequest diff = new SendLocalListRequest(7, UpdateType.Differential);
		diff.setLocalAuthorizationList(new AuthorizationData[] {data("B", new IdTagInfo(AuthorizationStatus.Accepted)),
				data("C", new IdTagInfo(AuthorizationStatus.Invalid))});
		frame = forward(diff, 0xCA);
		assertEquals("Differential = 0", 0, frame[frame.length - 1]);
		assertEquals(UpdateStatus.Accepted, this.<SendLocalListConfirmation>answer(0xCB, b(0)).getStatus());
		list = AuthorizeSerializeUtil.readHashMap(new File(rig.cp.localListFile));
		// A differential update merges into the file: B is replaced, C is added, and A is kept
		// with its parent tag.
		assertEquals(3, list.size());
		assertEquals("P", list.get("A").getParentIdTag());
		assertEquals(0, list.get("B").getStatus());
		assertEquals(3, list.get("C").getStatus());

		// a Full update without a list empties it
		assertArrayEquals(b(8, 1), forward(new SendLocalListRequest(8, UpdateType.Full), 0xCA));
		assertEquals(UpdateStatus.Accepted, this.<SendLocalListConfirmation>answer(0xCB, b(0)).getStatus());
		assertTrue(AuthorizeSerializeUtil.readHashMap(new File(rig.cp.localListFile)).isEmpty());
	}

	/**
	 * Builds one list entry from a tag and its info.
	 */
	private static AuthorizationData data(String idTag, IdTagInfo info) {
		AuthorizationData data = new AuthorizationData(idTag);
		data.setIdTagInfo(info);
		return data;
	}

	/**
	 * Builds a DataTransfer request; data may be null, as in the numeric-vendor case.
	 */
	private static DataTransferRequest transfer(String vendorId, String messageId, String data) {
		DataTransferRequest req = new DataTransferRequest(vendorId);
		req.setMessageId(messageId);
		req.setData(data);
		return req;
	}

	@Test
	public void dataTransferIsRoutedByVendorAndMessage() throws Exception {
		String cost = "org.openchargealliance.costmsg";
		// meterValue 1234 is sent as 12340 and cost 2.5 as 250 cents in three bytes, with state
		// Charging as 0; prices 0.3, 1.2 and 0.5 go out as 30, 120 and 50, two bytes each.
		DataTransferRequest running = transfer(cost, "RunningCost", "{\"transactionId\":7,\"timestamp\":\"2030-01-02T03:04:05Z\","
				+ "\"meterValue\":1234,\"cost\":2.5,\"state\":\"Charging\",\"chargingPrice\":{\"kWhPrice\":0.3,\"hourPrice\":1.2,\"flatFee\":0.5}}");
		// transaction, time, energy x10, cost in cents (3 bytes), state Charging = 0, prices in cents, 4 spare
		assertArrayEquals(cat(int4(7), str("2030-01-02T03:04:05Z", 20), int4(12340), b(0, 0, 250, 0), b(0, 30, 0, 120, 0, 50),
				new byte[4]), forward(running, 0xF6));
		assertEquals(DataTransferStatus.Accepted, this.<DataTransferConfirmation>answer(0xF7, b(1)).getStatus());
		// a meter-value trigger without a next period ends the frame with the trigger's own time
		running.setData(running.getData().replace("}}", "},\"triggerMeterValue\":{\"atTime\":\"2030-01-02T18:30:00Z\"}}"));
		// The trigger's atTime fills the last 20 bytes of the frame.
		byte[] withTrigger = forward(running, 0xF6);
		assertEquals("2030-01-02T18:30:00Z", GatewayRig.text(withTrigger, withTrigger.length - 20, 20));
		// This reply still has to be sent so that pending completes before the next forward.
		answer(0xF7, b(1));

		// FinalCost goes to 0xF4: cost 3.25 becomes 325, and from priceText 1.5 kWh becomes 15000
		// and 00:10:00 becomes 600 seconds.
		DataTransferRequest fin = transfer(cost, "FinalCost", "{\"transactionId\":7,\"cost\":3.25,\"priceText\":\"Total kWh:1.5,Time:00:10:00,\"}");
		assertArrayEquals(cat(int4(7), int4(325), int4(15000), int4(600)), forward(fin, 0xF4));
		assertEquals(DataTransferStatus.Rejected, this.<DataTransferConfirmation>answer(0xF5, b(0)).getStatus());

		// This vendor's GetEvccId is sent on 0x23 as connector 1 followed by two zero bytes, and
		// its answer arrives on 0x21.
		assertArrayEquals(b(1, 0, 0), forward(transfer("com.cv-charging", "GetEvccId", "{\"connectorId\":1}"), 0x23));
		// The answer is a status, then the length-prefixed vendor (15) and message (9), then three
		// data bytes, which come back as uppercase hex 0AFF12 in the JSON next to connectorId.
		DataTransferConfirmation evcc = answer(0x21, cat(b(1, 15), ascii("com.cv-charging"), b(9), ascii("GetEvccId"), b(3, 0x0A, 0xFF, 0x12)));
		assertEquals(DataTransferStatus.Accepted, evcc.getStatus());
		assertEquals("{\"connectorId\":1,\"evccId\":\"0AFF12\"}", evcc.getData());

		// vendor 2, message 1: the controller's reason record 1, reason 1
		assertArrayEquals(b(2, 1), forward(transfer("2", "1", null), 0x41));
		// Numeric vendor and message ids go out on 0x41 as single bytes with no data; the answer
		// comes on 0x42 and is turned into a reason text.
		DataTransferConfirmation other = answer(0x42, b(0, 2, 1, 1, 1));
		assertEquals(DataTransferStatus.Accepted, other.getStatus());
		assertEquals("{\"reason\":\"success\"}", other.getData());
	}

	@Test
	public void unansweredRequestEndsInItsNegativeStatus() throws Exception {
		// The controller never answers, so the result comes from the gateway's own wait.
		long start = System.currentTimeMillis();
		assertArrayEquals(b(1), forward(new UnlockConnectorRequest(1), 0xB6));
		// The confirmation is UnlockFailed and arrives no sooner than 29 s after the send, within
		// the 40 s allowed here.
		UnlockConnectorConfirmation conf = (UnlockConnectorConfirmation) pending.get(40, TimeUnit.SECONDS);
		assertEquals(UnlockStatus.UnlockFailed, conf.getStatus());
		assertTrue(System.currentTimeMillis() - start >= 29000);
	}
}
