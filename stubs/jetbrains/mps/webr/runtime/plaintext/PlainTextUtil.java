// Stand-in for the web framework's HTML-to-plain-text conversion (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.plaintext;

import org.apache.commons.lang.StringEscapeUtils;

public class PlainTextUtil {
  // Line breaks for <br> and block ends, a space after each table cell, markup removed, entities decoded, runs of blank lines collapsed.
  public static String toPlainText(String html) {
    if (html == null) {
      return null;
    }
    String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
    text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6]|table|ul|ol)>", "\n").replaceAll("(?i)</t[dh]>", " ");
    text = text.replaceAll("(?s)<[^>]*>", "");
    text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
    return text.replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
  }
}
