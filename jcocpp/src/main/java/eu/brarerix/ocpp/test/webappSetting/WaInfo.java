/*
 * Declares an empty public class with no fields or methods.
 */
package eu.brarerix.ocpp.test.webappSetting;

public class WaInfo {
}
