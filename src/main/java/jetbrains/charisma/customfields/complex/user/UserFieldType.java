package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "userFieldType": a user of the project field's users bundle, written by login.
 */
public class UserFieldType extends BundleCustomFieldType {
  public UserFieldType() {
  }

  public String getBundleType() {
    return "UsersBundle";
  }

  public String getValueType() {
    return "User";
  }

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return UserProjectCustomFieldImpl.constructor(project, prototype);
  }

  public Entity createValueFromString(String value) {
    return UserImpl.findByLogin(value);
  }

  /**
   * Users by visible name.
   */
  public int compare(Object o1, Object o2) {
    return name((Entity) o1).compareTo(name((Entity) o2));
  }

  private static String name(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
  }
}
