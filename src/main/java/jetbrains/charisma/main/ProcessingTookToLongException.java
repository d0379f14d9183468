package jetbrains.charisma.main;

/**
 * Building a list of issues took longer than it may.
 */
public class ProcessingTookToLongException extends RuntimeException {
  public ProcessingTookToLongException(String message) {
    super(message);
  }
}
