// Stand-in for the collections runtime's visitor closure (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
