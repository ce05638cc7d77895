/*
 * Callback contract: an implementation receives a GetVariablesRequest and returns the
 * GetVariablesConfirmation to send back as the reply.
 */
package eu.brarerix.ocpp.features.basic.handlers;

import eu.brarerix.ocpp.model.basic.GetVariablesConfirmation;
import eu.brarerix.ocpp.model.basic.GetVariablesRequest;

public interface IClientGetVariablesRequestHandler {

    GetVariablesConfirmation handleGetVariablesRequest(GetVariablesRequest getVariablesRequest);
}
