package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;

/**
 * A column of the board: a value of the board's state field, its work-in-progress limits ("min",
 * "max" of the WIPLimit, if any), its width in percent and how many tasks it holds.
 */
public class Column {
  private final Entity field;
  private final Entity wipLimit;
  private int width;
  private int taskCount;

  public Column(Board board, Entity field, Entity wipLimit) {
    this.field = field;
    this.wipLimit = wipLimit;
  }

  public Entity getField() {
    return field;
  }

  public String getName() {
    return PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  public Integer getMinWip() {
    return (EntityOperations.equals(wipLimit, null) ?
      null :
      PrimitiveAssociationSemantics.get(wipLimit, "min", Integer.class, null)
    );
  }

  public Integer getMaxWip() {
    return (EntityOperations.equals(wipLimit, null) ?
      null :
      PrimitiveAssociationSemantics.get(wipLimit, "max", Integer.class, null)
    );
  }

  /**
   * Whether the column holds fewer tasks than its minimum or more than its maximum.
   */
  public boolean isWipViolated() {
    return getMinWip() != null && taskCount < getMinWip() || getMaxWip() != null && taskCount > getMaxWip();
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getTaskCount() {
    return taskCount;
  }

  void incTaskCount() {
    taskCount++;
  }
}
