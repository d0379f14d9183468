package jetbrains.youtrack.agile.sprint.backlog;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.agile.sprint.dto.Task;

/**
 * An issue of the backlog that is no swimlane.
 */
public class BacklogTask extends Task {
  public BacklogTask(Entity agile, Backlog backlog, Entity issue) {
    super(agile, issue);
    backlog.addTask(this);
  }
}
