package jetbrains.charisma.customfields.simple.common;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.RefactorIssuesCustomFieldConverter;
import jetbrains.charisma.plugins.CustomFieldType;

/**
 * Converts between the number types: a value becomes the nearest number of the new type (2.5
 * becomes 3 as an integer).
 */
public class NumberFieldConverter extends RefactorIssuesCustomFieldConverter {
  public NumberFieldConverter(CustomFieldType from, CustomFieldType to) {
    setFrom(from);
    setTo(to);
  }

  protected Iterable<Object> getNewValues(Iterable<Object> oldValues) {
    List<Object> result = new ArrayList<Object>();
    for (Object value : oldValues) {
      Number number = (Number) value;
      result.add((getTo().getValueClass() == Integer.class ?
        (Object) Math.round(number.floatValue()) :
        (Object) number.floatValue()
      ));
    }
    return result;
  }
}
