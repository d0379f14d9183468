package jetbrains.youtrack.mailbox.persistent;

import java.security.SecureRandom;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "AutoCreateUserPolicy": a FromPolicy that, for a sender no user has the
 * address of, creates a user (login from the address, a random password) to be the author.
 */
public class AutoCreateUserPolicyImpl extends FromPolicyImpl {
  private static String __ENTITY_TYPE__ = "AutoCreateUserPolicy";
  private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final SecureRandom random = new SecureRandom();

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Tuples._2<Entity, String> resolveUser(String fromName, String fromEmail, Entity entity) {
    Tuples._2<Entity, String> known = super.resolveUser(fromName, fromEmail, entity);
    if (known._0() != null || fromEmail == null) {
      return known;
    }
    String password = newPassword();
    Entity user = InitialData.createUser(newLogin(fromEmail), password, (fromName == null || fromName.length() == 0 ? fromEmail : fromName), fromEmail);
    return MultiTuple.<Entity, String>from(user, password);
  }

  /**
   * The address's local part, e.g. "jane" for jane@example.com, with a number appended while that
   * login is taken.
   */
  private static String newLogin(String email) {
    int at = email.indexOf('@');
    String base = (at > 0 ? email.substring(0, at) : email);
    String login = base;
    for (int i = 1; UserImpl.findByLogin(login) != null; i++) {
      login = base + i;
    }
    return login;
  }

  private static String newPassword() {
    StringBuilder password = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
    }
    return password.toString();
  }

  public static Entity constructor() {
    return ((AutoCreateUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
