package jetbrains.youtrack.agile.common.persistence;

import jetbrains.exodus.database.Entity;

public class IssueExt {
  public IssueExt() {
  }

  /**
   * The number of the issue among the store's issues (unique, unlike the number in its project).
   */
  public static long getLocalId(Entity issue) {
    return issue.getId().getLocalId();
  }
}
