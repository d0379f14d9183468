/*
 * Defines a text field type with no default value whose wrapper reports no write access, so values
 * only arrive through other paths.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.database.Entity;

/**
 * Bean "readOnlyFieldType": a text that the program (workflow, import) sets and users only see.
 */
public class ReadOnlyFieldType extends SimpleCustomFieldType<Object> {
  public ReadOnlyFieldType() {
  }

  /**
   * Values are Strings even though the type parameter is Object.
   */
  public Class getValueClass() {
    return String.class;
  }

  public Object createValueFromString(String value) {
    // The text is kept exactly as given, untrimmed.
    return value;
  }

  public boolean permitsDefaultValue() {
    return false;
  }

  public CustomFieldWrapper<Entity, Object> getFieldWrapper(Entity issue, Entity projectCustomField) {
    return new SimpleCustomFieldType.SimpleFieldWrapper<Object>(issue, projectCustomField) {
      // Only write access is overridden; reading goes through the plain simple-field wrapper.
      public boolean isWriteAccessible() {
        return false;
      }
    };
  }
}
