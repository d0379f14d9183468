/*
 * Holds one static check, run before a project's issues are served. It takes the current user from
 * CurrentUserResidence and throws ForbiddenException, which the REST runtime answers with 403,
 * unless that user has the read-issue permission in the given project.
 */
package jetbrains.youtrack.agile.common.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadIssuesSecurityConstraint {
  public CanReadIssuesSecurityConstraint() {
  }

  /**
   * Refuses (403) a user who may not read the project's issues.
   */
  public static void check(Entity project) {
    Entity user = CurrentUserResidence.getResident();
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), project, user))) {
      throw new ForbiddenException("You have no permission to read issues of the project.");
    }
  }
}
