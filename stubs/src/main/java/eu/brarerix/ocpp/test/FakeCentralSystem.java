package eu.brarerix.ocpp.test;

import eu.brarerix.ocpp.AuthenticationException;
import eu.brarerix.ocpp.JSONCommunicator;
import eu.brarerix.ocpp.JSONServer;
import eu.brarerix.ocpp.ServerEvents;
import eu.brarerix.ocpp.feature.Feature;
import eu.brarerix.ocpp.feature.profile.Profile;
import eu.brarerix.ocpp.feature.profile.ServerCoreEventHandler;
import eu.brarerix.ocpp.feature.profile.ServerCoreProfile;
import eu.brarerix.ocpp.feature.profile.ServerFirmwareManagementEventHandler;
import eu.brarerix.ocpp.feature.profile.ServerFirmwareManagementProfile;
import eu.brarerix.ocpp.feature.profile.ServerLocalAuthListProfile;
import eu.brarerix.ocpp.feature.profile.ServerRemoteTriggerProfile;
import eu.brarerix.ocpp.feature.profile.ServerReservationProfile;
import eu.brarerix.ocpp.feature.profile.ServerSmartChargingProfile;
import eu.brarerix.ocpp.model.Confirmation;
import eu.brarerix.ocpp.model.Request;
import eu.brarerix.ocpp.model.SessionInformation;
import eu.brarerix.ocpp.model.core.AuthorizationStatus;
import eu.brarerix.ocpp.model.core.AuthorizeConfirmation;
import eu.brarerix.ocpp.model.core.AuthorizeRequest;
import eu.brarerix.ocpp.model.core.BootNotificationConfirmation;
import eu.brarerix.ocpp.model.core.BootNotificationRequest;
import eu.brarerix.ocpp.model.core.DataTransferConfirmation;
import eu.brarerix.ocpp.model.core.DataTransferRequest;
import eu.brarerix.ocpp.model.core.DataTransferStatus;
import eu.brarerix.ocpp.model.core.HeartbeatConfirmation;
import eu.brarerix.ocpp.model.core.HeartbeatRequest;
import eu.brarerix.ocpp.model.core.IdTagInfo;
import eu.brarerix.ocpp.model.core.MeterValuesConfirmation;
import eu.brarerix.ocpp.model.core.MeterValuesRequest;
import eu.brarerix.ocpp.model.core.RegistrationStatus;
import eu.brarerix.ocpp.model.core.StartTransactionConfirmation;
import eu.brarerix.ocpp.model.core.StartTransactionRequest;
import eu.brarerix.ocpp.model.core.StatusNotificationConfirmation;
import eu.brarerix.ocpp.model.core.StatusNotificationRequest;
import eu.brarerix.ocpp.model.core.StopTransactionConfirmation;
import eu.brarerix.ocpp.model.core.StopTransactionRequest;
import eu.brarerix.ocpp.model.firmware.DiagnosticsStatusNotificationConfirmation;
import eu.brarerix.ocpp.model.firmware.DiagnosticsStatusNotificationRequest;
import eu.brarerix.ocpp.model.firmware.FirmwareStatusNotificationConfirmation;
import eu.brarerix.ocpp.model.firmware.FirmwareStatusNotificationRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the OCPP 1.6J central system. Serves the relocated library's JSONServer with the
 * six server profiles, answers the charge point's requests (Authorize and StartTransaction by a
 * list of accepted idTags, other tags Invalid), checks the basic-auth password when one is set,
 * prints every request and confirmation, and sends requests given as "<Action> <json payload>".
 */
public class FakeCentralSystem {
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

    private final Profile[] profiles;
    private final JSONCommunicator json = new JSONCommunicator(null);
    private final AtomicInteger transactionId = new AtomicInteger();
    private volatile Set<String> acceptedTags = new HashSet<String>();
    private volatile String password;
    private volatile UUID session;
    private JSONServer server;

    public FakeCentralSystem(FakeCentral.serverType type) {
        if (type != FakeCentral.serverType.JSON) {
            throw new IllegalArgumentException("only JSON is served: " + type);
        }
        profiles = new Profile[] {
                new ServerCoreProfile(new CoreHandler()),
                new ServerFirmwareManagementProfile(new FirmwareHandler()),
                new ServerLocalAuthListProfile(),
                new ServerRemoteTriggerProfile(),
                new ServerReservationProfile(),
                new ServerSmartChargingProfile()};
    }

    /** null: no basic-auth check. */
    public void setPassword(String pw) {
        password = pw;
    }

    public void setAcceptedTags(String... tags) {
        acceptedTags = new HashSet<String>(Arrays.asList(tags));
    }

    public void start(String host, int port) {
        server = new JSONServer((ServerCoreProfile) profiles[0]);
        for (int i = 1; i < profiles.length; i++) {
            server.addFeatureProfile(profiles[i]);
        }
        server.open(host, port, new ServerEvents() {
            @Override
            public void authenticateSession(SessionInformation info, String username, byte[] pw) throws AuthenticationException {
                String expected = password;
                if (expected != null && (pw == null || !expected.equals(new String(pw, StandardCharsets.UTF_8)))) {
                    System.out.println("refused " + info.getIdentifier() + ": wrong password");
                    throw new AuthenticationException(401, "wrong password");
                }
            }

            @Override
            public void newSession(UUID id, SessionInformation info) {
                System.out.println("connected " + info.getIdentifier() + " from " + info.getAddress());
                // Only the newest session is kept, so send always targets the charge point that
                // connected last, and losing an older session leaves it in place; an OCPP 1.6
                // central system addresses each charge point by its own session.
                session = id;
            }

            @Override
            public void lostSession(UUID id) {
                System.out.println("disconnected");
                if (id.equals(session)) {
                    session = null;
                }
            }
        });
        System.out.println("central system on ws://" + host + ":" + port);
    }

    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    /** Sends req to the connected charge point and returns its confirmation. */
    public Confirmation send(Request req, long timeoutMs) throws Exception {
        UUID id = session;
        if (id == null) {
            throw new IllegalStateException("no charge point connected");
        }
        System.out.println("-> " + name(req) + " " + json.packPayload(req));
        Confirmation conf = server.send(id, req).toCompletableFuture().get(timeoutMs, TimeUnit.MILLISECONDS);
        System.out.println("<- " + name(conf) + " " + json.packPayload(conf));
        return conf;
    }

    /** Turns "<Action> <json payload>" into the library's request object. */
    public Request parse(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String payload = parts.length > 1 ? parts[1] : "{}";
        for (Profile profile : profiles) {
            for (Feature feature : profile.getFeatureList()) {
                if (feature.getAction().equals(parts[0])) {
                    return json.unpackPayload(payload, feature.getRequestType());
                }
            }
        }
        throw new IllegalArgumentException("unknown action: " + parts[0]);
    }

    private <T extends Confirmation> T answer(Request req, T conf) {
        System.out.println("<- " + name(req) + " " + json.packPayload(req));
        System.out.println("-> " + name(conf) + " " + json.packPayload(conf));
        requests.add(req);
        return conf;
    }

    private static String name(Object o) {
        return o.getClass().getSimpleName();
    }

    private IdTagInfo tagInfo(String idTag) {
        // Tags get only Accepted or Invalid, with no expiry or parent tag, where OCPP 1.6 also
        // allows Blocked, Expired and ConcurrentTx.
        return new IdTagInfo(acceptedTags.contains(idTag) ? AuthorizationStatus.Accepted : AuthorizationStatus.Invalid);
    }

    private class CoreHandler implements ServerCoreEventHandler {
        @Override
        public AuthorizeConfirmation handleAuthorizeRequest(UUID id, AuthorizeRequest req) {
            return answer(req, new AuthorizeConfirmation(tagInfo(req.getIdTag())));
        }

        @Override
        public BootNotificationConfirmation handleBootNotificationRequest(UUID id, BootNotificationRequest req) {
            // Every BootNotification is Accepted with a 60 s interval, while an OCPP 1.6 central
            // system may also answer Pending or Rejected.
            return answer(req, new BootNotificationConfirmation(ZonedDateTime.now(), 60, RegistrationStatus.Accepted));
        }

        @Override
        public DataTransferConfirmation handleDataTransferRequest(UUID id, DataTransferRequest req) {
            // DataTransfer is Accepted whatever its vendorId and data, where OCPP 1.6 also defines
            // Rejected, UnknownMessageId and UnknownVendorId.
            return answer(req, new DataTransferConfirmation(DataTransferStatus.Accepted));
        }

        @Override
        public HeartbeatConfirmation handleHeartbeatRequest(UUID id, HeartbeatRequest req) {
            return answer(req, new HeartbeatConfirmation(ZonedDateTime.now()));
        }

        @Override
        public MeterValuesConfirmation handleMeterValuesRequest(UUID id, MeterValuesRequest req) {
            return answer(req, new MeterValuesConfirmation());
        }

        @Override
        public StartTransactionConfirmation handleStartTransactionRequest(UUID id, StartTransactionRequest req) {
            // Transaction ids count up from 1 in each process and are issued even for an Invalid
            // tag.
            return answer(req, new StartTransactionConfirmation(tagInfo(req.getIdTag()), transactionId.incrementAndGet()));
        }

        @Override
        public StatusNotificationConfirmation handleStatusNotificationRequest(UUID id, StatusNotificationRequest req) {
            return answer(req, new StatusNotificationConfirmation());
        }

        @Override
        public StopTransactionConfirmation handleStopTransactionRequest(UUID id, StopTransactionRequest req) {
            // Answered without idTagInfo and without checking that the transaction id was ever
            // issued.
            return answer(req, new StopTransactionConfirmation());
        }
    }

    private class FirmwareHandler implements ServerFirmwareManagementEventHandler {
        @Override
        public DiagnosticsStatusNotificationConfirmation handleDiagnosticsStatusNotificationRequest(UUID id, DiagnosticsStatusNotificationRequest req) {
            return answer(req, new DiagnosticsStatusNotificationConfirmation());
        }

        @Override
        public FirmwareStatusNotificationConfirmation handleFirmwareStatusNotificationRequest(UUID id, FirmwareStatusNotificationRequest req) {
            return answer(req, new FirmwareStatusNotificationConfirmation());
        }
    }

    /** Args: port [password|-] [acceptedTag,...]. Binds 127.0.0.1; stdin lines "<Action> <json>" are sent. */
    public static void main(String[] args) throws Exception {
        FakeCentralSystem cs = new FakeCentralSystem(FakeCentral.serverType.JSON);
        if (args.length > 1 && !args[1].isEmpty() && !args[1].equals("-")) {
            cs.setPassword(args[1]);
        }
        if (args.length > 2) {
            cs.setAcceptedTags(args[2].split(","));
        }
        cs.start("127.0.0.1", Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                cs.send(cs.parse(line), 60000);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        cs.stop();
    }
}
