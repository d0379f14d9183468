/*
 * Guards REST calls that need a signed-in caller: check reads the current user and throws
 * ForbiddenException for the guest.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsLoggedInSecurityConstraint {
  public IsLoggedInSecurityConstraint() {
  }

  /**
   * Refuses (403) the guest, i.e. a caller without a logged-in session.
   */
  public static void check() {
    Entity user = CurrentUserResidence.getResident();
    // The null test comes first, so the cast and isGuest run only on an actual user entity.
    if (EntityOperations.equals(user, null) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      throw new ForbiddenException("You are not logged in.");
    }
  }
}
