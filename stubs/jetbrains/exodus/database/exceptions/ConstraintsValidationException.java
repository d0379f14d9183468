// Stand-in for the entity store's constraint failure at flush (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

import java.util.List;

public class ConstraintsValidationException extends RuntimeException {
  public ConstraintsValidationException(UserConstraintValidationException cause) {
    super(cause.getMessage(), cause);
  }

  public ConstraintsValidationException(List<String> messages) {
    super(String.join("\n", messages));
  }
}
