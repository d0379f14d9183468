/*
 * A mutable name-to-value map that a template receives as its root; setting a key again replaces
 * its earlier value.
 */
package jetbrains.youtrack.notifications.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables a FreeMarker template is rendered with.
 */
public class FreemarkerData {
  private final Map<String, Object> rootMap = new HashMap<String, Object>();

  public FreemarkerData() {
  }

  public void set(String key, Object value) {
    rootMap.put(key, value);
  }

  public Map<String, Object> getRootMap() {
    return rootMap;
  }
}
