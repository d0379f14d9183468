/*
 * Strips the quoted previous message from an incoming mail text, keeping the new reply and its
 * signature. filter scans the lines from the bottom up and stops at the first cut point it finds.
 * A cut point is either a line containing <userEmail> or ending in a colon, with only blank or
 * '>'-quoted lines after it, or a "From: ... [mailto:userEmail]" line followed by Sent:, To: and
 * Subject: lines. Lines above the cut are kept without trailing blanks, and a dash-line signature
 * found below the cut is appended again. With no cut point the input is returned as is.
 */
package jetbrains.mps.webr.notifications.runtime.mailFilter;

import java.util.regex.Pattern;

public final class FilterUtil {
  public static String filter(String s, String userEmail) {
    String[] strings = s.split("\\n");
    int bodyEndIndex = strings.length;
    int signatureStartIndex = -1;
    // The scan runs upward and overwrites signatureStartIndex, so the index holds the nearest dash
    // line below the current line. The quote check stops there, so signature lines never count as
    // unquoted text.
    signatureLoop:
    for (int i = strings.length - 1; i >= 0; i--) {
      String string = strings[i].trim();
      if (string.matches("\\-+")) {
        signatureStartIndex = i;
      }
      if (string.contains("<" + userEmail + ">") || string.endsWith(":")) {
        if (isTheRestQuotes(strings, i, signatureStartIndex >= 0 ? signatureStartIndex : strings.length)) {
          bodyEndIndex = i;
          break signatureLoop;
        }
      }
      if (string.matches("From: .*? \\[mailto:" + Pattern.quote(String.valueOf(userEmail)) + "\\]")) {
        if (isTheRestSentToSubject(strings, i)) {
          bodyEndIndex = i;
          break signatureLoop;
        }
      }
    }
    // Example: for the lines Thanks, blank, an attribution with <userEmail>, "> old", "--", Sig,
    // the cut at 2 moves to 1. The result is Thanks, --, Sig.
    bodyEndIndex = skipEmptyLines(strings, bodyEndIndex);
    if (bodyEndIndex < strings.length) {
      StringBuilder result = new StringBuilder();
      appendRange(result, strings, 0, bodyEndIndex);
      if (signatureStartIndex >= 0 && signatureStartIndex > bodyEndIndex) {
        bodyEndIndex = skipEmptyLines(strings, strings.length);
        appendRange(result, strings, signatureStartIndex, bodyEndIndex);
      }
      return result.toString();
    } else {
      return s;
    }
  }

  private static boolean isTheRestSentToSubject(String[] strings, int i) {
    return checkLine(strings, i + 1, "Sent: ") && checkLine(strings, i + 2, "To: ") && checkLine(strings, i + 3, "Subject: ");
  }

  private static boolean checkLine(String[] strings, int index, String prefix) {
    return index < strings.length && strings[index].startsWith(prefix);
  }

  private static void appendRange(StringBuilder result, String[] strings, int from, int to) {
    for (int i = from; i < to; i++) {
      String string = strings[i];
      result.append(string);
      result.append("\n");
    }
  }

  private static int skipEmptyLines(String[] strings, int from) {
    int bodyEndIndex = from;
    for (int i = from - 1; i >= 0; i--) {
      String string = strings[i];
      if (!string.equals("")) {
        break;
      }
      bodyEndIndex = i;
    }
    return bodyEndIndex;
  }

  private static boolean isTheRestQuotes(String[] strings, int from, int to) {
    boolean result = true;
    for (int i = from + 1; i < to; i++) {
      String string = strings[i].trim();
      if (string.length() > 0 && !string.startsWith(">")) {
        result = false;
        break;
      }
    }
    return result;
  }
}
