package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

/**
 * Sorts issues by the "sort by" clauses of a query; without any, the last updated come first.
 */
public class SortPropertiesUtil {
  /**
   * The standard sort fields, each with the issue property it sorts by ("Link.property" for a
   * property of a linked entity).
   */
  private static final List<String[]> STANDARD = Arrays.asList(new String[]{"created", "created"}, new String[]{"updated", "updated"}, new String[]{"resolved date", "resolved"}, new String[]{"votes", "votes"}, new String[]{"summary", "summary"}, new String[]{"issue id", "numberInProject"}, new String[]{"project", "project.shortName"}, new String[]{"reporter", "reporter.login"});

  public SortPropertiesUtil() {
  }

  public static Iterable<Entity> sort(Iterable<Entity> issues, Object ast, Context context) {
    List<SortPropertiesUtil.SortField> sortFields = (ast == null ?
      Collections.<SortPropertiesUtil.SortField>emptyList() :
      (List<SortPropertiesUtil.SortField>) ast
    );
    if (sortFields.isEmpty()) {
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", false));
    }
    // each sort is stable, so sorting by the last clause first leaves the first one deciding
    List<SortPropertiesUtil.SortField> reversed = new ArrayList<SortPropertiesUtil.SortField>(sortFields);
    Collections.reverse(reversed);
    for (SortPropertiesUtil.SortField sortField : reversed) {
      issues = sortField.sort(issues);
    }
    return issues;
  }

  /**
   * One clause of "sort by": a field and its direction.
   */
  public static class SortField {
    private final String name;
    private final boolean ascending;

    public SortField(String name, boolean ascending) {
      this.name = name;
      this.ascending = ascending;
    }

    public String getName() {
      return name;
    }

    public boolean isKnown() {
      return isKnown(name);
    }

    public static boolean isKnown(String name) {
      return standardProperty(name) != null || ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name) instanceof CategorizedCustomField;
    }

    /**
     * The issues in this clause's order; as given for an unknown field.
     */
    Iterable<Entity> sort(Iterable<Entity> issues) {
      String property = standardProperty(name);
      if (property != null) {
        int dot = property.indexOf('.');
        NodeBase order = (dot < 0 ?
          new SortByProperty(null, property, ascending) :
          new SortByLinkProperty(null, null, property.substring(dot + 1), property.substring(0, dot), ascending)
        );
        if (name.equalsIgnoreCase("issue id")) {
          issues = QueryOperations.query(issues, "Issue", order);
          order = new SortByLinkProperty(null, "Project", "shortName", "project", ascending);
        }
        return QueryOperations.query(issues, "Issue", order);
      }
      BaseField field = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name);
      return (field instanceof CategorizedCustomField ?
        ((CategorizedCustomField) field).sort(issues, ascending) :
        issues
      );
    }

    private static String standardProperty(String name) {
      String lowerCase = name.toLowerCase(Locale.ROOT);
      for (String[] field : STANDARD) {
        if (field[0].equals(lowerCase)) {
          return field[1];
        }
      }
      return null;
    }
  }
}
