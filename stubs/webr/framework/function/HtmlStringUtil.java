// Stand-in for the web framework's HTML escaping helper (the maker's page runtime is not published).
package webr.framework.function;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlStringUtil {
  public enum EscapeKind {
    ESCAPE_STRING_LITERAL
  }

  public static String html(Object value) {
    return value == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value));
  }
}
