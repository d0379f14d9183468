package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;

/**
 * A parsed command value that makes its own executor (a workflow event, say); the field is the one
 * named in the command, or null.
 */
public interface ICommandExecutorFactory {
  ICommandExecutor create(ICommandList parent, PredefinedCommandType command, BaseField field, Context context);

  boolean canCreateExecutor(ICommandList parent, PredefinedCommandType command, BaseField field, Context context);
}
