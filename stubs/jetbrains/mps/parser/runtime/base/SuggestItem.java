// Stand-in for a completion of the maker's query-parser runtime (not published).
package jetbrains.mps.parser.runtime.base;

public class SuggestItem {
  private final String prefix;
  private final String option;
  private final String suffix;
  private final String description;
  private final boolean complete;
  private final boolean htmlDescription;
  private final int caretPosition;
  private final int completionStart;
  private final int completionEnd;
  private final int matchingStart;
  private final int matchingEnd;
  private final String tokenType;

  /**
   * The option replaces the query text from completionStart to completionEnd; matchingStart and
   * matchingEnd mark the part of the option the typed text matched; the token type is the kind of
   * token the option is (a field, a value, a keyword ...).
   */
  public SuggestItem(String prefix, String option, String suffix, String description, boolean complete, boolean htmlDescription, int caretPosition, int completionStart, int completionEnd, int matchingStart, int matchingEnd, String tokenType) {
    this.prefix = prefix;
    this.option = option;
    this.suffix = suffix;
    this.description = description;
    this.complete = complete;
    this.htmlDescription = htmlDescription;
    this.caretPosition = caretPosition;
    this.completionStart = completionStart;
    this.completionEnd = completionEnd;
    this.matchingStart = matchingStart;
    this.matchingEnd = matchingEnd;
    this.tokenType = tokenType;
  }

  public String getTokenType() {
    return tokenType;
  }

  public String getDescription() {
    return description;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getOption() {
    return option;
  }

  public boolean isComplete() {
    return complete;
  }

  public String getSuffix() {
    return suffix;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public int getCaretPosition() {
    return caretPosition;
  }

  public int getCompletionStart() {
    return completionStart;
  }

  public int getCompletionEnd() {
    return completionEnd;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public int getMatchingEnd() {
    return matchingEnd;
  }
}
