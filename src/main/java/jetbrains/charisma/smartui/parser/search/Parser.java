package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "parser": parses search queries. Terms are separated by spaces, and an issue must match all:
 * <ul>
 * <li>{@code field: value, value} — any of the values; fields {@code project} (short name, as
 * ProjectImpl.getQuery writes it), {@code reporter} (login, or {@code me} for the user the query
 * runs for), {@code tag}, {@code saved search}, {@code issue id}, and the custom fields by name or
 * alias, with their values or ranges {@code low .. high} (as {@code {1 .. 3}});</li>
 * <li>{@code #Unresolved}, {@code #Resolved}, {@code #tag}, {@code #{saved search}}, {@code #value}
 * of a custom field;</li>
 * <li>{@code sort by: field [asc|desc], ...} — the order of the issues (ascending by default);</li>
 * <li>any other word — in the summary, description or comments, through the text index.</li>
 * </ul>
 * A value or word with spaces is written in braces: {@code {In Progress}}; field names of several
 * words need none.
 */
public class Parser {
  static final List<String> STANDARD_FIELDS = Arrays.asList("project", "reporter", "tag", "saved search", "issue id");
  private static final String SORT_BY = "sort by";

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
    List<SortPropertiesUtil.SortField> sortFields = new ArrayList<SortPropertiesUtil.SortField>();
    List<String> errors = new ArrayList<String>();
    while (scanner.skipSpaces()) {
      int start = scanner.pos;
      String field = scanner.fieldName();
      if (field == null && scanner.take('#')) {
        terms.add(new ParseResult.KeywordTerm(scanner.value(), start, scanner.pos));
      } else if (field == null && scanner.at('{')) {
        terms.add(new ParseResult.TextTerm(scanner.value(), start, scanner.pos));
      } else if (field == null) {
        String word = scanner.word();
        if (word.length() == 0) {
          // a stray ',' or ':'
          scanner.take(scanner.current());
        } else {
          terms.add(new ParseResult.TextTerm(word, start, scanner.pos));
        }
      } else {
        List<String> values = new ArrayList<String>();
        do {
          scanner.skipSpaces();
          String value = scanner.value();
          if (value.length() == 0) {
            errors.add("Missing value of " + field);
          } else if (field.equals(SORT_BY)) {
            sortFields.add(scanner.sortField(value));
          } else {
            values.add(value);
          }
        } while (scanner.skipSpaces() && scanner.take(','));
        if (!(values.isEmpty())) {
          terms.add(new ParseResult.FieldTerm(field, values, start, scanner.pos));
        }
      }
    }
    return new ParseResult(query, terms, sortFields, errors);
  }

  /**
   * Completions of the word at the caret, each replacing the whole word: after "field:" (and
   * values before it) the field's values, after "#" the keywords, else the field names; those
   * whose text (a value's, also from a later word of it) starts with the part typed, ignoring case.
   */
  public List<SuggestItem> suggest(String query, int caret, Context context) {
    caret = Math.max(0, Math.min(caret, query.length()));
    int start = caret;
    while (start > 0 && !(Character.isWhitespace(query.charAt(start - 1))) && ",:#{".indexOf(query.charAt(start - 1)) < 0) {
      start--;
    }
    int end = caret;
    while (end < query.length() && !(Character.isWhitespace(query.charAt(end))) && ",}".indexOf(query.charAt(end)) < 0) {
      end++;
    }
    String typed = query.substring(start, caret);
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    String field = fieldBefore(query, start);
    PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    if (start > 0 && query.charAt(start - 1) == '#') {
      for (String keyword : Arrays.asList("Unresolved", "Resolved")) {
        if (startsWith(keyword, typed)) {
          suggestions.add(new Suggestion(keyword, "keyword", "keyword", start, end, 0, typed.length()));
        }
      }
      Entity me = CurrentUserResidence.getResident();
      for (Entity folder : Sequence.fromIterable(IssueTagImpl.applyPermissions(me, QueryOperations.queryGetAll("IssueTag"))).concat(Sequence.fromIterable(SavedQueryImpl.getSavedQueries(me)))) {
        String name = PrimitiveAssociationSemantics.get(folder, "name", String.class, "<noname>");
        if (startsWith(name, typed)) {
          int braces = braced(name).indexOf(name);
          suggestions.add(new Suggestion(braced(name), ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getDisplayName(folder), "keyword", start, end, braces, braces + typed.length()));
        }
      }
      for (String key : prefixTrees.getTreeKeys()) {
        addValues(suggestions, prefixTrees.<IFieldValue>getTree(key), typed, start, end, context);
      }
    } else if (field != null && prefixTrees.getField(field) instanceof CategorizedCustomField) {
      for (String key : ((CategorizedCustomField) prefixTrees.getField(field)).getTreeKeys()) {
        addValues(suggestions, prefixTrees.<IFieldValue>getTree(key), typed, start, end, context);
      }
    } else if (field == null) {
      List<String> names = new ArrayList<String>();
      for (String name : Sequence.fromIterable(STANDARD_FIELDS).concat(Sequence.fromIterable(Arrays.asList(SORT_BY)))) {
        if (startsWith(name, typed)) {
          names.add(name);
        }
      }
      for (BaseField customField : prefixTrees.<BaseField>getTree(PrefixTrees.FIELDS).getByPrefix(typed)) {
        names.add(customField.getPresentation());
      }
      for (String name : names) {
        suggestions.add(new Suggestion(name + ":", "field", "field", start, end, 0, typed.length()));
      }
    }
    List<SuggestItem> result = new ArrayList<SuggestItem>();
    Set<String> listed = new HashSet<String>();
    for (Suggestion suggestion : suggestions) {
      SuggestItem item = suggestion.toSuggestItem();
      // a value of several project fields (e.g. their "no value" text) is listed once
      if (listed.add(item.getOption() + "\n" + item.getDescription())) {
        result.add(item);
      }
    }
    return result;
  }

  private static boolean startsWith(String text, String prefix) {
    return text.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
  }

  private static void addValues(List<Suggestion> suggestions, PrefixTree<IFieldValue> tree, String typed, int start, int end, Context context) {
    if (tree != null) {
      for (IFieldValue value : tree.getByPrefix(typed)) {
        if (value instanceof BaseFieldValue) {
          suggestions.add(((BaseFieldValue) value).getSuggestion(context, typed, start, end));
        }
      }
    }
  }

  /**
   * The field (lower case) of the "name: value, value, " before the position, or null.
   */
  private static String fieldBefore(String query, int position) {
    int pos = position;
    while (true) {
      while (pos > 0 && Character.isWhitespace(query.charAt(pos - 1))) {
        pos--;
      }
      if (pos == 0 || ":,".indexOf(query.charAt(pos - 1)) < 0) {
        return null;
      }
      if (query.charAt(--pos) == ':') {
        break;
      }
      int brace = query.lastIndexOf('{', pos - 1);
      if (pos > 0 && query.charAt(pos - 1) == '}' && brace >= 0) {
        pos = brace;
      }
      while (pos > 0 && !(Character.isWhitespace(query.charAt(pos - 1))) && ":,".indexOf(query.charAt(pos - 1)) < 0) {
        pos--;
      }
    }
    String name = query.substring(0, pos).trim().toLowerCase(Locale.ROOT);
    for (int words = 4; words > 1; words--) {
      String[] split = name.split("\\s+");
      if (split.length >= words) {
        String candidate = String.join(" ", Arrays.asList(split).subList(split.length - words, split.length));
        if (isFieldName(candidate)) {
          return candidate;
        }
      }
    }
    return name.substring(name.lastIndexOf(' ') + 1);
  }

  /**
   * The value as the query language writes it: in braces when it has a space.
   */
  public static String braced(String value) {
    return (value.indexOf(' ') < 0 ?
      value :
      "{" + value + "}"
    );
  }

  /**
   * A field name of the query language: a standard field, "sort by" or a custom field.
   */
  static boolean isFieldName(String name) {
    return STANDARD_FIELDS.contains(name) || name.equals(SORT_BY) || ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name) != null;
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
     * The field name (lower case) of the "name:" that starts here, after which it moves; else null,
     * and it stays. A braced name may be any; a name of words up to four long must be known, or
     * be one word.
     */
    private String fieldName() {
      int start = pos;
      if (at('{')) {
        String name = value();
        if (take(':')) {
          return name.toLowerCase(Locale.ROOT);
        }
        pos = start;
        return null;
      }
      StringBuilder name = new StringBuilder();
      for (int words = 1; words <= 4; words++) {
        String word = word();
        if (word.length() == 0) {
          break;
        }
        name.append(word);
        if (at(':') && (words == 1 || isFieldName(name.toString().toLowerCase(Locale.ROOT)))) {
          pos++;
          return name.toString().toLowerCase(Locale.ROOT);
        }
        if (!(at(' '))) {
          break;
        }
        pos++;
        name.append(' ');
      }
      pos = start;
      return null;
    }

    /**
     * The sort field whose name starts with the value (a name of two words needs no braces), and
     * the "asc" or "desc" after it.
     */
    private SortPropertiesUtil.SortField sortField(String value) {
      int start = pos;
      skipSpaces();
      String next = word();
      if (next.length() > 0 && SortPropertiesUtil.SortField.isKnown(value + " " + next)) {
        value = value + " " + next;
        start = pos;
        skipSpaces();
        next = word();
      }
      if (next.equalsIgnoreCase("asc") || next.equalsIgnoreCase("desc")) {
        return new SortPropertiesUtil.SortField(value, next.equalsIgnoreCase("asc"));
      }
      pos = start;
      return new SortPropertiesUtil.SortField(value, true);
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
