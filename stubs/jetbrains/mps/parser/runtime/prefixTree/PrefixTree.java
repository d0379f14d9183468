// Stand-in for the keyword prefix tree of the maker's query-parser runtime (not published): values by
// key, keys compared ignoring case and surrounding spaces.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PrefixTree<T> {
  private final Map<String, List<T>> values = new HashMap<String, List<T>>();

  public PrefixTree() {
  }

  public synchronized void put(String key, T value) {
    List<T> list = values.get(normalize(key));
    if (list == null) {
      values.put(normalize(key), list = new ArrayList<T>());
    }
    if (!(list.contains(value))) {
      list.add(value);
    }
  }

  // A null value removes every value of the key.
  public synchronized void remove(String key, T value) {
    List<T> list = values.get(normalize(key));
    if (list != null && value != null) {
      list.remove(value);
    }
    if (list != null && (value == null || list.isEmpty())) {
      values.remove(normalize(key));
    }
  }

  public synchronized List<T> get(String key) {
    List<T> list = values.get(normalize(key));
    return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
  }

  // the values of the keys that start with the prefix, by key, each once
  public synchronized List<T> getByPrefix(String prefix) {
    List<T> result = new ArrayList<T>();
    for (Map.Entry<String, List<T>> entry : new TreeMap<String, List<T>>(values).entrySet()) {
      if (entry.getKey().startsWith(normalize(prefix))) {
        for (T value : entry.getValue()) {
          if (!(result.contains(value))) {
            result.add(value);
          }
        }
      }
    }
    return result;
  }

  private static String normalize(String key) {
    return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
  }
}
