/*
 * Sorts tasks into per-column cells by reading each issue's value of the board's state field and
 * looking up the column for that value. addTask also updates either the column's task count or the
 * board's invisible count.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.IssueByIdComparator;

/**
 * A row of the board: its tasks in the column of their state; a task whose state is no column is
 * counted as invisible.
 */
public abstract class BoardRow implements ITasksContainer {
  private final Board board;
  private final Map<Column, List<Task>> cells = new HashMap<Column, List<Task>>();

  protected BoardRow(Board board) {
    this.board = board;
  }

  public void addTask(Task task) {
    // The prototype is reached through the sprint's agile entity, then its stateField, then that
    // field's prototype, and it is read again on each addTask.
    Entity statePrototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(board.getSprint(), "agile"), "stateField"), "prototype");
    Object state = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "AbstractCustomFieldPrototype")).getValue(task.getIssue(), statePrototype);
    // A value that is not an Entity, such as null, gets no column and so counts as invisible.
    Column column = (state instanceof Entity ?
      board.getColumn((Entity) state) :
      null
    );
    // Invisible tasks are never stored, so a row whose tasks are all invisible stays empty.
    if (column == null) {
      board.incInvisibleTasks();
      return;
    }
    if (!(cells.containsKey(column))) {
      cells.put(column, new ArrayList<Task>());
    }
    cells.get(column).add(task);
    column.incTaskCount();
  }

  /**
   * The row's tasks in the column, by issue id.
   */
  public List<Task> getTasks(Column column) {
    // A copy is sorted, so the stored cell keeps insertion order and callers cannot change it.
    List<Task> tasks = (cells.containsKey(column) ?
      new ArrayList<Task>(cells.get(column)) :
      new ArrayList<Task>()
    );
    Collections.sort(tasks, IssueByIdComparator.COMPARATOR);
    return tasks;
  }

  public boolean isEmpty() {
    return cells.isEmpty();
  }
}
