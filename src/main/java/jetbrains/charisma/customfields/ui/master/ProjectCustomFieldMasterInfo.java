package jetbrains.charisma.customfields.ui.master;

import jetbrains.exodus.database.Entity;

/**
 * What the project-field wizard has collected so far: the bundle chosen for the field.
 */
public class ProjectCustomFieldMasterInfo {
  private Entity bundle;

  public ProjectCustomFieldMasterInfo() {
  }

  public Entity getBundle() {
    return bundle;
  }

  public void setBundle(Entity bundle) {
    this.bundle = bundle;
  }
}
