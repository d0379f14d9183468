package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.database.Entity;

/**
 * Carries out one parsed command on an issue.
 */
public interface ICommandExecutor {
  void execute(Entity issue);

  /**
   * Tail commands run after the others of their list (e.g. a workflow event after the fields are
   * set).
   */
  boolean isTailCommand();

  /**
   * What the command does, as HTML.
   */
  String getPresentation();
}
