package jetbrains.charisma.smartui.commands;

/**
 * The commands of a command text, to be applied to the selected issues of its context.
 */
public interface ICommandList {
  /**
   * Applies every command to every selected issue; a list with errors changes nothing.
   */
  void execute();

  boolean hasErrors();

  Iterable<ICommand> getCommands();
}
