/*
 * Flattens multivalued request parameters into a plain map.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RestEntities {
  public RestEntities() {
  }

  /**
   * Each parameter with its first value.
   */
  public static Map<String, String> getSingleValuedMap(MultivaluedMap<String, String> parameters) {
    // A LinkedHashMap keeps the parameters in the order the input map gives its keys.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (String name : parameters.keySet()) {
      // Any extra values are dropped: a=1&a=2 gives a mapped to "1".
      result.put(name, parameters.getFirst(name));
    }
    return result;
  }
}
