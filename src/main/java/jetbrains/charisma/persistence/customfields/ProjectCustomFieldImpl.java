package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "ProjectCustomField", a custom field as used in one project: links project,
 * prototype, bundle (the values to choose from, for fields that have them).
 */
public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectCustomField";

  public ProjectCustomFieldImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @SuppressWarnings("unchecked")
  public <T> T getBundle(Entity entity) {
    return (T) AssociationSemantics.getToOne(entity, "bundle");
  }
}
