package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;

/**
 * The row of a swimlane issue, holding its subtasks; hidden when the user folded it.
 */
public class SwimlaneRow extends BoardRow implements IIssueContainer {
  private final Task swimlane;
  private final boolean hidden;

  public SwimlaneRow(Board board, Entity issue, boolean hidden) {
    super(board);
    this.swimlane = new Task(AssociationSemantics.getToOne(board.getSprint(), "agile"), issue);
    this.hidden = hidden;
  }

  public Entity getIssue() {
    return swimlane.getIssue();
  }

  public Task getSwimlane() {
    return swimlane;
  }

  public boolean isHidden() {
    return hidden;
  }
}
