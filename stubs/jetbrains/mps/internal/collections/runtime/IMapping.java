// Stand-in for the collections runtime's map entry (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();

  V value();
}
