package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A parsed search query: the text as given and its terms, all of which an issue must match.
 */
public class ParseResult {
  private final String inputQuery;
  private final List<ParseResult.Term> terms;

  ParseResult(String inputQuery, List<ParseResult.Term> terms) {
    this.inputQuery = inputQuery;
    this.terms = terms;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  /**
   * Whether the reported issue matches all terms, "me" standing for the user.
   */
  public boolean matchesIssue(Entity issue, Context context, Entity user) {
    NodeBase condition = getCondition(user);
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue) && (condition == null || condition.matches(issue));
  }

  /**
   * The fields, values and keywords of the query that name nothing known.
   */
  public Iterable<ParseError> getParseErrors(Context context, Entity user) {
    List<ParseError> errors = new ArrayList<ParseError>();
    for (ParseResult.Term term : terms) {
      String error = term.getError();
      if (error != null) {
        errors.add(new ParseError(error));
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

  static ParseResult.Term field(final String name, final List<String> values) {
    return new ParseResult.Term() {
      public NodeBase toNode(Entity me) {
        Set<Entity> targets = new HashSet<Entity>();
        if (name.equals("project")) {
          for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
            for (String value : values) {
              if (value.equalsIgnoreCase(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null))) {
                targets.add(project);
              }
            }
          }
          return new ParseResult.LinkIn("project", targets);
        }
        if (name.equals("reporter")) {
          for (String value : values) {
            Entity user = (value.equalsIgnoreCase("me") ?
              me :
              UserImpl.findByLogin(value)
            );
            if (!(EntityOperations.equals(user, null))) {
              targets.add(user);
            }
          }
          return new ParseResult.LinkIn("reporter", targets);
        }
        BaseField field = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name);
        if (field instanceof CategorizedCustomField) {
          return customField((CategorizedCustomField) field, values, me);
        }
        return NOTHING;
      }

      public String getError() {
        if (((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name) instanceof CategorizedCustomField) {
          return null;
        }
        if (!(name.equals("project")) && !(name.equals("reporter"))) {
          return "Unknown field: " + name;
        }
        for (final String value : values) {
          if (name.equals("project") && !(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).any(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return value.equalsIgnoreCase(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null));
            }
          }))) {
            return "Unknown project: " + value;
          }
          if (name.equals("reporter") && !(value.equalsIgnoreCase("me")) && UserImpl.findByLogin(value) == null) {
            return "Unknown user: " + value;
          }
        }
        return null;
      }

      public boolean mentionsMe() {
        for (String value : values) {
          if (value.equalsIgnoreCase("me")) {
            return true;
          }
        }
        return false;
      }
    };
  }

  /**
   * The issues with any of the custom field's values, as its keyword field finds them; "a .. b" is
   * the range between two values.
   */
  private static NodeBase customField(CategorizedCustomField field, List<String> values, Entity me) {
    Context context = new Context();
    final Set<Entity> issues = new HashSet<Entity>();
    for (String value : values) {
      int dots = value.indexOf("..");
      Iterable<Entity> found = (dots < 0 ?
        field.filter(field.findFieldValue(value), context, me) :
        field.getIssueRange(field.findFieldValue(value.substring(0, dots)), field.findFieldValue(value.substring(dots + 2)), context, me)
      );
      if (found != null) {
        issues.addAll(Sequence.fromIterable(found).toListSequence());
      }
    }
    return new NodeBase() {
      public boolean matches(Entity issue) {
        return issues.contains(issue);
      }

      public String toString() {
        return "one of " + issues.size() + " issues";
      }
    };
  }

  static ParseResult.Term keyword(final String keyword) {
    return new ParseResult.Term() {
      public NodeBase toNode(Entity me) {
        if (keyword.equalsIgnoreCase("Unresolved")) {
          return new PropertyEqual("resolved", null);
        }
        if (keyword.equalsIgnoreCase("Resolved")) {
          return new UnaryNot(new PropertyEqual("resolved", null));
        }
        return NOTHING;
      }

      public String getError() {
        return (keyword.equalsIgnoreCase("Unresolved") || keyword.equalsIgnoreCase("Resolved") ?
          null :
          "Unknown keyword: #" + keyword
        );
      }
    };
  }

  static ParseResult.Term text(final String text) {
    final String lowerCase = text.toLowerCase(Locale.ROOT);
    return new ParseResult.Term() {
      public NodeBase toNode(Entity me) {
        return new NodeBase() {
          public boolean matches(Entity issue) {
            return contains(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)) || contains(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
          }

          private boolean contains(String field) {
            return field != null && field.toLowerCase(Locale.ROOT).contains(lowerCase);
          }

          public String toString() {
            return "text contains " + text;
          }
        };
      }
    };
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

  interface Term {
    NodeBase toNode(Entity me);

    default String getError() {
      return null;
    }

    default boolean mentionsMe() {
      return false;
    }
  }

  private static class LinkIn extends NodeBase {
    private final String link;
    private final Set<Entity> targets;

    private LinkIn(String link, Set<Entity> targets) {
      this.link = link;
      this.targets = targets;
    }

    public boolean matches(Entity issue) {
      return targets.contains(AssociationSemantics.getToOne(issue, link));
    }

    public String toString() {
      return link + " in " + targets;
    }
  }
}
