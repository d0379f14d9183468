// Stand-in for the collections runtime's map sequence (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends ISequence<IMapping<K, V>>, Map<K, V> {
  boolean isEmpty();

  default int count() {
    return size();
  }
}
