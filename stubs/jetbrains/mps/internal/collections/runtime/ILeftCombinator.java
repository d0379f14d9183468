// Stand-in for the collections runtime's left fold step (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface ILeftCombinator<T, S> {
  S combine(S s, T it);
}
