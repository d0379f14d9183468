package jetbrains.youtrack.agile.sprint.dto;

/**
 * The row of the tasks that belong to no swimlane.
 */
public class OrphansRow extends BoardRow {
  public OrphansRow(Board board) {
    super(board);
  }
}
