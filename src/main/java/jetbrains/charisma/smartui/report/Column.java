package jetbrains.charisma.smartui.report;

import java.io.Serializable;

/**
 * One column (or row) of a matrix report: a value of the axis field and how many issues have it.
 */
public class Column implements Serializable {
  private static final long serialVersionUID = 44L;

  int index;
  private String displayName;
  private int size;

  public Column(int index, String displayName, int size) {
    this.index = index;
    this.displayName = displayName;
    this.size = size;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getSize() {
    return size;
  }
}
