package jetbrains.charisma.persistence.user;

import jetbrains.exodus.database.Entity;

/**
 * The user the server itself acts as, e.g. when it installs the supplied workflows: root.
 */
public class SystemUser {
  public SystemUser() {
  }

  public static Entity get() {
    return UserImpl.findByLogin(UserImpl.ROOT_LOGIN);
  }
}
