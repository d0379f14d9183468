/*
 * Gives access to the predefined "Subtask" link type entity, which is looked up by name on each
 * call.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

/**
 * Bean "issueLinkTypeAux": the predefined link types.
 */
public class IssueLinkTypeAux {
  public static final String SUBTASK = "Subtask";

  public IssueLinkTypeAux() {
  }

  public Entity getSubtask() {
    return IssueLinkPrototypeImpl.find(SUBTASK);
  }
}
