/*
 * Connects as an OCPP charge point to a central system and relays traffic between it and a
 * controller reached through ykcClient. The connection state goes Closed, tring, Opened and then
 * Accepted; work() drives it, and the JSONClient callbacks move it only for the client that is
 * still current. The worker, those callbacks and the handler threads all share the volatile
 * fields. Requests the central system sends mostly pass through forward(), which waits for a
 * controller reply parser to fill a shared Cf and raise its flag. Authorization answers and
 * accepted local lists are also written to files under GlobalConfig.ocppHome.
 */
package eu.brarerix.ocpp.test;

import Authorize.AuthorizeSerializeUtil;
import Authorize.IdTagInfoObject;
import Authorize.OperateMethod;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.brarerix.ocpp.ClientEvents;
import eu.brarerix.ocpp.JSONClient;
import eu.brarerix.ocpp.JSONConfiguration;
import eu.brarerix.ocpp.feature.profile.ClientCoreEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientCoreProfile;
import eu.brarerix.ocpp.feature.profile.ClientFirmwareManagementEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientFirmwareManagementProfile;
import eu.brarerix.ocpp.feature.profile.ClientLocalAuthListEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientLocalAuthListProfile;
import eu.brarerix.ocpp.feature.profile.ClientRemoteTriggerEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientRemoteTriggerProfile;
import eu.brarerix.ocpp.feature.profile.ClientReservationEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientReservationProfile;
import eu.brarerix.ocpp.feature.profile.ClientSmartChargingEventHandler;
import eu.brarerix.ocpp.feature.profile.ClientSmartChargingProfile;
import eu.brarerix.ocpp.model.Confirmation;
import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.core.AuthorizeConfirmation;
import eu.brarerix.ocpp.model.core.AvailabilityStatus;
import eu.brarerix.ocpp.model.core.BootNotificationConfirmation;
import eu.brarerix.ocpp.model.core.BootNotificationRequest;
import eu.brarerix.ocpp.model.core.ChangeAvailabilityConfirmation;
import eu.brarerix.ocpp.model.core.ChangeAvailabilityRequest;
import eu.brarerix.ocpp.model.core.ChangeConfigurationConfirmation;
import eu.brarerix.ocpp.model.core.ChangeConfigurationRequest;
import eu.brarerix.ocpp.model.core.ChargePointErrorCode;
import eu.brarerix.ocpp.model.core.ChargePointStatus;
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
import eu.brarerix.ocpp.model.core.MeterValue;
import eu.brarerix.ocpp.model.core.MeterValuesRequest;
import eu.brarerix.ocpp.model.core.Reason;
import eu.brarerix.ocpp.model.core.RegistrationStatus;
import eu.brarerix.ocpp.model.core.RemoteStartStopStatus;
import eu.brarerix.ocpp.model.core.RemoteStartTransactionConfirmation;
import eu.brarerix.ocpp.model.core.RemoteStartTransactionRequest;
import eu.brarerix.ocpp.model.core.RemoteStopTransactionConfirmation;
import eu.brarerix.ocpp.model.core.RemoteStopTransactionRequest;
import eu.brarerix.ocpp.model.core.ResetConfirmation;
import eu.brarerix.ocpp.model.core.ResetRequest;
import eu.brarerix.ocpp.model.core.ResetStatus;
import eu.brarerix.ocpp.model.core.StartTransactionConfirmation;
import eu.brarerix.ocpp.model.core.StartTransactionRequest;
import eu.brarerix.ocpp.model.core.StatusNotificationRequest;
import eu.brarerix.ocpp.model.core.StopTransactionConfirmation;
import eu.brarerix.ocpp.model.core.StopTransactionRequest;
import eu.brarerix.ocpp.model.core.UnlockConnectorConfirmation;
import eu.brarerix.ocpp.model.core.UnlockConnectorRequest;
import eu.brarerix.ocpp.model.core.UnlockStatus;
import eu.brarerix.ocpp.model.firmware.DiagnosticsStatus;
import eu.brarerix.ocpp.model.firmware.FirmwareStatus;
import eu.brarerix.ocpp.model.firmware.GetDiagnosticsConfirmation;
import eu.brarerix.ocpp.model.firmware.GetDiagnosticsRequest;
import eu.brarerix.ocpp.model.firmware.UpdateFirmwareConfirmation;
import eu.brarerix.ocpp.model.firmware.UpdateFirmwareRequest;
import eu.brarerix.ocpp.model.localauthlist.AuthorizationData;
import eu.brarerix.ocpp.model.localauthlist.GetLocalListVersionConfirmation;
import eu.brarerix.ocpp.model.localauthlist.GetLocalListVersionRequest;
import eu.brarerix.ocpp.model.localauthlist.SendLocalListConfirmation;
import eu.brarerix.ocpp.model.localauthlist.SendLocalListRequest;
import eu.brarerix.ocpp.model.localauthlist.UpdateStatus;
import eu.brarerix.ocpp.model.localauthlist.UpdateType;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageConfirmation;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageRequest;
import eu.brarerix.ocpp.model.remotetrigger.TriggerMessageStatus;
import eu.brarerix.ocpp.model.reservation.CancelReservationConfirmation;
import eu.brarerix.ocpp.model.reservation.CancelReservationRequest;
import eu.brarerix.ocpp.model.reservation.CancelReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReservationStatus;
import eu.brarerix.ocpp.model.reservation.ReserveNowConfirmation;
import eu.brarerix.ocpp.model.reservation.ReserveNowRequest;
import eu.brarerix.ocpp.model.smartcharging.ChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.ChargingRateUnitType;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileRequest;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileStatus;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleConfirmation;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleRequest;
import eu.brarerix.ocpp.model.smartcharging.GetCompositeScheduleStatus;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The gateway's OCPP 1.6J charge point. Its worker thread keeps a JSONClient connected to the central
 * system while needConnect is set, and sends BootNotification and Heartbeat. The send* methods pass the
 * controller's events on; the handle* methods forward the central system's requests to the controller
 * through ykcClient and answer with the Cf object its reply parser fills.
 */
public class JCChargePoint implements ClientCoreEventHandler, ClientFirmwareManagementEventHandler,
		ClientLocalAuthListEventHandler, ClientReservationEventHandler, ClientSmartChargingEventHandler,
		ClientRemoteTriggerEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(JCChargePoint.class);

	/**
	 * Must be set before start() and before any handler runs. Every forwarder and every answer
	 * callback calls it without a null check.
	 */
	public YKCClient ykcClient;
	/**
	 * Only getDHCPInfo writes it. It replaces all four addresses together and raises changeNet
	 * only when one of them differs.
	 */
	public NetConfig net = new NetConfig();
	/**
	 * The worker connects only while this flag or GlobalConfig.no6511Test holds. Clearing it never
	 * closes a live connection; only disconnect() or doStop() does.
	 */
	public volatile boolean needConnect = false;
	/**
	 * A one-shot request. The worker clears it and sends BootNotification on its next pass once
	 * the socket is Opened or Accepted.
	 */
	public volatile boolean isNeedBootRequest = false;
	/**
	 * connect() reads it once per attempt, so a new URL takes effect only on the next connect, for
	 * example after disconnect().
	 */
	public volatile String ocppUrl = GlobalConfig.ocppUrl;
	/**
	 * Indexed by connector id 0 to 2. handleRemoteStartTransactionRequest writes into it, so an id
	 * above 2 throws inside forward and the central system gets Rejected.
	 */
	public JCConnector[] Connectors = { new JCConnector(0), new JCConnector(1), new JCConnector(2) };
	public String AuthorizeIdTag;
	/**
	 * sendAuthorizeRequest adds one entry for each answered idTag, and handleClearCacheRequest
	 * overwrites the file with an empty map.
	 */
	public String authorizeCacheFile = GlobalConfig.ocppHome + "/authorizeCache";
	/**
	 * Written only by handleSendLocalListRequest, and only after the controller accepts the list.
	 */
	public String localListFile = GlobalConfig.ocppHome + "/localList";
	public boolean LocalAuthListEnabled = false;
	public boolean isNeedReset = false;
	/**
	 * True only while handleGetConfigurationRequest waits on forward. Its finally block resets it
	 * even if forwarding throws.
	 */
	public volatile boolean getConfigurationConfirmationOkFromCMS = false;

	// Filled by the YKCClient reply parsers, which then raise the matching flag.
	public volatile ChangeConfigurationConfirmation ChangeConfigurationCf = new ChangeConfigurationConfirmation();
	public volatile RemoteStartTransactionConfirmation RemoteStartTransactionCf = new RemoteStartTransactionConfirmation();
	public volatile RemoteStopTransactionConfirmation RemoteStopTransactionCf = new RemoteStopTransactionConfirmation();
	public volatile ChangeAvailabilityConfirmation ChangeAvailabilityCf = new ChangeAvailabilityConfirmation();
	public volatile UnlockConnectorConfirmation unlockConnectorConfirmationCf = new UnlockConnectorConfirmation();
	public volatile SetChargingProfileConfirmation SetChargingProfileCf = new SetChargingProfileConfirmation();
	public volatile ClearChargingProfileConfirmation ClearChargingProfileCf = new ClearChargingProfileConfirmation();
	public volatile ResetConfirmation ResetCf = new ResetConfirmation();
	public volatile GetCompositeScheduleConfirmation GetCompositeScheduleCf = new GetCompositeScheduleConfirmation();
	public volatile ReserveNowConfirmation ReserveNowCf = new ReserveNowConfirmation();
	public volatile CancelReservationConfirmation CancelReservationCf = new CancelReservationConfirmation();
	public volatile GetLocalListVersionConfirmation GetLocalListVersionCf = new GetLocalListVersionConfirmation();
	public volatile SendLocalListConfirmation SendLocalListCf = new SendLocalListConfirmation();
	public volatile TriggerMessageConfirmation TriggerMessageCf = new TriggerMessageConfirmation();
	public volatile GetConfigurationConfirmation GetConfigurationCf = new GetConfigurationConfirmation();
	public volatile DataTransferConfirmation dataTransferConfirmationCf = new DataTransferConfirmation();

	/**
	 * Each handler clears its flag before it calls the forwarder, and forward returns the Cf only
	 * once the flag is true and the Cf validates. A flag raised before the status is written
	 * therefore costs at most one more 100 ms poll.
	 */
	public volatile boolean changeConfigurationConfirmationOk;
	public volatile boolean remoteStartTransactionConfirmationOk;
	public volatile boolean remoteStopTransactionConfirmationOk;
	public volatile boolean changeAvailabilityConfirmationOk;
	public volatile boolean unlockConnectorConfirmationOk;
	public volatile boolean setChargingProfileConfirmationOk;
	public volatile boolean clearChargingProfileConfirmationOk;
	public volatile boolean resetConfirmationOk;
	public volatile boolean getCompositeScheduleOk;
	public volatile boolean reserveNowConfirmationOk;
	public volatile boolean cancelReservationConfirmationOk;
	public volatile boolean getLocalListVersionConfirmationOk;
	public volatile boolean sendLocalListConfirmationOk;
	public volatile boolean triggerMessageConfirmationOk;
	public volatile boolean getConfigurationConfirmationOk;
	public volatile boolean dataTransferConfirmationOk;

	/**
	 * Every JSONClient that connect() builds gets these two profile instances, and the send
	 * methods use them to create the core and firmware requests.
	 */
	private final ClientCoreProfile core = new ClientCoreProfile(this);
	private final ClientFirmwareManagementProfile firmware = new ClientFirmwareManagementProfile(this);
	/**
	 * pause() waits on this monitor. startYW and doStop notify it so the worker does not sit out
	 * its 5 s retry wait or its 100 ms pause.
	 */
	private final Object wake = new Object();
	/**
	 * Null whenever no connection is wanted or alive. The callbacks compare it with their own
	 * client, so events from a replaced or dropped client leave the state alone.
	 */
	private volatile JSONClient client;
	/**
	 * Becomes Accepted only when a BootNotification answer says Accepted. Heartbeats go out only
	 * in that state.
	 */
	private volatile WsConnectStatus state = WsConnectStatus.Closed;
	private volatile boolean stopped = false;
	private volatile String vendor = GlobalConfig.chargePointVendor;
	private volatile String model = GlobalConfig.chargePointModel;
	/**
	 * Changed only by the public Plus and Zero methods; nothing in this class reads them.
	 */
	private volatile int tringCount = 0;
	private volatile int opendCount = 0;
	/**
	 * Epoch milliseconds at which the worker repeats BootNotification while the state is still
	 * Opened. connectionOpened sets it to 0 so the first boot goes out on the next pass.
	 */
	private volatile long nextBoot = 0;
	/**
	 * heartbeatMs stays 0 until the first boot answer. This does no harm, because the state can
	 * reach Accepted only inside that same answer handler, after heartbeatMs has been set.
	 */
	private volatile long nextHeartbeat = 0;
	private volatile long heartbeatMs = 0;
	/**
	 * Not volatile. It only throttles getDHCPInfo, which compares it against the ms argument.
	 */
	private long lastDhcpInfo = 0;

	/** Starts the worker thread and returns at once. */
	public void start() {
		// Every call starts another worker on the same fields, so it is meant to be called once.
		new Thread(this::work, "JCChargePoint").start();
	}

	/** Wakes the worker, so a connect wanted by needConnect starts without delay. */
	public void startYW() {
		synchronized (wake) {
			wake.notifyAll();
		}
	}

	/** Drops the socket. The worker connects again, with the current settings, while needConnect holds. */
	public void disconnect() {
		// The field is nulled before the old client is closed. Its connectionClosed callback then
		// fails the client == c test and does not touch the state the worker relies on.
		JSONClient c = client;
		client = null;
		state = WsConnectStatus.Closed;
		if (c != null) c.disconnect();
	}

	/** Ends the charge point for good. */
	public void doStop() {
		// stopped is set before the socket drops. A connect() still blocking sees it at its end
		// and closes the client it has just opened.
		stopped = true;
		disconnect();
		// Wakes the worker from pause so its loop notices stopped at once.
		startYW();
	}

	public WsConnectStatus getConnectStatus() {
		return state;
	}

	/**
	 * True only after the central system accepted a BootNotification on the current connection.
	 */
	public boolean isCsAvilable() {
		return state == WsConnectStatus.Accepted;
	}

	public int tringCountPlus() {
		return ++tringCount;
	}

	public void tringCountZero() {
		tringCount = 0;
	}

	public int OpendCountPlus() {
		return ++opendCount;
	}

	public void OpendCountZero() {
		opendCount = 0;
	}

	public void setIsNeedBootRequest(boolean isNeedBootRequest) {
		this.isNeedBootRequest = isNeedBootRequest;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Each pass takes about 100 ms: reconnect if needed, then BootNotification, then Heartbeat,
	 * each gated on the state and its own timer.
	 */
	private void work() {
		while (!stopped) {
			try {
				// a connectionOpened or Boot answer that came in after disconnect()
				if (client == null && (state == WsConnectStatus.Opened || state == WsConnectStatus.Accepted))
					state = WsConnectStatus.Closed;
				// connect() blocks until the attempt ends. After a failure the worker waits 5 s
				// before trying again, unless startYW wakes it sooner.
				if ((needConnect || GlobalConfig.no6511Test) && client == null) {
					connect();
					if (client == null) pause(5000);
				}
				long now = System.currentTimeMillis();
				boolean open = state == WsConnectStatus.Opened || state == WsConnectStatus.Accepted;
				// Boot is sent on request in either open state, or on the timer while still
				// Opened. For example, if no answer arrives, boot() has set nextBoot 30 s ahead,
				// so the request repeats every 30 s until answered.
				if (open && (isNeedBootRequest || state == WsConnectStatus.Opened && now >= nextBoot)) {
					// The flag is cleared before sending, so a request raised while the boot is on
					// its way is kept for the next pass.
					isNeedBootRequest = false;
					boot(vendor, model, true);
				}
				if (state == WsConnectStatus.Accepted && now >= nextHeartbeat) {
					// The next time is set before sending, so a slow Heartbeat answer does not
					// cause duplicates. With heartbeatMs of 290000, a heartbeat goes out every 290
					// s.
					nextHeartbeat = now + heartbeatMs;
					send(core.createHeartbeatRequest(), null);
				}
			} catch (Exception e) {
				// Any failure in one pass is logged and the loop goes on; only stopped ends it.
				logger.error("charge point worker", e);
			}
			// The 100 ms pause keeps the loop from spinning while still reacting quickly to flag
			// and state changes.
			pause(100);
		}
	}

	private void pause(long ms) {
		synchronized (wake) {
			try {
				// An interrupt is swallowed here, so interrupting the thread does not end the
				// worker; only doStop does.
				wake.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One blocking connect with a new JSONClient. A failed attempt leaves client null and the state tring. */
	private void connect() {
		// While the state is tring, connectionClosed ignores closes. The code after c.connect
		// decides the outcome of the attempt instead.
		state = WsConnectStatus.tring;
		// Profile and URL are read once so the whole attempt uses one consistent pair, even if
		// GlobalConfig or ocppUrl change meanwhile.
		String profile = GlobalConfig.secureProfile;
		String url = ocppUrl;
		try {
			JSONConfiguration configuration = JSONConfiguration.get();
			// Security profiles 1 and 2 send HTTP Basic credentials, using the charge point
			// identity as the user name.
			if ("1".equals(profile) || "2".equals(profile)) {
				configuration.setParameter(JSONConfiguration.USERNAME_PARAMETER, GlobalConfig.identity);
				configuration.setParameter(JSONConfiguration.PASSWORD_PARAMETER, GlobalConfig.basicAuthPW);
			}
			final JSONClient c = new JSONClient(core, GlobalConfig.identity, configuration);
			c.addFeatureProfile(firmware);
			c.addFeatureProfile(new ClientLocalAuthListProfile(this));
			c.addFeatureProfile(new ClientReservationProfile(this));
			c.addFeatureProfile(new ClientSmartChargingProfile(this));
			c.addFeatureProfile(new ClientRemoteTriggerProfile(this));
			// Profile 2 uses TLS with the trust store only, and profile 3 adds the client key
			// store for mutual TLS. Any other profile on a wss: URL uses the JVM's default
			// SSLContext.
			if ("2".equals(profile) || "3".equals(profile))
				c.enableWSS(sslContext("3".equals(profile)));
			else if (url.startsWith("wss:"))
				c.enableWSS(SSLContext.getDefault());
			// Published before the blocking connect, so disconnect() or doStop() during the
			// attempt can reach this client and make the check below close it.
			client = c;
			logger.info("connecting to {} as {}, security profile {}", url, GlobalConfig.identity, profile);
			c.connect(url, new ClientEvents() {
				@Override
				public void connectionOpened() {
					// Only the current client may open the state. nextBoot = 0 makes the worker
					// send BootNotification on its next pass.
					if (client == c) {
						nextBoot = 0;
						state = WsConnectStatus.Opened;
					}
					logger.info("central system connection opened");
				}

				@Override
				public void connectionClosed() {
					// Once the socket has opened, a close clears client so the worker reconnects.
					// A close while still tring is handled after c.connect returns.
					if (client == c && state != WsConnectStatus.tring) {
						client = null;
						state = WsConnectStatus.Closed;
					}
					logger.info("central system connection closed");
				}
			});
			// If the socket never opened, the state is still tring and client is reset to null, so
			// the worker counts the attempt as failed and pauses.
			if (stopped || client != c)
				c.disconnect(); // doStop() or disconnect() came while connecting
			else if (state == WsConnectStatus.tring)
				client = null;
		} catch (Exception e) {
			logger.error("connect to {} failed", url, e);
			// The state stays tring with no client, and the worker retries after its 5 s pause.
			client = null;
		}
	}

	/**
	 * The trust store holding the central system's certificates is always loaded; the charge point
	 * key store is loaded only for profile 3. Both are opened with GlobalConfig.certPw.
	 */
	private SSLContext sslContext(boolean withClientKey) throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore(GlobalConfig.certCsTrustStoreBaseName));
		KeyManagerFactory key = null;
		if (withClientKey) {
			key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			key.init(keyStore(GlobalConfig.certCpKeyStoreBaseName), GlobalConfig.certPw.toCharArray());
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. A null SecureRandom lets the
		// JSSE provider pick its default.
		context.init(key == null ? null : key.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	private KeyStore keyStore(String baseName) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		// The file is GlobalConfig.ocppHome + "/" + baseName + ".jks" in JKS format. The stream is
		// closed even if load fails.
		try (InputStream in = new FileInputStream(GlobalConfig.ocppHome + "/" + baseName + ".jks")) {
			store.load(in, GlobalConfig.certPw.toCharArray());
		}
		return store;
	}

	/** A reply handler that may throw; send() logs what it throws. */
	private interface OnConfirmation {
		void accept(Confirmation confirmation) throws Exception;
	}

	/** Sends without blocking. Returns null when there is no client or the request is refused. */
	private CompletionStage<Confirmation> send(Request request, OnConfirmation onConfirmation) {
		// The class's simple name serves only as a label in the log lines below.
		String name = request.getClass().getSimpleName();
		JSONClient c = client;
		if (c == null) {
			logger.warn("{} dropped: not connected", name);
			return null;
		}
		try {
			// The returned stage completes after the reply handler has run and carries the
			// original answer or error. On an error the handler is skipped, so the controller
			// hears nothing.
			return c.send(request).whenComplete((confirmation, error) -> {
				if (error != null) {
					logger.error("{} failed: {}", name, error.toString());
					return;
				}
				logger.info("{} answered: {}", name, confirmation);
				try {
					if (onConfirmation != null) onConfirmation.accept(confirmation);
				} catch (Exception e) {
					logger.error("{} answer handling failed", name, e);
				}
			});
		} catch (Exception e) {
			logger.error("{} not sent", name, e);
			return null;
		}
	}

	/** BootNotification; toController passes the answer on to the controller as frame 0x02. */
	private void boot(String vendor, String model, boolean toController) {
		BootNotificationRequest request = core.createBootNotificationRequest(vendor, model);
		request.setChargeBoxSerialNumber(GlobalConfig.chargeBoxSN);
		request.setFirmwareVersion(GlobalConfig.FW_VERSION_ALL != null ? GlobalConfig.FW_VERSION_ALL : GlobalConfig.FW_VERSION);
		// Set before sending, so an unanswered boot repeats after 30 s while the state stays
		// Opened.
		nextBoot = System.currentTimeMillis() + 30000;
		send(request, confirmation -> {
			BootNotificationConfirmation answer = (BootNotificationConfirmation) confirmation;
			long now = System.currentTimeMillis();
			boolean accepted = answer.getStatus() == RegistrationStatus.Accepted;
			// The heartbeat interval is the central system's interval less
			// GlobalConfig.advanceHeartbeat, but at least 1 s. For example, 300 and 10 give 290000
			// ms, while 5 and 10 give max(-5, 1), which is 1000 ms.
			heartbeatMs = Math.max(answer.getInterval() - GlobalConfig.advanceHeartbeat, 1) * 1000L;
			nextHeartbeat = now + heartbeatMs;
			// The boot is repeated after interval seconds, at least 1 s. This matters only while
			// the state remains Opened, as it does after a Pending or Rejected answer.
			nextBoot = now + Math.max(answer.getInterval(), 1) * 1000L;
			// A late answer after a close does not reopen the state. A non-Accepted answer on an
			// Accepted link drops it back to Opened, which stops heartbeats and resumes boots.
			if (state == WsConnectStatus.Opened || state == WsConnectStatus.Accepted)
				state = accepted ? WsConnectStatus.Accepted : WsConnectStatus.Opened;
			// The RegistrationStatus goes to the controller as its enum ordinal, along with the
			// interval and the formatted central system time.
			if (toController)
				ykcClient.BootNotification(MyUtil.Calendar2String(answer.getCurrentTime()), answer.getInterval(), answer.getStatus().ordinal());
		});
	}

	/** Sends frame 0xB1 with the authorization answer. */
	public void handleAuthorizeConfirmation(IdTagInfoObject object) {
		// Absent expiry or parent become empty strings, so the frame builder never receives null.
		ykcClient.Authorize(object.getExpiryDate() == null ? "" : object.getExpiryDate(),
				object.getParentIdTag() == null ? "" : object.getParentIdTag(), object.getStatus());
	}

	public void sendAuthorizeRequest(String idTag) {
		// Only an answered Authorize reaches the cache file, with OperateMethod.add, and the
		// controller. With no connection or no answer, the controller gets no 0xB1 frame.
		send(core.createAuthorizeRequest(idTag), confirmation -> {
			IdTagInfoObject object = toObject(((AuthorizeConfirmation) confirmation).getIdTagInfo());
			AuthorizeSerializeUtil.writeOnce(idTag, authorizeCacheFile, object, OperateMethod.add);
			handleAuthorizeConfirmation(object);
		});
	}

	public void sendStartTransactionRequest(int connectorId, String idTag, int meterStart, int reservationId, Calendar timestamp) {
		StartTransactionRequest request = core.createStartTransactionRequest(connectorId, idTag, meterStart, MyUtil.toZdt(timestamp));
		// A reservationId of 0 means no reservation and leaves the optional field unset.
		if (reservationId != 0) request.setReservationId(reservationId);
		send(request, confirmation -> {
			StartTransactionConfirmation answer = (StartTransactionConfirmation) confirmation;
			IdTagInfoObject object = toObject(answer.getIdTagInfo());
			// Status goes as the AuthorizationStatus ordinal, and the transaction id comes from
			// the central system's answer.
			ykcClient.StartTransaction(object.getExpiryDate(), object.getParentIdTag(), object.getStatus(), answer.getTransactionId());
		});
	}

	public void sendStopTransactionRequest(String idTag, int transactionId, int meterStop, Calendar timestamp, Reason reason, MeterValue[] transactionData) {
		// idTag, reason and transactionData are optional and are set as given, including null.
		StopTransactionRequest request = core.createStopTransactionRequest(meterStop, MyUtil.toZdt(timestamp), transactionId);
		request.setIdTag(idTag);
		request.setReason(reason);
		request.setTransactionData(transactionData);
		send(request, confirmation -> {
			IdTagInfoObject object = toObject(((StopTransactionConfirmation) confirmation).getIdTagInfo());
			ykcClient.StopTransaction(object.getExpiryDate(), object.getParentIdTag(), object.getStatus());
		});
	}

	public void sendSTDMeterValuesRequest(int connectorId, int transactionId, MeterValue[] meterValues) {
		MeterValuesRequest request = core.createMeterValuesRequest(connectorId, meterValues);
		// A transactionId of 0 means the values belong to no transaction, and the field is left
		// out.
		if (transactionId != 0) request.setTransactionId(transactionId);
		// The controller is told only once the central system acknowledges; a failed send gives no
		// callback.
		send(request, confirmation -> ykcClient.responseReceivedMeterValues());
	}

	public void sendStatusNotificationRequest(int connectorId, ChargePointErrorCode errorCode, String info, ChargePointStatus status,
			Calendar timestamp, String vendorId, String vendorErrorCode) {
		// The info, timestamp and vendor fields are optional and are passed through as given.
		StatusNotificationRequest request = core.createStatusNotificationRequest(connectorId, errorCode, status);
		request.setInfo(info);
		request.setTimestamp(MyUtil.toZdt(timestamp));
		request.setVendorId(vendorId);
		request.setVendorErrorCode(vendorErrorCode);
		send(request, confirmation -> ykcClient.responseReceivedStatusNotification());
	}

	public void sendDataTransferRequest(String vendorId, String messageId, String data) {
		DataTransferRequest request = core.createDataTransferRequest(vendorId);
		request.setMessageId(messageId);
		request.setData(data);
		// The central system's answer is only logged.
		send(request, null);
	}

	public void sendSignQrcodeRequest(String data) {
		// The vendorId is the configured charge point vendor, with the fixed messageId
		// "SignQrcode".
		sendDataTransferRequest(GlobalConfig.chargePointVendor, "SignQrcode", data);
	}

	/** Waits for the answer, at most 30 s: callers may exit right after it. */
	public void sendFirmwareStatusNotificationRequest(FirmwareStatus status) {
		CompletionStage<Confirmation> answer = send(firmware.createFirmwareStatusNotificationRequest(status), null);
		try {
			// When nothing was sent, send returned null and this returns at once. A timeout or
			// failed answer is only logged.
			if (answer != null) answer.toCompletableFuture().get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("FirmwareStatusNotification {} not answered: {}", status, e.toString());
		}
	}

	public void sendDiagnosticsStatusNotificationRequest(DiagnosticsStatus status) {
		// Unlike the firmware variant, this does not wait for the answer.
		send(firmware.createDiagnosticsStatusNotificationRequest(status), null);
	}

	public void sendBootNotificationForTest() {
		// Passing false keeps the answer away from the controller, though it still updates the
		// timers and the connection state.
		boot(GlobalConfig.chargePointVendor, GlobalConfig.chargePointModel, false);
	}

	public void sendStatusNotificationRequestAvilableForTest() {
		// Only connectors 1 and 2 are reported; connector 0 is left out.
		for (int connectorId = 1; connectorId <= 2; connectorId++)
			send(core.createStatusNotificationRequest(connectorId, ChargePointErrorCode.NoError, ChargePointStatus.Available), null);
	}

	public void sendStatusNotificationRequestUnavailableForTest() {
		for (int connectorId = 1; connectorId <= 2; connectorId++)
			send(core.createStatusNotificationRequest(connectorId, ChargePointErrorCode.NoError, ChargePointStatus.Unavailable), null);
	}

	/**
	 * At most once per ms milliseconds: reads address, netmask, gateway and DNS of GlobalConfig.publicEth
	 * into net and flags a change, so YKCClient sends frame 0x06.
	 */
	public void getDHCPInfo(int ms) {
		long now = System.currentTimeMillis();
		// lastDhcpInfo is updated before reading, so a failed read also waits a full ms before the
		// next try.
		if (now - lastDhcpInfo < ms) return;
		lastDhcpInfo = now;
		try {
			// Any value that cannot be found keeps NetConfig.DEFAULT_IP.
			String ip = NetConfig.DEFAULT_IP, mask = NetConfig.DEFAULT_IP, gateway = NetConfig.DEFAULT_IP, dns = NetConfig.DEFAULT_IP;
			NetworkInterface eth = NetworkInterface.getByName(GlobalConfig.publicEth);
			// With no such interface, the method returns and leaves net unchanged.
			if (eth == null) return;
			for (InterfaceAddress address : eth.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					ip = address.getAddress().getHostAddress();
					// A prefix of 24 gives -1 << 8, that is 0xFFFFFF00, printed as 255.255.255.0.
					// Prefix 0 is special-cased because Java shifts an int by count mod 32, so -1
					// << 32 would stay all ones.
					int m = address.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - address.getNetworkPrefixLength());
					// >>> keeps the top byte unsigned; without it, 0xFF would print as -1. The
					// last IPv4 address on the interface wins.
					mask = (m >>> 24) + "." + (m >> 16 & 255) + "." + (m >> 8 & 255) + "." + (m & 255);
				}
			}
			// /proc/net/route: Iface Destination Gateway ...; the default route has destination 00000000, the gateway is little-endian hex
			for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 2 && f[0].equals(GlobalConfig.publicEth) && f[1].equals("00000000")) {
					long g = Long.parseLong(f[2], 16);
					// The low byte comes first. For example, 0101A8C0 gives C0, A8, 01, 01, that
					// is 192.168.1.1. The last matching default route wins.
					gateway = (g & 255) + "." + (g >> 8 & 255) + "." + (g >> 16 & 255) + "." + (g >> 24 & 255);
				}
			}
			for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
				String[] f = line.trim().split("\\s+");
				// Only the first nameserver line is used.
				if (f.length > 1 && f[0].equals("nameserver")) {
					dns = f[1];
					break;
				}
			}
			// net changes only when some value differs, so each real change raises changeNet once,
			// and all four fields are written before the flag.
			if (!ip.equals(net.getIp()) || !mask.equals(net.getSubmask()) || !gateway.equals(net.getGateway()) || !dns.equals(net.getDns())) {
				net.setIp(ip);
				net.setSubmask(mask);
				net.setGateway(gateway);
				net.setDns(dns);
				net.setChangeNet(true);
			}
		} catch (Exception e) {
			// Failures are logged only at debug level and leave net as it was.
			logger.debug("getDHCPInfo: {}", e.toString());
		}
	}

	/** status = AuthorizationStatus ordinal, expiry and parent as "" when absent; no idTagInfo gives "", "", 0. */
	private static IdTagInfoObject toObject(IdTagInfo info) {
		IdTagInfoObject object = new IdTagInfoObject();
		object.setExpiryDate(info == null ? "" : MyUtil.Calendar2String(info.getExpiryDate()));
		object.setParentIdTag(info == null || info.getParentIdTag() == null ? "" : info.getParentIdTag());
		object.setStatus(info == null ? 0 : info.getStatus().ordinal());
		return object;
	}

	/**
	 * Maps absent optional Integer fields to 0 for the controller frames.
	 */
	private static int orZero(Integer value) {
		return value == null ? 0 : value;
	}

	/**
	 * The common path of a request forwarded to the controller: send clears the flag, puts a fresh Cf in
	 * place and calls the YKCClient forwarder; then answer is polled every 100 ms, at most 30 s, until it
	 * gives a Cf whose status is set. A throwing forwarder or no answer gives the negative confirmation.
	 * Requests of one type run one at a time, since they share one Cf and one flag.
	 */
	private <T extends Confirmation> T forward(Request request, Runnable send, Supplier<T> answer, T negative) {
		// The lock is held through the whole wait, so a second request of the same type waits up
		// to 30 s for the first to finish. Requests of other types run concurrently.
		synchronized (request.getClass()) {
			try {
				// The forwarder runs first, clearing the flag and replacing the Cf, so an answer
				// left over from an earlier request cannot be returned for this one.
				send.run();
				long time = System.currentTimeMillis();
				while (System.currentTimeMillis() - time < 30 * 1000) {
					T confirmation = answer.get();
					// A Cf without a status fails validate and is polled again. For example, a
					// reply parsed after 250 ms is returned on about the third poll.
					if (confirmation != null && confirmation.validate()) return confirmation;
					Thread.sleep(100);
				}
				logger.warn("{}: no answer from the controller", request.getClass().getSimpleName());
			} catch (Exception e) {
				logger.error("{} not forwarded", request.getClass().getSimpleName(), e);
			}
			// After a timeout or failure the flag and Cf stay as they are. The next request of
			// this type clears and replaces them before it forwards.
			return negative;
		}
	}

	@Override
	public ResetConfirmation handleResetRequest(ResetRequest request) {
		// The reset type goes to the controller as its enum ordinal; Rejected is returned if no
		// answer comes.
		return forward(request, () -> {
			resetConfirmationOk = false;
			ResetCf = new ResetConfirmation();
			ykcClient.Reset(request.getType().ordinal());
		}, () -> resetConfirmationOk ? ResetCf : null, new ResetConfirmation(ResetStatus.Rejected));
	}

	@Override
	public ChangeAvailabilityConfirmation handleChangeAvailabilityRequest(ChangeAvailabilityRequest request) {
		// The availability type is sent as its enum ordinal, together with the connector id as
		// given.
		return forward(request, () -> {
			changeAvailabilityConfirmationOk = false;
			ChangeAvailabilityCf = new ChangeAvailabilityConfirmation();
			ykcClient.ChangeAvailability(request.getConnectorId(), request.getType().ordinal());
		}, () -> changeAvailabilityConfirmationOk ? ChangeAvailabilityCf : null, new ChangeAvailabilityConfirmation(AvailabilityStatus.Rejected));
	}

	@Override
	public UnlockConnectorConfirmation handleUnlockConnectorRequest(UnlockConnectorRequest request) {
		// The connector id is passed unchanged; if no answer comes, the central system gets
		// UnlockFailed.
		return forward(request, () -> {
			unlockConnectorConfirmationOk = false;
			unlockConnectorConfirmationCf = new UnlockConnectorConfirmation();
			ykcClient.UnlockConnector(request.getConnectorId());
		}, () -> unlockConnectorConfirmationOk ? unlockConnectorConfirmationCf : null, new UnlockConnectorConfirmation(UnlockStatus.UnlockFailed));
	}

	@Override
	public ChangeConfigurationConfirmation handleChangeConfigurationRequest(ChangeConfigurationRequest request) {
		// Key and value are passed as raw strings; the controller's reply decides the status.
		return forward(request, () -> {
			changeConfigurationConfirmationOk = false;
			ChangeConfigurationCf = new ChangeConfigurationConfirmation();
			ykcClient.ChangeConfiguration(request.getKey(), request.getValue());
		}, () -> changeConfigurationConfirmationOk ? ChangeConfigurationCf : null, new ChangeConfigurationConfirmation(ConfigurationStatus.Rejected));
	}

	/** While it waits, 0xCF frames answer this request instead of the OTA full-configuration fetch. */
	@Override
	public GetConfigurationConfirmation handleGetConfigurationRequest(GetConfigurationRequest request) {
		// Same lock as forward takes inside; it is reentrant, so this only widens the guarded
		// region to cover resetting the From-CMS flag.
		synchronized (GetConfigurationRequest.class) {
			try {
				return forward(request, () -> {
					getConfigurationConfirmationOk = false;
					GetConfigurationCf = new GetConfigurationConfirmation();
					// The flag is raised after the Cf is replaced and before the controller is
					// asked, so its reply already finds this request waiting.
					getConfigurationConfirmationOkFromCMS = true;
					ykcClient.GetConfiguration(request.getKey());
				}, () -> getConfigurationConfirmationOk ? GetConfigurationCf : null, new GetConfigurationConfirmation());
			} finally {
				getConfigurationConfirmationOkFromCMS = false;
			}
		}
	}

	/** Frame 0xB2 has no reply; the authorization cache is emptied here. */
	@Override
	public ClearCacheConfirmation handleClearCacheRequest(ClearCacheRequest request) {
		// The controller is told first, then the cache file is overwritten with an empty map. A
		// write failure is only logged, and the answer stays Accepted.
		ykcClient.ClearCache();
		try {
			AuthorizeSerializeUtil.writeObject(authorizeCacheFile, new HashMap<>());
		} catch (Exception e) {
			logger.error("clear {}", authorizeCacheFile, e);
		}
		return new ClearCacheConfirmation(ClearCacheStatus.Accepted);
	}

	/**
	 * Cost messages go to frames 0xF6/0xF4, the EVCC-id request to 0x23, anything else to 0x41 with the
	 * vendorId and messageId taken as numbers (0 when not numeric).
	 */
	@Override
	public DataTransferConfirmation handleDataTransferRequest(DataTransferRequest request) {
		return forward(request, () -> {
			dataTransferConfirmationOk = false;
			dataTransferConfirmationCf = new DataTransferConfirmation();
			String vendorId = request.getVendorId();
			String messageId = request.getMessageId();
			// Each field is read by name. A missing field makes get return null, and the
			// NullPointerException is caught by forward, which answers Rejected.
			if ("org.openchargealliance.costmsg".equals(vendorId) && "RunningCost".equals(messageId)) {
				JsonObject d = new Gson().fromJson(request.getData(), JsonObject.class);
				// The state string is upper-cased before it is handed to the controller.
				ykcClient.RunningCost(d.get("transactionId").getAsInt(), d.get("timestamp").getAsString(),
						d.get("state").getAsString().toUpperCase(), d.get("meterValue").getAsInt(), d.get("cost").getAsDouble(),
						d.getAsJsonObject("chargingPrice"), d.getAsJsonObject("nextPeriod"), d.getAsJsonObject("triggerMeterValue"));
			} else if ("org.openchargealliance.costmsg".equals(vendorId) && "FinalCost".equals(messageId)) {
				JsonObject d = new Gson().fromJson(request.getData(), JsonObject.class);
				ykcClient.finalCost(d.get("transactionId").getAsInt(), d.get("cost").getAsDouble(), d.get("priceText").getAsString());
			} else {
				CustomizeMsg msg = new CustomizeMsg(2048);
				if ("com.cv-charging".equals(vendorId) && "GetEvccId".equals(messageId)) {
					JsonObject d = new Gson().fromJson(request.getData(), JsonObject.class);
					// The connector id is read from the JSON data as a byte; the two other
					// arguments are fixed at 0.
					msg.build_23_getEvccId(d.get("connectorId").getAsByte(), (byte) 0, (byte) 0);
				} else {
					// The byte casts keep the low 8 bits, so for example a numeric vendorId of 300
					// goes out as 44.
					msg.build_41_SentDataTran((byte) MyUtil.StringToInt(vendorId, 0), (byte) MyUtil.StringToInt(messageId, 0));
				}
				// Every branch still waits for the controller's reply through
				// dataTransferConfirmationOk.
				ykcClient.send(msg.getMsg(), msg.msglength);
			}
		}, () -> dataTransferConfirmationOk ? dataTransferConfirmationCf : null, new DataTransferConfirmation(DataTransferStatus.Rejected));
	}

	@Override
	public RemoteStartTransactionConfirmation handleRemoteStartTransactionRequest(RemoteStartTransactionRequest request) {
		return forward(request, () -> {
			remoteStartTransactionConfirmationOk = false;
			RemoteStartTransactionCf = new RemoteStartTransactionConfirmation();
			// An absent connectorId uses entry 0. The request is stored on the connector before
			// the controller is asked.
			Connectors[orZero(request.getConnectorId())].remoteStartTransactionRequest = request;
			ykcClient.RemoteStartTransaction(orZero(request.getConnectorId()), request.getIdTag(), request.getChargingProfile());
		}, () -> remoteStartTransactionConfirmationOk ? RemoteStartTransactionCf : null,
				new RemoteStartTransactionConfirmation(RemoteStartStopStatus.Rejected));
	}

	@Override
	public RemoteStopTransactionConfirmation handleRemoteStopTransactionRequest(RemoteStopTransactionRequest request) {
		return forward(request, () -> {
			remoteStopTransactionConfirmationOk = false;
			RemoteStopTransactionCf = new RemoteStopTransactionConfirmation();
			// The transaction id is passed unchanged to the controller.
			ykcClient.RemoteStopTransaction(request.getTransactionId());
		}, () -> remoteStopTransactionConfirmationOk ? RemoteStopTransactionCf : null,
				new RemoteStopTransactionConfirmation(RemoteStartStopStatus.Rejected));
	}

	/** Not forwarded: UploadDiagnose uploads the logs and reports its progress. */
	@Override
	public GetDiagnosticsConfirmation handleGetDiagnosticsRequest(GetDiagnosticsRequest request) {
		// Missing retry settings become 3 retries and 30 s, written into the request itself before
		// UploadDiagnose receives it.
		if (request.getRetries() == null) request.setRetries(3);
		if (request.getRetryInterval() == null) request.setRetryInterval(30);
		String fileName = "Log_" + GlobalConfig.chargeBoxSN + "_" + MyUtil.Calendar2YYYYMMDDHHMMSS(Calendar.getInstance()) + ".txt";
		// No start time means "ALL", and no stop time means the current time.
		String start = request.getStartTime() == null ? "ALL" : MyUtil.TCalendar2YYYYTMMTDDHHMMSS(request.getStartTime());
		String stop = MyUtil.TCalendar2YYYYTMMTDDHHMMSS(request.getStopTime() == null ? ZonedDateTime.now() : request.getStopTime());
		// The upload runs on its own thread, so the file name is returned to the central system at
		// once.
		new UploadDiagnose(request, this, fileName, start, stop).start();
		GetDiagnosticsConfirmation confirmation = new GetDiagnosticsConfirmation();
		confirmation.setFileName(fileName);
		return confirmation;
	}

	/** Not forwarded: FirmwareUpdate downloads, installs and reports its progress. */
	@Override
	public UpdateFirmwareConfirmation handleUpdateFirmwareRequest(UpdateFirmwareRequest request) {
		// The update runs on its own thread, and the empty confirmation is returned at once.
		new FirmwareUpdate(request, ykcClient).start();
		return new UpdateFirmwareConfirmation();
	}

	@Override
	public GetLocalListVersionConfirmation handleGetLocalListVersionRequest(GetLocalListVersionRequest request) {
		return forward(request, () -> {
			getLocalListVersionConfirmationOk = false;
			GetLocalListVersionCf = new GetLocalListVersionConfirmation();
			ykcClient.GetLocalListVersion();
		}, () -> getLocalListVersionConfirmationOk ? GetLocalListVersionCf : null, new GetLocalListVersionConfirmation(-1));
	}

	/** On Accepted the list is also stored in localListFile. */
	@Override
	public SendLocalListConfirmation handleSendLocalListRequest(SendLocalListRequest request) {
		// A null list is treated as empty, so an accepted Full update with no list writes an empty
		// local list.
		AuthorizationData[] list = request.getLocalAuthorizationList() != null ? request.getLocalAuthorizationList() : new AuthorizationData[0];
		SendLocalListConfirmation confirmation = forward(request, () -> {
			sendLocalListConfirmationOk = false;
			SendLocalListCf = new SendLocalListConfirmation();
			ykcClient.SendLocalList(request.getListVersion(), list, request.getUpdateType().ordinal());
		}, () -> sendLocalListConfirmationOk ? SendLocalListCf : null, new SendLocalListConfirmation(UpdateStatus.Failed));
		// The file is written only after the controller accepts, so a Failed or late answer leaves
		// it unchanged.
		if (confirmation.getStatus() == UpdateStatus.Accepted) {
			try {
				if (request.getUpdateType() == UpdateType.Full) {
					String[] tags = new String[list.length];
					IdTagInfoObject[] objects = new IdTagInfoObject[list.length];
					for (int i = 0; i < list.length; i++) {
						tags[i] = list[i].getIdTag();
						objects[i] = toObject(list[i].getIdTagInfo());
					}
					// A Full update replaces the whole file through OperateMethod.createNew.
					AuthorizeSerializeUtil.writeMultiple(tags, localListFile, objects, OperateMethod.createNew);
				} else {
					for (AuthorizationData data : list) {
						// In a Differential update, an entry with idTagInfo is added and one
						// without is deleted, as OCPP 1.6 defines for differential lists.
						if (data.getIdTagInfo() != null)
							AuthorizeSerializeUtil.writeOnce(data.getIdTag(), localListFile, toObject(data.getIdTagInfo()), OperateMethod.add);
						else
							AuthorizeSerializeUtil.writeOnce(data.getIdTag(), localListFile, null, OperateMethod.delete);
					}
				}
			} catch (Exception e) {
				// A write failure is only logged; the central system still gets the Accepted
				// status.
				logger.error("write {}", localListFile, e);
			}
		}
		return confirmation;
	}

	@Override
	public ReserveNowConfirmation handleReserveNowRequest(ReserveNowRequest request) {
		return forward(request, () -> {
			reserveNowConfirmationOk = false;
			ReserveNowCf = new ReserveNowConfirmation();
			// All reservation fields are passed as given; if no answer comes, Rejected is
			// returned.
			ykcClient.ReserveNow(request.getConnectorId(), request.getExpiryDate(), request.getIdTag(), request.getParentIdTag(), request.getReservationId());
		}, () -> reserveNowConfirmationOk ? ReserveNowCf : null, new ReserveNowConfirmation(ReservationStatus.Rejected));
	}

	@Override
	public CancelReservationConfirmation handleCancelReservationRequest(CancelReservationRequest request) {
		return forward(request, () -> {
			cancelReservationConfirmationOk = false;
			CancelReservationCf = new CancelReservationConfirmation();
			// The reservation id is passed unchanged to the controller.
			ykcClient.CancelReservation(request.getReservationId());
		}, () -> cancelReservationConfirmationOk ? CancelReservationCf : null, new CancelReservationConfirmation(CancelReservationStatus.Rejected));
	}

	@Override
	public SetChargingProfileConfirmation handleSetChargingProfileRequest(SetChargingProfileRequest request) {
		return forward(request, () -> {
			setChargingProfileConfirmationOk = false;
			SetChargingProfileCf = new SetChargingProfileConfirmation();
			// The whole request, with its profile, goes to the controller.
			ykcClient.SetChargingProfile(request);
		}, () -> setChargingProfileConfirmationOk ? SetChargingProfileCf : null, new SetChargingProfileConfirmation(ChargingProfileStatus.Rejected));
	}

	/** Absent fields are sent as 0. */
	@Override
	public ClearChargingProfileConfirmation handleClearChargingProfileRequest(ClearChargingProfileRequest request) {
		return forward(request, () -> {
			clearChargingProfileConfirmationOk = false;
			ClearChargingProfileCf = new ClearChargingProfileConfirmation();
			// A null purpose is sent as 0, like the absent Integer fields.
			ykcClient.ClearChargingProfile(orZero(request.getId()), orZero(request.getConnectorId()),
					request.getChargingProfilePurpose() == null ? 0 : request.getChargingProfilePurpose().ordinal(), orZero(request.getStackLevel()));
		}, () -> clearChargingProfileConfirmationOk ? ClearChargingProfileCf : null,
				new ClearChargingProfileConfirmation(ClearChargingProfileStatus.Unknown));
	}

	/** The unit is sent as A = 0, W = 1 (absent = 0), as the frame builders have it. */
	@Override
	public GetCompositeScheduleConfirmation handleGetCompositeScheduleRequest(GetCompositeScheduleRequest request) {
		return forward(request, () -> {
			getCompositeScheduleOk = false;
			GetCompositeScheduleCf = new GetCompositeScheduleConfirmation();
			// Connector id and duration go to the controller as given.
			ykcClient.GetCompositeSchedule(request.getConnectorId(), request.getDuration(),
					request.getChargingRateUnit() == ChargingRateUnitType.W ? 1 : 0);
		}, () -> getCompositeScheduleOk ? GetCompositeScheduleCf : null, new GetCompositeScheduleConfirmation(GetCompositeScheduleStatus.Rejected));
	}

	@Override
	public TriggerMessageConfirmation handleTriggerMessageRequest(TriggerMessageRequest request) {
		return forward(request, () -> {
			triggerMessageConfirmationOk = false;
			TriggerMessageCf = new TriggerMessageConfirmation();
			// The requested message is sent as its enum ordinal, and an absent connectorId is sent
			// as 0.
			ykcClient.TriggerMessage(request.getRequestedMessage().ordinal(), orZero(request.getConnectorId()));
		}, () -> triggerMessageConfirmationOk ? TriggerMessageCf : null, new TriggerMessageConfirmation(TriggerMessageStatus.Rejected));
	}
}
