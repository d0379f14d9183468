// Stand-in for the entity store's entity id (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface EntityId extends Comparable<EntityId> {
  int getTypeId();

  long getLocalId();
}
