/*
 * Guards REST calls reserved for the root account by comparing the current user's login with
 * UserImpl.ROOT_LOGIN.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;

public class IsRootSecurityConstraint {
  public IsRootSecurityConstraint() {
  }

  /**
   * Refuses (403) everyone but the root user.
   */
  public static void check() {
    // The constant is the receiver of equals, so a missing (null) login fails the test instead of
    // throwing.
    if (!(UserImpl.ROOT_LOGIN.equals(PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "login", String.class, null)))) {
      throw new ForbiddenException("Only the root user may do this.");
    }
  }
}
