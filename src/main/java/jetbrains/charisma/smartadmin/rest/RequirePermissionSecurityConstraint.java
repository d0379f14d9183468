package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequirePermissionSecurityConstraint {
  public RequirePermissionSecurityConstraint() {
  }

  /**
   * Refuses (403) a caller who doesn't hold the permission in the project; without a project, or
   * with one that doesn't exist, in any project.
   */
  public static void check(Entity permission, String projectShortName) {
    Entity user = CurrentUserResidence.getResident();
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, ProjectImpl.findProject(projectShortName), user))) {
      throw new ForbiddenException("You have no permission to do this.");
    }
  }
}
