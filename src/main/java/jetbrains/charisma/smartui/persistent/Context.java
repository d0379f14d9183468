package jetbrains.charisma.smartui.persistent;

/**
 * The context a query is parsed and run in. The query language of the parser has no terms that
 * depend on it yet, so it carries nothing.
 */
public class Context {
  public Context() {
  }

  /**
   * What a keyword is used for: finding issues or changing them by a command.
   */
  public enum Activity {
    FILTER(),
    COMMAND()
  }
}
