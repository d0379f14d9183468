// Stand-in for the entity store's "entity was deleted" failure (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

public class EntityRemovedInDatabaseException extends RuntimeException {
  public EntityRemovedInDatabaseException(String message) {
    super(message);
  }
}
