// Stand-in for the entity store's session-bound entity (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface TransientEntity extends Entity {
  boolean isTemporary();
}
