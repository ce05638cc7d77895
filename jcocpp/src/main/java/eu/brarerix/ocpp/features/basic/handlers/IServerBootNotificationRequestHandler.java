/*
 * Contract for answering a BootNotificationRequest: an implementation receives a UUID together
 * with the request and returns the BootNotificationConfirmation to reply with.
 */
package eu.brarerix.ocpp.features.basic.handlers;

import eu.brarerix.ocpp.model.basic.BootNotificationConfirmation;
import eu.brarerix.ocpp.model.basic.BootNotificationRequest;

import java.util.UUID;

public interface IServerBootNotificationRequestHandler {

    BootNotificationConfirmation handleBootNotificationRequest(UUID sessionId,
                                                               BootNotificationRequest request);
}
