package jetbrains.charisma.customfields.complex.ownedEnum;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "OwnedFieldBundle", a field bundle whose elements have an owner (link owner
 * of the element, a user).
 */
public class OwnedFieldBundleImpl extends FieldBundleImpl {
  private static String __ENTITY_TYPE__ = "OwnedFieldBundle";

  public OwnedFieldBundleImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Iterable<Entity> getSorted(Entity entity) {
    return getElements(entity);
  }
}
