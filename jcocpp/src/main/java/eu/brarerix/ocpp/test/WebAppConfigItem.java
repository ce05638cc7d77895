/*
 * Pairs a key with its current and previous value, plus a change flag that starts false.
 */
package eu.brarerix.ocpp.test;

public class WebAppConfigItem {
    private String key;
    private Object value;
    private Object oldValue;
    private boolean isChanged = false;
}
