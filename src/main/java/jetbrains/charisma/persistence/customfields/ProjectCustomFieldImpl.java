package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "ProjectCustomField", a custom field as used in one project: properties
 * canBeEmpty, nullValueText (the text of "no value"), ordinal; links project (back link of
 * Project.fields), prototype (back link of its instances), bundle (the values to choose from, for
 * fields that have them), defaultValues.
 */
public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectCustomField";

  public ProjectCustomFieldImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The project's field of the prototype, last of its fields, which may be empty: "No" and the
   * field's name.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(project, prototype, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "ordinal", QueryOperations.getSize(AssociationSemantics.getToMany(project, "fields")), Integer.class);
    AggregationAssociationSemantics.createOneToMany(project, "fields", "project", entity);
    DirectedAssociationSemantics.setToOne(entity, "prototype", prototype);
    PrimitiveAssociationSemantics.set(entity, "canBeEmpty", true, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "nullValueText", "No " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), String.class);
    return entity;
  }

  @SuppressWarnings("unchecked")
  public <T> T getBundle(Entity entity) {
    return (T) AssociationSemantics.getToOne(entity, "bundle");
  }

  public boolean isReadAccessible(Entity entity) {
    return isReadAccessible(CurrentUserResidence.getResident(), entity);
  }

  /**
   * Whether the user holds the prototype's read permission in the field's project.
   */
  public boolean isReadAccessible(Entity user, Entity entity) {
    return holds(user, "readPermission", AssociationSemantics.getToOne(entity, "project"), entity);
  }

  /**
   * Whether the current user holds the prototype's write permission in the issue's project.
   */
  public boolean isWriteAccessible(Entity issue, Entity entity) {
    return holds(CurrentUserResidence.getResident(), "writePermission", AssociationSemantics.getToOne(issue, "project"), entity);
  }

  public String getValuePresentation(Entity issue, Entity entity) {
    Entity prototype = AssociationSemantics.getToOne(entity, "prototype");
    CustomFieldType type = getType(entity);
    return type.getValueRenderer(PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null)).getPresentation(type.getValue(issue, prototype), DetalizationLevel.BASIC);
  }

  public String getCssClass(Entity issue, Entity entity) {
    return getType(entity).getFieldWrapper(issue, entity).getCssClass();
  }

  /**
   * A field of the other prototype in the same project, with this one's order, emptiness and
   * null-value text, and its bundle when the other type takes such bundles.
   */
  public Entity clone(Entity toPrototype, Entity entity) {
    CustomFieldType toType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(toPrototype, "AbstractCustomFieldPrototype")).getType(toPrototype);
    Entity clone = toType.getProjectCustomField(AssociationSemantics.getToOne(entity, "project"), toPrototype);
    PrimitiveAssociationSemantics.set(clone, "ordinal", PrimitiveAssociationSemantics.get(entity, "ordinal", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(clone, "canBeEmpty", PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(clone, "nullValueText", PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), String.class);
    Entity bundle = AssociationSemantics.getToOne(entity, "bundle");
    if (toType instanceof BundleCustomFieldType && DnqUtils._instanceOf(bundle, ((BundleCustomFieldType) toType).getBundleType())) {
      DirectedAssociationSemantics.setToOne(clone, "bundle", bundle);
    }
    return clone;
  }

  /**
   * The issues of the field's project that have a value of it.
   */
  public Iterable<Entity> getIssuesWithValues(Entity entity) {
    return QueryOperations.exclude(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), filterIssues(null, entity));
  }

  public Iterable<Entity> getDefaultValues(Entity entity) {
    return AssociationSemantics.getToMany(entity, "defaultValues");
  }

  /**
   * The issues of the field's project with this value (null: without a value).
   */
  public Iterable<Entity> filterIssues(Object value, Entity entity) {
    return getType(entity).filterIssues(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), AssociationSemantics.getToOne(entity, "prototype"), value);
  }

  /**
   * The REST admin's parameters beyond the null-value text: "bundle", the name of the bundle to
   * take the values from.
   */
  public void setAdditionalParameters(Map<String, String> parameters, Entity entity) {
    String bundleName = parameters.get("bundle");
    if (bundleName == null) {
      return;
    }
    CustomFieldType type = getType(entity);
    Entity bundle = (type instanceof BundleCustomFieldType ?
      ((BundleCustomFieldType) type).findBundle(bundleName) :
      null
    );
    if (bundle == null) {
      throw new BadRequestException("There is no bundle " + bundleName + " for the field " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "name", String.class, null));
    }
    DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
  }

  /**
   * Removes the field after clearing its values on the project's issues.
   */
  public static void clearValuesAndDelete(Entity field) {
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    CustomFieldType type = getType(field);
    for (Entity issue : Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, __ENTITY_TYPE__)).getIssuesWithValues(field)).toListSequence()) {
      type.setValues(issue, prototype, Collections.emptyList());
    }
    EntityOperations.remove(field);
  }

  private static CustomFieldType getType(Entity entity) {
    Entity prototype = AssociationSemantics.getToOne(entity, "prototype");
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }

  private static boolean holds(Entity user, String permissionLink, Entity project, Entity entity) {
    Entity permission = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "prototype"), permissionLink);
    return !(EntityOperations.equals(user, null)) && !(EntityOperations.equals(permission, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, project, user);
  }
}
