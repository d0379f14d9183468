package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.smartui.persistent.Context;

/**
 * Bean "parser": parses search queries. Terms are separated by spaces, and an issue must match all:
 * <ul>
 * <li>{@code field: value, value} — any of the values; fields {@code project} (short name, as
 * ProjectImpl.getQuery writes it) and {@code reporter} (login, or {@code me} for the user the
 * query runs for); a custom field by name or alias, with its values or ranges {@code low .. high}
 * (as {@code {1 .. 3}}), as the field's keyword field finds them; other fields match nothing;</li>
 * <li>{@code #Unresolved}, {@code #Resolved};</li>
 * <li>any other word — in the summary or description, ignoring case.</li>
 * </ul>
 * A value or word with spaces is written in braces: {@code {In Progress}}.
 */
public class Parser {
  public Parser() {
  }

  /**
   * The first argument is not used: every caller passes null.
   */
  public ParseResult parse(Object unused, String query, Context context) {
    Parser.Scanner scanner = new Parser.Scanner((query == null ?
      "" :
      query
    ));
    List<ParseResult.Term> terms = new ArrayList<ParseResult.Term>();
    while (scanner.skipSpaces()) {
      if (scanner.take('#')) {
        terms.add(ParseResult.keyword(scanner.value()));
      } else if (scanner.at('{')) {
        terms.add(ParseResult.text(scanner.value()));
      } else {
        String word = scanner.word();
        if (word.length() == 0) {
          // a stray ',' or ':'
          scanner.take(scanner.current());
        } else if (scanner.take(':')) {
          List<String> values = new ArrayList<String>();
          scanner.skipSpaces();
          values.add(scanner.value());
          while (scanner.skipSpaces() && scanner.take(',')) {
            scanner.skipSpaces();
            values.add(scanner.value());
          }
          terms.add(ParseResult.field(word.toLowerCase(Locale.ROOT), values));
        } else {
          terms.add(ParseResult.text(word));
        }
      }
    }
    return new ParseResult(query, terms);
  }

  private static class Scanner {
    private final String text;
    private int pos;

    private Scanner(String text) {
      this.text = text;
    }

    /**
     * Whether anything follows the spaces.
     */
    private boolean skipSpaces() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
      return pos < text.length();
    }

    private char current() {
      return text.charAt(pos);
    }

    private boolean at(char c) {
      return pos < text.length() && text.charAt(pos) == c;
    }

    private boolean take(char c) {
      if (at(c)) {
        pos++;
        return true;
      }
      return false;
    }

    private String word() {
      int start = pos;
      while (pos < text.length() && !(Character.isWhitespace(current())) && ",:{".indexOf(current()) < 0) {
        pos++;
      }
      return text.substring(start, pos);
    }

    /**
     * A word up to a space or ',', or the text in braces (an unclosed brace runs to the end).
     */
    private String value() {
      if (take('{')) {
        int end = text.indexOf('}', pos);
        String value = text.substring(pos, (end < 0 ?
          text.length() :
          end
        )).trim();
        pos = (end < 0 ?
          text.length() :
          end + 1
        );
        return value;
      }
      int start = pos;
      while (pos < text.length() && !(Character.isWhitespace(current())) && current() != ',') {
        pos++;
      }
      return text.substring(start, pos);
    }
  }
}
