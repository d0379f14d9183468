package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "UserProjectCustomField", the project field of a user field; its bundle is a
 * users bundle.
 */
public class UserProjectCustomFieldImpl extends ProjectCustomFieldImpl {
  private static String __ENTITY_TYPE__ = "UserProjectCustomField";

  public UserProjectCustomFieldImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity project, Entity prototype) {
    return DnqUtils.<UserProjectCustomFieldImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(project, prototype, __ENTITY_TYPE__);
  }
}
