// Stand-in for the data-structures library's bounded soft-reference cache keyed by long (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

public class SoftLongObjectCache<V> {
  private final SoftObjectCache<Long, V> cache;

  public SoftLongObjectCache(int capacity) {
    cache = new SoftObjectCache<Long, V>(capacity);
  }

  public V getObject(long key) {
    return cache.getObject(key);
  }

  public V tryKey(long key) {
    return cache.tryKey(key);
  }

  public V cacheObject(long key, V value) {
    return cache.cacheObject(key, value);
  }

  public void clear() {
    cache.clear();
  }

  public double hitRate() {
    return cache.hitRate();
  }
}
