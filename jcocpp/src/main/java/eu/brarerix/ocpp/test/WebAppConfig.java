/*
 * Keeps one static, process-wide map from string keys to values of any type.
 */
package eu.brarerix.ocpp.test;

import java.util.HashMap;

public class WebAppConfig {
    public static HashMap<String, Object> webAppConfigItems = new HashMap<>();
}
