package jetbrains.charisma.smartui.commands;

/**
 * What a command does with its value: sets it as the field's value, or adds it to or removes it
 * from the issue (as "tag" and "untag" do).
 */
public class PredefinedCommandType {
  public static final PredefinedCommandType SET = new PredefinedCommandType("set");
  public static final PredefinedCommandType ADD = new PredefinedCommandType("add");
  public static final PredefinedCommandType REMOVE = new PredefinedCommandType("remove");

  private final String name;

  private PredefinedCommandType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
