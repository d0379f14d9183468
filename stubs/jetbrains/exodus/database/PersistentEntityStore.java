// Stand-in for the entity store's persistent store (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface PersistentEntityStore {
  String getLocation();

  int getEntityTypeId(String entityType, boolean allowCreate);

  EntityIterableCache getEntityIterableCache();
}
