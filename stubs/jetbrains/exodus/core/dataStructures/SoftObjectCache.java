// Stand-in for the data-structures library's bounded soft-reference cache (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoftObjectCache<K, V> {
  private final Map<K, SoftReference<V>> map;
  private long attempts;
  private long hits;

  public SoftObjectCache(int capacity) {
    map = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
        return size() > capacity;
      }
    };
  }

  public V getObject(K key) {
    SoftReference<V> ref = map.get(key);
    V value = ref == null ? null : ref.get();
    if (ref != null && value == null) {
      map.remove(key);
    }
    return value;
  }

  public V tryKey(K key) {
    attempts++;
    V value = getObject(key);
    if (value != null) {
      hits++;
    }
    return value;
  }

  public V cacheObject(K key, V value) {
    SoftReference<V> old = map.put(key, new SoftReference<V>(value));
    return old == null ? null : old.get();
  }

  public void clear() {
    map.clear();
  }

  public double hitRate() {
    return attempts == 0 ? 0 : (double) hits / attempts;
  }
}
