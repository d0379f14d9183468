// Stand-in for the collections runtime's right fold step (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface IRightCombinator<T, S> {
  S combine(T it, S s);
}
