/*
 * Creates builds as bundle elements carrying an assembly date, and extends copying so that the
 * date goes along with a copied build.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Build", an element of a builds bundle; property assembleDate: when it was
 * assembled, in milliseconds (may be unknown).
 */
public class BuildImpl extends FieldImpl {
  private static String __ENTITY_TYPE__ = "Build";

  public BuildImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, Long assembleDate, Entity bundle) {
    // The inherited constructor names the build, gives it the ordinal after the bundle's existing
    // elements and links it into the bundle; only the date is set here, as given.
    Entity entity = DnqUtils.<BuildImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, bundle, __ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "assembleDate", assembleDate, Long.class);
    return entity;
  }

  public Entity copyTo(Entity bundle, Entity entity) {
    Entity copy = super.copyTo(bundle, entity);
    // The base copy already carries the name, description and color and has the source's entity
    // type; the date is read with null as its default, so a build with no date is copied with
    // none.
    PrimitiveAssociationSemantics.set(copy, "assembleDate", PrimitiveAssociationSemantics.<Long>get(entity, "assembleDate", null), Long.class);
    return copy;
  }
}
