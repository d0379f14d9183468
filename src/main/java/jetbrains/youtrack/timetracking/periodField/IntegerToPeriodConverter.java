package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.customfields.complex.common.RefactorIssuesCustomFieldConverter;
import jetbrains.charisma.plugins.CustomFieldType;

/**
 * Converts an integer field to a period field; each number is kept as that many minutes.
 */
public class IntegerToPeriodConverter extends RefactorIssuesCustomFieldConverter {
  public IntegerToPeriodConverter(CustomFieldType from, CustomFieldType to) {
    setFrom(from);
    setTo(to);
  }

  /**
   * Both types hold an Integer, so the values pass unchanged.
   */
  protected Iterable<Object> getNewValues(Iterable<Object> oldValues) {
    return oldValues;
  }
}
