package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "TimeTrackingSettings", a project's time tracking: property enabled; links
 * project (back link of Project.timeTrackingSettings), timeSpent and estimate (the project's period
 * fields kept in step with work items and subtasks).
 */
public class TimeTrackingSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TimeTrackingSettings";

  public TimeTrackingSettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity project) {
    return DnqUtils.<TimeTrackingSettingsImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(project, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity project, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setOneToOne(project, "timeTrackingSettings", "project", entity);
    return entity;
  }

  /**
   * The estimate of a resolved issue stays as it was.
   */
  public boolean shouldEditEstimateForIssue(Entity issue, Entity entity) {
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue));
  }
}
