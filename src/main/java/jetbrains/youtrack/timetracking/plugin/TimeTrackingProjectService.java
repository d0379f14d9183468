package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;

/**
 * What time tracking reads of a project's issues.
 */
public class TimeTrackingProjectService {
  public TimeTrackingProjectService() {
  }

  /**
   * The work items of the issue (its aggregated link TIME_TRACKING).
   */
  public static Iterable<Entity> getIssueWorkItems(Entity issue) {
    return AssociationSemantics.getToMany(issue, "TIME_TRACKING");
  }
}
