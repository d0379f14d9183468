package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "issueAssignee": the predefined user field "Assignee", whom an issue is assigned to.
 */
public class IssueAssigneeSuppliedField {
  public static final String NAME = "Assignee";

  private final UserFieldType type;

  public IssueAssigneeSuppliedField(UserFieldType type) {
    this.type = type;
  }

  /**
   * The project's assignee field. When it has none and create is set, one is made (and the
   * prototype, if missing); else null.
   */
  public Entity getProjectField(Entity project, boolean create) {
    Entity prototype = (create ?
      type.getPrototype(NAME) :
      CustomFieldPrototypeImpl.findPrototype(NAME)
    );
    if (EntityOperations.equals(prototype, null)) {
      return null;
    }
    Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
    if (EntityOperations.equals(field, null) && create) {
      field = type.getProjectCustomField(project, prototype);
    }
    return field;
  }
}
