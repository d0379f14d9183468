/*
 * Registers this instance, when run, as the persistent class of "EnumFieldsBundle", and creates
 * bundles of that type by name through the registered instance.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "EnumFieldsBundle", a field bundle of plain values (elements "Field").
 */
public class EnumFieldsBundleImpl extends FieldBundleImpl {
  private static String __ENTITY_TYPE__ = "EnumFieldsBundle";

  public EnumFieldsBundleImpl() {
  }

  /**
   * Must run before constructor is called, because constructor looks the instance up by this type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    return DnqUtils.<EnumFieldsBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, __ENTITY_TYPE__);
  }
}
