package eu.brarerix.ocpp.feature.profile;

import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.ClearChargingProfileRequest;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileConfirmation;
import eu.brarerix.ocpp.model.smartcharging.SetChargingProfileRequest;

/**
 * The interface defines what smart charging requests can be handled.
 * By implementing the ServerSmartChargingEventHandler interface
 * you always get a correct request.
 */
public interface ServerSmartChargingEventHandler {

  /**
   * Handle a SetChargingProfileRequest.
   *
   * @param request Received message request.
   * @return Value to respond with.
   */
  SetChargingProfileConfirmation handleSetChargingProfileRequest(
      SetChargingProfileRequest request
  );

  /**
   * Handle a ClearChargingProfileRequest.
   *
   * @param request Received message request.
   * @return Value to respond with.
   */
  ClearChargingProfileConfirmation handleClearChargingProfileRequest(
      ClearChargingProfileRequest request
  );
}
