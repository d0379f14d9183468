package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;

/**
 * Bean "versionFieldType": a version, an element of a field bundle of versions (property
 * releaseDate: when it is released). The sprints of agile boards are versions of such a field.
 */
public class VersionFieldType extends BundleCustomFieldType {
  public VersionFieldType() {
  }

  public String getBundleType() {
    return "FieldBundle";
  }

  public String getValueType() {
    return "Field";
  }
}
