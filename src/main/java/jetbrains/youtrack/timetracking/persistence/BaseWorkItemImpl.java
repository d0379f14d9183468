package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;

/**
 * Persistent class of "BaseWorkItem", time spent on an issue: properties duration (minutes), date
 * (milliseconds) and the blob description; links author (a User) and issue (back link of the
 * issue's aggregated TIME_TRACKING).
 */
public abstract class BaseWorkItemImpl extends BasePersistentClassImpl {
  public BaseWorkItemImpl() {
  }

  public Entity getIssue(Entity entity) {
    return AssociationSemantics.getToOne(entity, "issue");
  }
}
