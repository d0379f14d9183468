// Stand-in for the web framework's business error shown to the user (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }
}
