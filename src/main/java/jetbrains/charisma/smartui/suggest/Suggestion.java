package jetbrains.charisma.smartui.suggest;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * One completion of a search or command text: the option that replaces a range of the text, what
 * it is, and the part of it the typed text matched.
 */
public class Suggestion {
  private final String option;
  private final String description;
  private final String tokenType;
  private final int replaceStart;
  private final int replaceEnd;
  private final int matchStart;
  private final int matchEnd;
  private String categoryName;

  public Suggestion(String option, String description, String tokenType, int replaceStart, int replaceEnd, int matchStart, int matchEnd) {
    this.option = option;
    this.description = description;
    this.tokenType = tokenType;
    this.replaceStart = replaceStart;
    this.replaceEnd = replaceEnd;
    this.matchStart = matchStart;
    this.matchEnd = matchEnd;
  }

  /**
   * The heading the suggestion is listed under instead of its description (e.g. the field a
   * workflow event changes); null for none.
   */
  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  /**
   * The parser's completion item: the option and a space after it, the caret behind them.
   */
  public SuggestItem toSuggestItem() {
    return new SuggestItem("", option, " ", (categoryName == null ?
      description :
      categoryName
    ), false, false, replaceStart + option.length() + 1, replaceStart, replaceEnd, matchStart, matchEnd, tokenType);
  }
}
