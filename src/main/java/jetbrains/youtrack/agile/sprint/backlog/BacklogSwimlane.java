/*
 * Creating one registers it with the given backlog through addTask, so construction alone adds it.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.agile.sprint.dto.Task;

/**
 * A swimlane issue of the backlog.
 */
public class BacklogSwimlane extends Task {
  public BacklogSwimlane(Entity agile, Backlog backlog, Entity issue) {
    super(agile, issue);
    backlog.addTask(this);
  }
}
