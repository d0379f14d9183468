package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "CustomFieldPrototype", a custom field as the application knows it:
 * properties name, aliases, ordinal, defaultVisibility, autoAttached; links defaults (aggregation,
 * back link "prototype"), instances (its project fields, back link "prototype"), readPermission and
 * writePermission (the permissions needed on a project to read and to set the field there).
 */
public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";

  public CustomFieldPrototypeImpl() {
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A public field of the type, last in order; the Issue link of an entity-valued type is
   * registered at once.
   */
  public static Entity constructor(String name, CustomFieldType type) {
    return DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, type, __ENTITY_TYPE__);
  }

  protected Entity _constructor(String name, CustomFieldType type, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "fieldType", type.getName(), String.class);
    PrimitiveAssociationSemantics.set(entity, "fieldId", "customField" + entity.getId().getLocalId(), String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", QueryOperations.getSize(QueryOperations.queryGetAll(__ENTITY_TYPE__)) - 1, Integer.class);
    DirectedAssociationSemantics.setToOne(entity, "readPermission", PermissionImpl.READ_ISSUE.get());
    DirectedAssociationSemantics.setToOne(entity, "writePermission", PermissionImpl.UPDATE_ISSUE.get());
    if (type.getValueClass() == Entity.class) {
      type.registerAssociation(entity);
    }
    return entity;
  }

  public static Entity findPrototype(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /**
   * Whether two field values are the same: entities by identity, other values by equals.
   */
  public static boolean equals(Object a, Object b) {
    if (a instanceof Entity || b instanceof Entity) {
      return a instanceof Entity && EntityOperations.equals((Entity) a, b);
    }
    return (a == null ?
      b == null :
      a.equals(b)
    );
  }

  /**
   * The value as the given type reads it, whatever type the prototype names now.
   */
  public Object getValue(Entity issue, CustomFieldType type, Entity entity) {
    return type.getValue(issue, entity);
  }

  public void setValue(Entity issue, Object value, Entity entity) {
    getType(entity).setValue(issue, entity, value);
  }

  public void setValues(Entity issue, Iterable<Object> values, Entity entity) {
    getType(entity).setValues(issue, entity, values);
  }

  /**
   * The project's field of this prototype, or null when the project has none.
   */
  public Entity getProjectCustomField(Entity project, Entity entity) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", entity)));
  }

  /**
   * Private fields are those only users who may update private fields may set.
   */
  public boolean isPrivate(Entity entity) {
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "writePermission"), PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
  }

  /**
   * The current user may edit the prototype when allowed to update every project that uses it; an
   * unused prototype, when allowed to update some project.
   */
  public boolean isEditAccessible(Entity entity) {
    Entity user = CurrentUserResidence.getResident();
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    Iterable<Entity> projects = getProjects(entity);
    if (Sequence.fromIterable(projects).isEmpty()) {
      return users.hasPermission(PermissionImpl.UPDATE_PROJECT.get(), user);
    }
    for (Entity project : projects) {
      if (!(users.hasPermission(PermissionImpl.UPDATE_PROJECT.get(), project, user))) {
        return false;
      }
    }
    return true;
  }

  public Iterable<Entity> getProjects(Entity entity) {
    return QueryOperations.selectDistinct(AssociationSemantics.getToMany(entity, "instances"), "project");
  }

  /**
   * Removes the prototype with its project fields and every value the issues hold of it.
   */
  public static void clearValuesAndDelete(Entity prototype) {
    for (Entity projectField : Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).toListSequence()) {
      ProjectCustomFieldImpl.clearValuesAndDelete(projectField);
    }
    CustomFieldType type = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, __ENTITY_TYPE__)).getType(prototype);
    if (type != null) {
      Iterable<Entity> issues = QueryOperations.queryGetAll("Issue");
      Iterable<Entity> withoutValue = type.filterIssues(issues, prototype, null);
      for (Entity issue : Sequence.fromIterable(QueryOperations.exclude(issues, withoutValue)).toListSequence()) {
        type.setValues(issue, prototype, Collections.emptyList());
      }
      if (type.getValueClass() == Entity.class) {
        type.unregisterAssocation(prototype);
      }
    }
    EntityOperations.remove(prototype);
  }

  public static Iterable<Entity> filterByType(Iterable<Entity> prototypes, final CustomFieldType type) {
    return Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, __ENTITY_TYPE__)).getType(it) == type;
      }
    });
  }
}
