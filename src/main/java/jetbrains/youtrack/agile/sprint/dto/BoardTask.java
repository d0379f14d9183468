/*
 * A board card whose agile entity is taken from the board's sprint; one constructor also files it
 * into a container such as a row.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;

/**
 * A card of the board.
 */
public class BoardTask extends Task {
  public BoardTask(Board board, ITasksContainer orphans, Entity issue) {
    this(board, issue);
    orphans.addTask(this);
  }

  public BoardTask(Board board, Entity issue) {
    super(AssociationSemantics.getToOne(board.getSprint(), "agile"), issue);
  }
}
