package eu.brarerix.ocpp.test;

/**
 * State of the charge point's link to the OCPP central system (see JCChargePoint).
 */
public enum WsConnectStatus {
	Closed, tring, Opened, Accepted
}
