package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;

/**
 * Persistent class of "AbstractCustomFieldPrototype", the base of custom-field prototypes and of
 * their snapshots: property "fieldId", the name of the Issue property or link holding the values,
 * and "fieldType", the name of the field type.
 */
public abstract class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  private static final Map<String, CustomFieldType> TYPES = new ConcurrentHashMap<String, CustomFieldType>();

  public AbstractCustomFieldPrototypeImpl() {
  }

  /**
   * Makes the type known by its name to the prototypes that name it.
   */
  public static void registerType(CustomFieldType type) {
    TYPES.put(type.getName(), type);
  }

  public String getId(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "fieldId", String.class, null);
  }

  /**
   * Null when the type the prototype names is not installed.
   */
  public CustomFieldType getType(Entity entity) {
    String name = PrimitiveAssociationSemantics.get(entity, "fieldType", String.class, null);
    return (name == null ?
      null :
      TYPES.get(name)
    );
  }

  public Object getValue(Entity issue, Entity entity) {
    CustomFieldType type = getType(entity);
    return (type == null ?
      null :
      type.getValue(issue, entity)
    );
  }

  public Iterable<Object> getValues(Entity issue, Entity entity) {
    CustomFieldType type = getType(entity);
    return (type == null ?
      Collections.emptyList() :
      type.getValues(issue, entity)
    );
  }

  public String createStringFromValue(Object value, Entity entity) {
    CustomFieldType type = getType(entity);
    return (type == null ?
      null :
      type.getValueRenderer(null).getPresentation(value, DetalizationLevel.PRIMITIVE)
    );
  }
}
