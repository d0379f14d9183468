package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "userFieldType": a user of the project field's users bundle, written by login.
 */
public class UserFieldType extends BundleCustomFieldType {
  public UserFieldType() {
  }

  public String getBundleType() {
    return "UsersBundle";
  }

  public String getValueType() {
    return "User";
  }

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return UserProjectCustomFieldImpl.constructor(project, prototype);
  }

  /**
   * The project's field, made when missing; one without a bundle (a new one, unless the prototype's
   * defaults give one) gets a users bundle of the project's own.
   */
  public Entity getProjectCustomField(Entity project, Entity prototype) {
    Entity field = super.getProjectCustomField(project, prototype);
    if (EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
      DirectedAssociationSemantics.setToOne(field, "bundle", UsersBundleImpl.constructor(PrimitiveAssociationSemantics.get(project, "name", String.class, null) + " " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)));
    }
    return field;
  }

  public Entity createValueFromString(String value) {
    return UserImpl.findByLogin(value);
  }

  /**
   * Users by visible name.
   */
  public int compare(Object o1, Object o2) {
    return name((Entity) o1).compareTo(name((Entity) o2));
  }

  private static String name(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
  }
}
