package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The user on whose behalf the current thread works: the temporary principal of a job, else the
 * user logged in to the session of the current request, else the guest.
 */
public class CurrentUserResidence {
  public CurrentUserResidence() {
  }

  public static Entity getResident() {
    Entity principal = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal();
    if (!(EntityOperations.equals(principal, null)) && !(EntityOperations.isRemoved(principal))) {
      return principal;
    }
    return UserImpl.findByLogin(UserImpl.GUEST_LOGIN);
  }
}
