// Stand-in for the collections runtime's map factories (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapSequence {
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new Wrapper<K, V>(map == null ? new LinkedHashMap<K, V>() : map);
  }

  @SafeVarargs
  public static <K, V> MapSequence.WithKeys<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    return values -> {
      IMapSequence<K, V> result = fromMap(map);
      for (int i = 0; i < keys.length; i++) {
        result.put(keys[i], values[i]);
      }
      return result;
    };
  }

  public interface WithKeys<K, V> {
    IMapSequence<K, V> withValues(V... values);
  }

  private static class Wrapper<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V>, Serializable {
    private final Map<K, V> map;

    private Wrapper(Map<K, V> map) {
      this.map = map;
    }

    public Iterator<IMapping<K, V>> iterator() {
      Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
      return new Iterator<IMapping<K, V>>() {
        public boolean hasNext() {
          return entries.hasNext();
        }

        public IMapping<K, V> next() {
          Map.Entry<K, V> e = entries.next();
          return new IMapping<K, V>() {
            public K key() {
              return e.getKey();
            }

            public V value() {
              return e.getValue();
            }
          };
        }

        public void remove() {
          entries.remove();
        }
      };
    }

    public Set<Map.Entry<K, V>> entrySet() {
      return map.entrySet();
    }

    public Set<K> keySet() {
      return map.keySet();
    }

    public Collection<V> values() {
      return map.values();
    }

    public int size() {
      return map.size();
    }

    public V get(Object key) {
      return map.get(key);
    }

    public boolean containsKey(Object key) {
      return map.containsKey(key);
    }

    public V put(K key, V value) {
      return map.put(key, value);
    }

    public V remove(Object key) {
      return map.remove(key);
    }
  }
}
