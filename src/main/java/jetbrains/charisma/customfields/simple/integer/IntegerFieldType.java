/*
 * Defines a whole-number custom field type whose values are built from trimmed text and whose
 * query keywords are parsed by the float field parser.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.customfields.simple.floatType.ParserFloatField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;

/**
 * Bean "integerFieldType": a whole number. Queries compare it as a number, as float fields.
 */
public class IntegerFieldType extends SimpleCustomFieldType<Integer> {
  public IntegerFieldType() {
  }

  public Class getValueClass() {
    return Integer.class;
  }

  /**
   * Surrounding blanks are trimmed first, so " 42 " gives 42; "4.5", "" or text outside the int
   * range throw NumberFormatException, and null throws NullPointerException.
   */
  public Integer createValueFromString(String value) {
    return Integer.valueOf(value.trim());
  }

  protected CustomFieldKeyWordInstaller createInstaller() {
    // Each prototype of this type gets a ParserFloatField, so integer values are read in queries
    // with the same parser as float fields.
    return new CustomFieldKeyWordInstaller(this) {
      protected BaseField createField(Entity prototype) {
        return new ParserFloatField(prototype);
      }
    };
  }
}
