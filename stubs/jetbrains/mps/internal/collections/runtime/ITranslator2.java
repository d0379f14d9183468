// Stand-in for the collections runtime's flat-map closure (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T it);
}
