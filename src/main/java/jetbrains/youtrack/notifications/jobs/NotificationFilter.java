package jetbrains.youtrack.notifications.jobs;

import jetbrains.exodus.database.Entity;

/**
 * A veto on notifying a user of what the analyzer job found.
 */
public interface NotificationFilter {
  boolean pass(NotificationAnalyzerJob job, Entity user);
}
