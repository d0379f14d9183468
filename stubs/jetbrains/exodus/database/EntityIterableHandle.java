// Stand-in for the entity store's iterable handle (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface EntityIterableHandle {
  void getStringHandle(StringBuilder builder);
}
