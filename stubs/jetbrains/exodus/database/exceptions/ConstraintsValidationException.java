// Stand-in for the entity store's constraint failure at flush (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

import java.util.ArrayList;
import java.util.List;

public class ConstraintsValidationException extends RuntimeException {
  private final List<String> messages;

  public ConstraintsValidationException(UserConstraintValidationException cause) {
    this(list(cause.getMessage()));
    initCause(cause);
  }

  public ConstraintsValidationException(List<String> messages) {
    super(join(messages));
    this.messages = messages;
  }

  public List<String> getMessages() {
    return messages;
  }

  private static List<String> list(String message) {
    List<String> result = new ArrayList<String>();
    result.add(message);
    return result;
  }

  private static String join(List<String> messages) {
    StringBuilder b = new StringBuilder();
    for (String m : messages) {
      b.append(b.length() == 0 ? "" : "\n").append(m);
    }
    return b.toString();
  }
}
