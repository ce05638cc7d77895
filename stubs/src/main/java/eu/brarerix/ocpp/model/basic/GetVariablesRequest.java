package eu.brarerix.ocpp.model.basic;

/**
 * Stand-in for the library's OCPP 2.0 message class of this name. The OCPP 2.0 module is not
 * used here; only the unused handler interfaces in features/basic/handlers name this type.
 */
public class GetVariablesRequest {
}
