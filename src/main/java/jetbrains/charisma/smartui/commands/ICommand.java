package jetbrains.charisma.smartui.commands;

/**
 * One command of a command text (e.g. "State Fixed"), as its tokens.
 */
public interface ICommand {
  Iterable<ICell> getCells();
}
