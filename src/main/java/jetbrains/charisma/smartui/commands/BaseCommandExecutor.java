package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.database.Entity;

import webr.framework.function.HtmlStringUtil;

/**
 * Base of command executors: by default not a tail command, presented by its debug description.
 */
public abstract class BaseCommandExecutor implements ICommandExecutor {
  public BaseCommandExecutor() {
  }

  /**
   * The field the command changes, or null.
   */
  public BaseField getField() {
    return null;
  }

  public abstract void execute(Entity issue);

  public String getPresentation() {
    return HtmlStringUtil.html(getDebugDescription());
  }

  public abstract String getDebugDescription();

  public boolean isTailCommand() {
    return false;
  }
}
