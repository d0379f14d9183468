package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The priority of issues: the value of the custom field "Priority".
 */
public class IssuePriorityService {
  public static final String PRIORITY = "Priority";

  public IssuePriorityService() {
  }

  /**
   * The CSS class of the color of the issue's priority; "" without a priority or a color.
   */
  public static String getPriorityCssClassName(Entity issue) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(PRIORITY);
    Object priority = (EntityOperations.equals(prototype, null) ?
      null :
      ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValue(issue, prototype)
    );
    return (DnqUtils._instanceOf(priority, "Field") ?
      ((FieldImpl) DnqUtils.getPersistentClassInstance((Entity) priority, "Field")).getMyColor((Entity) priority) :
      ""
    );
  }
}
