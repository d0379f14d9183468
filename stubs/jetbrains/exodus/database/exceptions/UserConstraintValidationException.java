// Stand-in for the entity store's user-facing constraint violation (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends RuntimeException {
  private final TransientEntity entity;

  public UserConstraintValidationException(String message) {
    this(message, null);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message);
    this.entity = entity;
  }

  public TransientEntity getEntity() {
    return entity;
  }
}
