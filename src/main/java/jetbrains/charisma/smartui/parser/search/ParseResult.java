package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A parsed search query: the text as given, its terms, all of which an issue must match, its sort
 * clauses (the AST SortPropertiesUtil sorts by) and the errors found while parsing.
 */
public class ParseResult {
  private static final ThreadLocal<Set<Entity>> SAVED_SEARCHES_IN_USE = new ThreadLocal<Set<Entity>>() {
    protected Set<Entity> initialValue() {
      return new HashSet<Entity>();
    }
  };

  private final String inputQuery;
  private final List<ParseResult.Term> terms;
  private final List<SortPropertiesUtil.SortField> sortFields;
  private final List<String> syntaxErrors;

  ParseResult(String inputQuery, List<ParseResult.Term> terms, List<SortPropertiesUtil.SortField> sortFields, List<String> syntaxErrors) {
    this.inputQuery = inputQuery;
    this.terms = terms;
    this.sortFields = sortFields;
    this.syntaxErrors = syntaxErrors;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  /**
   * The sort clauses, in the order given.
   */
  public Object getAST() {
    return sortFields;
  }

  List<ParseResult.Term> getTerms() {
    return terms;
  }

  /**
   * Whether the reported issue matches all terms, "me" standing for the user. Text words are
   * looked for in the issue's own texts, so a change not yet indexed counts.
   */
  public boolean matchesIssue(Entity issue, Context context, Entity user) {
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue))) {
      return false;
    }
    for (ParseResult.Term term : terms) {
      if (!(term.matchesIssue(issue, user))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The errors of the syntax, then of the fields, values, keywords and sort fields that name
   * nothing known to the user.
   */
  public Iterable<ParseError> getParseErrors(Context context, Entity user) {
    List<ParseError> errors = new ArrayList<ParseError>();
    for (String error : syntaxErrors) {
      errors.add(new ParseError(error));
    }
    for (ParseResult.Term term : terms) {
      String error = term.getError(user);
      if (error != null) {
        errors.add(new ParseError(error));
      }
    }
    for (SortPropertiesUtil.SortField sortField : sortFields) {
      if (!(sortField.isKnown())) {
        errors.add(new ParseError("Unknown sort field: " + sortField.getName()));
      }
    }
    return errors;
  }

  /**
   * Whether a value of the query is "me", so that the issues it finds depend on the user.
   */
  public boolean mentionsMe() {
    for (ParseResult.Term term : terms) {
      if (term.mentionsMe()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The condition of all terms, "me" standing for the given user; null when there are no terms.
   */
  NodeBase getCondition(Entity me) {
    NodeBase result = null;
    for (ParseResult.Term term : terms) {
      NodeBase node = term.toNode(me);
      result = (result == null ?
        node :
        new And(result, node)
      );
    }
    return result;
  }

  /**
   * A part of the query, with where it stands in the query text.
   */
  abstract static class Term {
    private final int start;
    private final int end;

    Term(int start, int end) {
      this.start = start;
      this.end = end;
    }

    int getStart() {
      return start;
    }

    int getEnd() {
      return end;
    }

    /**
     * The issues the term finds, as a store query condition; null when the term names nothing.
     */
    abstract NodeBase resolve(Entity me);

    NodeBase toNode(Entity me) {
      NodeBase node = resolve(me);
      return (node == null ?
        NOTHING :
        node
      );
    }

    boolean matchesIssue(Entity issue, Entity me) {
      return toNode(me).matches(issue);
    }

    String getError(Entity me) {
      return null;
    }

    boolean mentionsMe() {
      return false;
    }
  }

  /**
   * "field: value, value": any of the values. Fields: project (short name), reporter (login or
   * me), tag (name), saved search (name), issue id (e.g. A-1), and the custom fields by name or
   * alias, whose values and ranges "low .. high" their keyword fields find ("me" is the user's
   * login).
   */
  static class FieldTerm extends ParseResult.Term {
    private final String name;
    private final List<String> values;

    FieldTerm(String name, List<String> values, int start, int end) {
      super(start, end);
      this.name = name;
      this.values = values;
    }

    NodeBase resolve(Entity me) {
      if (name.equals("project")) {
        return linkIn("project", me);
      }
      if (name.equals("reporter")) {
        return linkIn("reporter", me);
      }
      if (name.equals("tag")) {
        return linkIn("tags", me);
      }
      if (name.equals("saved search")) {
        NodeBase result = null;
        for (String value : values) {
          result = or(result, savedSearch(value, me));
        }
        return result;
      }
      if (name.equals("issue id")) {
        return linkIn(null, me);
      }
      BaseField field = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name);
      if (field instanceof CategorizedCustomField) {
        return customField((CategorizedCustomField) field, me);
      }
      return null;
    }

    /**
     * The issues whose link points at an entity the values name; no link: the issues named.
     */
    private NodeBase linkIn(final String link, Entity me) {
      final Set<Entity> targets = new HashSet<Entity>();
      for (String value : values) {
        targets.addAll(find(value, me));
      }
      return new NodeBase() {
        public boolean matches(Entity issue) {
          if (link == null) {
            return targets.contains(issue);
          }
          for (Entity target : Sequence.fromIterable(AssociationSemantics.getToMany(issue, link))) {
            if (targets.contains(target)) {
              return true;
            }
          }
          return false;
        }

        public String toString() {
          return name + " in " + targets;
        }
      };
    }

    /**
     * The entities a value of a standard field names.
     */
    private List<Entity> find(String value, Entity me) {
      List<Entity> result = new ArrayList<Entity>();
      Entity entity = null;
      if (name.equals("project")) {
        for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
          if (value.equalsIgnoreCase(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null))) {
            entity = project;
          }
        }
      } else if (name.equals("reporter")) {
        entity = (value.equalsIgnoreCase("me") ?
          me :
          UserImpl.findByLogin(value)
        );
      } else if (name.equals("issue id")) {
        entity = IssueImpl.fromId(value);
      } else if (name.equals("tag")) {
        result.addAll(Sequence.fromIterable(IssueTagImpl.findTags(me, value)).toListSequence());
      }
      if (!(EntityOperations.equals(entity, null))) {
        result.add(entity);
      }
      return result;
    }

    private NodeBase customField(final CategorizedCustomField field, final Entity me) {
      final Context context = new Context();
      final List<IFieldValue[]> bounds = fieldValues(field, me);
      return new NodeBase() {
        public boolean matches(Entity issue) {
          for (IFieldValue[] value : bounds) {
            Boolean matches = (value.length == 1 ?
              field.matchesIssue(issue, value[0], context, me) :
              field.matchesIssueRange(issue, value[0], value[1], context, me)
            );
            if (matches != null && matches) {
              return true;
            }
          }
          return false;
        }

        public String toString() {
          return field.getPresentation() + " in " + values;
        }
      };
    }

    /**
     * Each value as found by the field: one value, or the two bounds of a range.
     */
    private List<IFieldValue[]> fieldValues(CategorizedCustomField field, Entity me) {
      List<IFieldValue[]> result = new ArrayList<IFieldValue[]>();
      for (String value : values) {
        int dots = value.indexOf("..");
        result.add((dots < 0 ?
          new IFieldValue[]{field.findFieldValue(meAsLogin(value, me))} :
          new IFieldValue[]{field.findFieldValue(meAsLogin(value.substring(0, dots), me)), field.findFieldValue(meAsLogin(value.substring(dots + 2), me))}
        ));
      }
      return result;
    }

    String getError(Entity me) {
      BaseField field = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name);
      if (field instanceof CategorizedCustomField) {
        List<IFieldValue[]> found = fieldValues((CategorizedCustomField) field, me);
        for (int i = 0; i < found.size(); i++) {
          for (IFieldValue bound : found.get(i)) {
            if (bound == null) {
              return "Unknown value of " + field.getPresentation() + ": " + values.get(i);
            }
          }
        }
        return null;
      }
      if (!(Parser.STANDARD_FIELDS.contains(name))) {
        return "Unknown field: " + name;
      }
      for (String value : values) {
        if (name.equals("saved search") ?
          findSavedSearch(value, me) == null :
          find(value, me).isEmpty()
        ) {
          return "Unknown " + (name.equals("reporter") ?
            "user" :
            name
          ) + ": " + value;
        }
      }
      return null;
    }

    boolean mentionsMe() {
      for (String value : values) {
        if (value.equalsIgnoreCase("me")) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * "#word": #Unresolved, #Resolved, a tag, a saved search, or a value of a custom field.
   */
  static class KeywordTerm extends ParseResult.Term {
    private final String keyword;

    KeywordTerm(String keyword, int start, int end) {
      super(start, end);
      this.keyword = keyword;
    }

    NodeBase resolve(Entity me) {
      if (keyword.equalsIgnoreCase("Unresolved")) {
        return new PropertyEqual("resolved", null);
      }
      if (keyword.equalsIgnoreCase("Resolved")) {
        return new UnaryNot(new PropertyEqual("resolved", null));
      }
      if (Sequence.fromIterable(IssueTagImpl.findTags(me, keyword)).isNotEmpty()) {
        return new FieldTerm("tag", single(keyword), getStart(), getEnd()).resolve(me);
      }
      if (findSavedSearch(keyword, me) != null) {
        return savedSearch(keyword, me);
      }
      IFieldValue value = findAloneValue(keyword, Context.Activity.FILTER, null);
      if (value != null) {
        final CategorizedCustomField field = (CategorizedCustomField) ((BaseFieldValue) value).getAloneField();
        return new FieldTerm(field.getPresentation(), single(keyword), getStart(), getEnd()).resolve(me);
      }
      return null;
    }

    String getError(Entity me) {
      return (resolve(me) == null ?
        "Unknown keyword: #" + keyword :
        null
      );
    }
  }

  /**
   * Words to find in the issues' summaries, descriptions and comments: through the text index for
   * a search, in the issue's own texts for one issue.
   */
  static class TextTerm extends ParseResult.Term {
    private final String text;

    TextTerm(String text, int start, int end) {
      super(start, end);
      this.text = text;
    }

    String getText() {
      return text;
    }

    NodeBase resolve(Entity me) {
      return new NodeBase() {
        private Set<Entity> found;

        public boolean matches(Entity issue) {
          return apply(single(issue)).contains(issue);
        }

        public List<Entity> apply(List<Entity> issues) {
          if (found == null) {
            found = new HashSet<Entity>(Sequence.fromIterable(textIndex().searchFor(text, "Issue")).toListSequence());
          }
          List<Entity> result = new ArrayList<Entity>();
          for (Entity issue : issues) {
            if (found.contains(issue)) {
              result.add(issue);
            }
          }
          return result;
        }

        public String toString() {
          return "text " + text;
        }
      };
    }

    boolean matchesIssue(Entity issue, Entity me) {
      TextIndexManagerImpl textIndex = textIndex();
      TextIndexEntityMetaData metaData = textIndex.getEntityMetaData(issue);
      StringBuilder texts = new StringBuilder();
      for (String field : metaData.getFieldNames()) {
        FieldTextExtractor extractor = metaData.getFieldTextExtractor(field);
        String fieldText = (extractor == null ?
          null :
          extractor.getText(issue)
        );
        if (fieldText != null) {
          texts.append(fieldText).append('\n');
        }
      }
      for (String word : text.trim().split("\\s+")) {
        // a word the analyzer drops (a stop word) is no condition
        if (textIndex.getOffsets(texts.toString(), word).isEmpty() && !(textIndex.getOffsets(word, word).isEmpty())) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * The saved search of the name the user may see (own first), or of anyone for no user.
   */
  static Entity findSavedSearch(String name, Entity me) {
    Iterable<Entity> visible = (EntityOperations.equals(me, null) ?
      QueryOperations.queryGetAll("SavedQuery") :
      SavedQueryImpl.getSavedQueries(me)
    );
    String validName = WatchFolderImpl.toValidName(name);
    for (Entity savedQuery : Sequence.fromIterable(visible)) {
      if (validName.equalsIgnoreCase(PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, ""))) {
        return savedQuery;
      }
    }
    return null;
  }

  /**
   * The condition of the saved search's query; a saved search met again inside its own query
   * finds nothing there.
   */
  private static NodeBase savedSearch(String name, Entity me) {
    Entity savedQuery = findSavedSearch(name, me);
    if (savedQuery == null || !(SAVED_SEARCHES_IN_USE.get().add(savedQuery))) {
      return null;
    }
    try {
      ParseResult parsed = ((Parser) ServiceLocator.getBean("parser")).parse(null, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), new Context());
      NodeBase condition = parsed.getCondition(me);
      return (condition == null ?
        new UnaryNot(NOTHING) :
        condition
      );
    } finally {
      SAVED_SEARCHES_IN_USE.get().remove(savedQuery);
    }
  }

  /**
   * A value written alone (as "#Open" or a command "Fixed"): the first value of that text in the
   * keyword trees whose field, a custom field, accepts it for the projects (any project for null).
   */
  public static IFieldValue findAloneValue(String text, Context.Activity activity, Iterable<Entity> projects) {
    for (IFieldValue value : ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).findValues(text)) {
      BaseField field = (value instanceof BaseFieldValue ?
        ((BaseFieldValue) value).getAloneField() :
        null
      );
      if (field instanceof CategorizedCustomField && ((CategorizedCustomField) field).acceptsFieldValue(activity, (projects == null ?
        new ArrayList<Entity>() :
        projects
      ), value)) {
        return value;
      }
    }
    return null;
  }

  private static NodeBase or(final NodeBase left, final NodeBase right) {
    if (left == null || right == null) {
      return (left == null ?
        right :
        left
      );
    }
    return new NodeBase() {
      public boolean matches(Entity issue) {
        return left.matches(issue) || right.matches(issue);
      }

      public String toString() {
        return "(" + left + " or " + right + ")";
      }
    };
  }

  /**
   * The value, "me" standing for the user's login.
   */
  public static String meAsLogin(String value, Entity me) {
    return (value.trim().equalsIgnoreCase("me") && !(EntityOperations.equals(me, null)) ?
      PrimitiveAssociationSemantics.get(me, "login", String.class, null) :
      value.trim()
    );
  }

  private static <T> List<T> single(T element) {
    List<T> result = new ArrayList<T>();
    result.add(element);
    return result;
  }

  private static TextIndexManagerImpl textIndex() {
    return (TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager");
  }

  /**
   * Unknown fields, values and keywords match no issue.
   */
  private static final NodeBase NOTHING = new NodeBase() {
    public boolean matches(Entity issue) {
      return false;
    }

    public String toString() {
      return "nothing";
    }
  };
}
