// Stand-in for the entity store's change kinds (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public enum EntityChangeType {
  ADD,
  UPDATE,
  REMOVE
}
