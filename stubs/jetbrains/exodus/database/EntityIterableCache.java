// Stand-in for the entity store's query-result cache (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface EntityIterableCache {
  void clear();
}
