// Stand-in for the collections runtime's projection closure (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
