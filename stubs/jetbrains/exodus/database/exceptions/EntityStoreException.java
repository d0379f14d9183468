// Stand-in for the entity store's general failure (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

public class EntityStoreException extends RuntimeException {
  public EntityStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
