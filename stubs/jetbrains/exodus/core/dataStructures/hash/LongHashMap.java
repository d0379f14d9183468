// Stand-in for the data-structures library's map keyed by primitive long (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashMap<V> {
  private final java.util.HashMap<Long, V> map = new java.util.HashMap<Long, V>();

  public LongHashMap() {
  }

  public V get(long key) {
    return map.get(key);
  }

  public V put(long key, V value) {
    return map.put(key, value);
  }

  public boolean containsKey(long key) {
    return map.containsKey(key);
  }
}
