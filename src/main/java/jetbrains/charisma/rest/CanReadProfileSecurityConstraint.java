/*
 * Guards REST calls that read a user's profile: check takes the caller from CurrentUserResidence
 * and throws ForbiddenException unless the caller is the requested user or holds READ_USER.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadProfileSecurityConstraint {
  public CanReadProfileSecurityConstraint() {
  }

  /**
   * Users may read their own profile; other profiles need READ_USER.
   */
  public static void check(Entity user) {
    Entity current = CurrentUserResidence.getResident();
    // The equality test comes first, so reading one's own profile never reaches the permission
    // lookup.
    if (!(EntityOperations.equals(current, user)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(current, "User")).hasPermission(PermissionImpl.READ_USER.get(), current))) {
      throw new ForbiddenException("You have no permission to read this user's profile.");
    }
  }
}
