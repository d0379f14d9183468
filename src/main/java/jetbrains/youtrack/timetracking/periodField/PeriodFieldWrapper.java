package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;

/**
 * A period field of an issue, shown as a period and set from one.
 */
public class PeriodFieldWrapper extends SimpleCustomFieldType.SimpleFieldWrapper<Object> {
  protected PeriodFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  /**
   * Blank text clears the field; text that is not a period leaves it as it is.
   */
  public void setValueString(String text) throws PeriodParseException {
    setValue(((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).parse(text));
  }
}
