package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Issues offered while an issue id is typed.
 */
public class IssueService {
  private static final int MAX_SUGGESTIONS = 10;

  public IssueService() {
  }

  /**
   * The ids of the first issues (no drafts) of the projects that the filter accepts and whose id starts with
   * the query or whose summary contains it, ignoring case; e.g. "ab" gives "AB-1", "AB-2".
   */
  public static Object getIssueSuggestions(String query, Iterable<Entity> projects, _FunctionTypes._return_P1_E0<Boolean, Entity> filter) {
    String text = (query == null ? "" : query.trim().toLowerCase(Locale.ROOT));
    List<String> ids = new ArrayList<String>();
    for (Entity project : Sequence.fromIterable(projects).distinct()) {
      for (Entity issue : IssueImpl.removeDrafts(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new SortByProperty(null, "numberInProject", true)))) {
        String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
        String summary = PrimitiveAssociationSemantics.get(issue, "summary", String.class, "");
        if ((id.toLowerCase(Locale.ROOT).startsWith(text) || summary.toLowerCase(Locale.ROOT).contains(text)) && filter.invoke(issue)) {
          ids.add(id);
          if (ids.size() == MAX_SUGGESTIONS) {
            return ids;
          }
        }
      }
    }
    return ids;
  }
}
