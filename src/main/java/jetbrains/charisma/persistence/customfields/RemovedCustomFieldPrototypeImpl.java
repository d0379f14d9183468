package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "RemovedCustomFieldPrototype": a copy of a prototype's name, id and type kept
 * after the prototype is removed, so the values the issues still hold under its id can be read.
 */
public class RemovedCustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedCustomFieldPrototype";

  public RemovedCustomFieldPrototypeImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity prototype) {
    return DnqUtils.<RemovedCustomFieldPrototypeImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(prototype, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity prototype, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    for (String property : new String[]{"name", "fieldId", "fieldType"}) {
      PrimitiveAssociationSemantics.set(entity, property, PrimitiveAssociationSemantics.get(prototype, property, String.class, null), String.class);
    }
    return entity;
  }
}
