package jetbrains.charisma.smartui.pager;

/**
 * The page of a list being shown: its first row (from 0) and the rows per page.
 */
public class PagerInfo {
  private final int currentFirstRow;
  private final int pageSize;

  public PagerInfo(int currentFirstRow, int pageSize) {
    this.currentFirstRow = currentFirstRow;
    this.pageSize = pageSize;
  }

  public int getCurrentFirstRow() {
    return currentFirstRow;
  }

  public int getPageSize() {
    return pageSize;
  }
}
