package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Builds query text from parts.
 */
public class QueryBuilder {
  private final StringBuilder query = new StringBuilder();

  public QueryBuilder() {
  }

  /**
   * Appends the query of the folder (a project's "project: X", a saved query's text).
   */
  public QueryBuilder appendContext(Entity folder) {
    String context = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder);
    if (context != null && context.trim().length() > 0) {
      if (query.length() > 0) {
        query.append(' ');
      }
      query.append(context.trim());
    }
    return this;
  }

  public String toQuery() {
    return query.toString();
  }
}
