/*
 * Guards the admin resources for one project field: it looks up the project and the field
 * prototype by name, finds the project's field for that prototype, and refuses a caller who may
 * not read that field.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireReadPermissionToProjectFieldSecurityConstraint {
  public RequireReadPermissionToProjectFieldSecurityConstraint() {
  }

  /**
   * Refuses (403) a caller who may not read the project's field of that name; a field the project
   * doesn't have is left to the resource to answer.
   */
  public static void check(String projectShortName, String fieldName) {
    Entity project = ProjectImpl.findProject(projectShortName);
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
    // A project or prototype that does not exist is let through, so the resource can answer for
    // the missing entity itself.
    if (EntityOperations.equals(project, null) || EntityOperations.equals(prototype, null)) {
      return;
    }
    // The same prototype gives a different project field in each project, so the lookup needs both
    // the project and the prototype.
    Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
    // Only an existing field that the current user may not read is refused; a null field passes.
    if (!(EntityOperations.equals(field, null)) && !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(field))) {
      throw new ForbiddenException("You have no permission to read the field " + fieldName + ".");
    }
  }
}
