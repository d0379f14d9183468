package jetbrains.charisma.smartui.commands;

/**
 * What a command does with its value; the commands parsed here set it as the field's value.
 */
public class PredefinedCommandType {
  public static final PredefinedCommandType SET = new PredefinedCommandType("set");

  private final String name;

  private PredefinedCommandType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
