package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;

/**
 * Bean "buildFieldType": a build of the project field's builds bundle.
 */
public class BuildFieldType extends BundleCustomFieldType {
  public BuildFieldType() {
  }

  public String getBundleType() {
    return "BuildBundle";
  }

  public String getValueType() {
    return "Build";
  }
}
