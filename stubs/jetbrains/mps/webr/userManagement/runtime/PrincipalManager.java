// Stand-in for the principal manager of the maker's web framework (not published).
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.database.Entity;

public interface PrincipalManager {
  void setTemporaryServerPrincipal(Entity user);

  void unsetTemporaryServerPrincipal();

  /**
   * The user the current thread acts for: the innermost temporary principal, else the user logged
   * in on the current request's HTTP session, else null.
   */
  Entity getPrincipal();
}
