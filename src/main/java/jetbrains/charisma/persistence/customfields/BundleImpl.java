package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Bundle", a named set of values project fields offer (property name).
 */
public abstract class BundleImpl extends BasePersistentClassImpl {
  public BundleImpl() {
  }

  public abstract Iterable<Entity> getElements(Entity bundle);

  /**
   * Adds to the bundle what the source has and it lacks.
   */
  public abstract void copyValuesFrom(Entity source, Entity bundle);

  /**
   * The element of the bundle that stands for the given one, or null.
   */
  protected abstract Entity getCounterpart(Entity element, Entity bundle);

  public long getElementsCount(Entity bundle) {
    return Sequence.fromIterable(getElements(bundle)).count();
  }

  /**
   * Moves the bundle into the target: the target gets the values it lacks, the project fields, their
   * issue values and the defaults of the bundle turn to the target's, and the bundle is removed.
   */
  public void merge(Entity target, Entity bundle) {
    copyValuesFrom(bundle, target);
    for (Entity projectField : Sequence.fromIterable(getProjectFields(bundle)).toListSequence()) {
      Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
      CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      for (Entity issue : Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).getIssuesWithValues(projectField)).toListSequence()) {
        List<Object> values = new ArrayList<Object>();
        for (Object value : type.getValues(issue, prototype)) {
          values.add(getCounterpart((Entity) value, target));
        }
        type.setValues(issue, prototype, values);
      }
      moveDefaults(projectField, target);
    }
    for (Entity defaults : Sequence.fromIterable(QueryOperations.query(null, "CustomFieldDefaults", new LinkEqual("bundle", bundle))).toListSequence()) {
      moveDefaults(defaults, target);
    }
    EntityOperations.remove(bundle);
  }

  /**
   * Points the project field or prototype defaults at the target bundle and its counterparts of
   * the default values.
   */
  private void moveDefaults(Entity defaults, Entity target) {
    List<Entity> values = new ArrayList<Entity>();
    for (Entity value : AssociationSemantics.getToMany(defaults, "defaultValues")) {
      values.add(getCounterpart(value, target));
    }
    DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
    for (Entity value : values) {
      DirectedAssociationSemantics.createToMany(defaults, "defaultValues", value);
    }
    DirectedAssociationSemantics.setToOne(defaults, "bundle", target);
  }

  /**
   * Updating needs the right to update every project using the bundle (some project when none
   * does); reading, that or a readable project field using it.
   */
  public boolean isAccessible(Entity operation, Entity bundle) {
    Entity user = CurrentUserResidence.getResident();
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    boolean read = EntityOperations.equals(operation, OperationImpl.READ.get());
    boolean updateAll = true;
    for (Entity projectField : getProjectFields(bundle)) {
      if (read && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isReadAccessible(user, projectField)) {
        return true;
      }
      updateAll = updateAll && users.hasPermission(PermissionImpl.UPDATE_PROJECT.get(), AssociationSemantics.getToOne(projectField, "project"), user);
    }
    return (QueryOperations.isEmpty(getProjectFields(bundle)) ?
      users.hasPermission(PermissionImpl.UPDATE_PROJECT.get(), user) :
      updateAll
    );
  }

  private static Iterable<Entity> getProjectFields(Entity bundle) {
    return QueryOperations.query(null, "ProjectCustomField", new LinkEqual("bundle", bundle));
  }
}
