/*
 * Callback contract: an implementation receives a SetVariablesRequest and returns the
 * SetVariablesConfirmation to send back as the reply.
 */
package eu.brarerix.ocpp.features.basic.handlers;

import eu.brarerix.ocpp.model.basic.SetVariablesConfirmation;
import eu.brarerix.ocpp.model.basic.SetVariablesRequest;

public interface IClientSetVariablesRequestHandler {

    SetVariablesConfirmation handleSetVariablesRequest(SetVariablesRequest setVariablesRequest);
}
