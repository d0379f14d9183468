package jetbrains.charisma.rest;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * The CSS classes of query tokens as suggestions show them: "suggest-field", "suggest-value",
 * "suggest-keyword", "suggest-text".
 */
public class TokenStyleUtil {
  public TokenStyleUtil() {
  }

  public static String getStyle(SuggestItem item) {
    return "suggest-" + (item.getTokenType() == null ?
      "text" :
      item.getTokenType()
    );
  }
}
