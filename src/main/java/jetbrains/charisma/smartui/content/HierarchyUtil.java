package jetbrains.charisma.smartui.content;

/**
 * The issue list's hierarchy view.
 */
public class HierarchyUtil {
  /**
   * How many levels of issues the hierarchy view shows: a top issue is level 1, its subtasks level
   * 2 and so on.
   */
  public static final int MAX_LEVEL = 5;

  public HierarchyUtil() {
  }
}
