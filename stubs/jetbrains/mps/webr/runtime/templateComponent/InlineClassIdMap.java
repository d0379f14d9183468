// Stand-in for the web framework's short ids of inline style classes (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InlineClassIdMap {
  private static final InlineClassIdMap INSTANCE = new InlineClassIdMap();
  private final ConcurrentMap<String, String> ids = new ConcurrentHashMap<String, String>();

  public static InlineClassIdMap getInstance() {
    return INSTANCE;
  }

  public String getId(String key) {
    return ids.computeIfAbsent(key, k -> "ic" + Integer.toString(ids.size(), 36));
  }
}
