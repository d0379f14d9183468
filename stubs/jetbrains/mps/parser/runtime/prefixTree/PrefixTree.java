// Stand-in for the keyword prefix tree of the maker's query-parser runtime (not published).
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keyword values by lower-cased key, found by whole key or by key prefix.
 */
public class PrefixTree<T> {
  private final TreeMap<String, T> values = new TreeMap<String, T>();

  public PrefixTree() {
  }

  public synchronized void put(String key, T value) {
    values.put(key.toLowerCase(), value);
  }

  public synchronized T get(String key) {
    return values.get(key.toLowerCase());
  }

  public synchronized List<T> getByPrefix(String prefix) {
    List<T> result = new ArrayList<T>();
    for (Map.Entry<String, T> entry : values.tailMap(prefix.toLowerCase(), true).entrySet()) {
      if (!entry.getKey().startsWith(prefix.toLowerCase())) {
        break;
      }
      result.add(entry.getValue());
    }
    return result;
  }
}
