package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;

/**
 * Bean "enumFieldType": a value of the project field's enum bundle.
 */
public class EnumFieldType extends BundleCustomFieldType {
  public EnumFieldType() {
  }

  public String getBundleType() {
    return "EnumFieldsBundle";
  }

  public String getValueType() {
    return "Field";
  }
}
