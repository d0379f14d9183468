/*
 * Registers the BuildBundle persistent class and creates build bundles through the inherited field
 * bundle constructor, which sets the name.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "BuildBundle", a field bundle of builds.
 */
public class BuildBundleImpl extends FieldBundleImpl {
  private static String __ENTITY_TYPE__ = "BuildBundle";

  public BuildBundleImpl() {
  }

  /**
   * Registers this instance under "BuildBundle"; the static constructor looks up the instance by
   * that same type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    return DnqUtils.<BuildBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, __ENTITY_TYPE__);
  }
}
