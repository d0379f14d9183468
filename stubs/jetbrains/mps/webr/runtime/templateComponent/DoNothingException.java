// Stand-in for the web framework's silent abort of event processing (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class DoNothingException extends RuntimeException {
  public DoNothingException() {
  }
}
