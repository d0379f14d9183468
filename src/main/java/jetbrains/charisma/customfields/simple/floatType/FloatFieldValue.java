/*
 * Wraps a number parsed from a query as a field value, keeping its text form and the field it
 * stands alone for.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;

/**
 * A number written in a query.
 */
public class FloatFieldValue extends BaseFieldValue<Float> {
  /**
   * The field the number belongs to, handed in by the parser and only read back through the
   * getter.
   */
  private final BaseField aloneField;

  public FloatFieldValue(Float value, BaseField aloneField) {
    // The text form is String.valueOf of the boxed value, e.g. 2.5f gives "2.5", and a null value
    // gives "null".
    super(value, String.valueOf(value), null, 0);
    this.aloneField = aloneField;
  }

  public BaseField getAloneField() {
    return aloneField;
  }
}
