// Stand-in for the collections runtime's predicate closure (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
