/*
 * Registers the persistent class for "State" entities and builds them. The static constructor
 * looks up the instance that run registered, hands name and bundle to the inherited _constructor,
 * then sets the isResolved flag. copyTo extends the inherited copy with the same flag, so run must
 * have registered the instance before constructor is called.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "State", an element of a states bundle; property isResolved: issues in the
 * state count as resolved.
 */
public class StateImpl extends FieldImpl {
  private static String __ENTITY_TYPE__ = "State";

  public StateImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, boolean resolved, Entity bundle) {
    // The lookup finds the instance only after run has stored it under "State".
    Entity entity = DnqUtils.<StateImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, bundle, __ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "isResolved", resolved, Boolean.class);
    return entity;
  }

  public Entity copyTo(Entity bundle, Entity entity) {
    Entity copy = super.copyTo(bundle, entity);
    // A source state without the property is copied as not resolved, because false is the default
    // passed to get.
    PrimitiveAssociationSemantics.set(copy, "isResolved", PrimitiveAssociationSemantics.get(entity, "isResolved", Boolean.class, false), Boolean.class);
    return copy;
  }
}
