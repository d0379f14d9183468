// Stand-in for the storage layer's failure (the maker's persistence runtime is not published).
package jetbrains.exodus.database.persistence.exceptions;

public class PhysicalLayerException extends RuntimeException {
  public PhysicalLayerException(String message, Throwable cause) {
    super(message, cause);
  }
}
