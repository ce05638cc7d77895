/*
 * Keeps one lazily created FakeCentralSystem per server type, shared process-wide; the
 * synchronized getter makes the check-then-create step run once per type.
 */
package eu.brarerix.ocpp.test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FakeCentral {
  public enum serverType {
    JSON,
    SOAP
  };

  private static Map<serverType, FakeCentralSystem> systems =
      new ConcurrentHashMap<serverType, FakeCentralSystem>();

  public static synchronized FakeCentralSystem getSystem(serverType type) {
    if (!systems.containsKey(type)) {
      systems.put(type, new FakeCentralSystem(type));
    }

    return systems.get(type);
  }
}
