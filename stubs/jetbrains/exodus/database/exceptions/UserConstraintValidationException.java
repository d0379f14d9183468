// Stand-in for the entity store's user-facing constraint violation (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends RuntimeException {
  public UserConstraintValidationException(String message) {
    super(message);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message);
  }
}
