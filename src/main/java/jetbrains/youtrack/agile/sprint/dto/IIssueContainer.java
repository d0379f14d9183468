package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.exodus.database.Entity;

/**
 * Something on the board that stands for an issue.
 */
public interface IIssueContainer {
  Entity getIssue();
}
