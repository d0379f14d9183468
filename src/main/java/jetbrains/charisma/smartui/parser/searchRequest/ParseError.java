package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.persistent.Context;

/**
 * A part of a search query that names nothing known.
 */
public class ParseError {
  private final String message;

  public ParseError(String message) {
    this.message = message;
  }

  public String getMessage(Context context) {
    return message;
  }
}
