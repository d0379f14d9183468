package jetbrains.youtrack.timetracking.periodField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;
import jetbrains.youtrack.timetracking.ui.Misc;

import org.joda.time.Period;

/**
 * Bean "periodFieldType": a duration, held by the issue as a number of minutes and read and written
 * as text such as "1w 2d 3h 30m" (weeks, days, hours, minutes; each may be left out, the order is
 * kept, case and spaces don't matter). Days and weeks count as the work-time settings say.
 */
public class PeriodFieldType extends SimpleCustomFieldType<Object> {
  private static final Pattern PERIOD = Pattern.compile("(?:(\\d{1,5})\\s*w)?\\s*(?:(\\d{1,5})\\s*d)?\\s*(?:(\\d{1,5})\\s*h)?\\s*(?:(\\d{1,5})\\s*m)?", Pattern.CASE_INSENSITIVE);

  public PeriodFieldType() {
  }

  public Class getValueClass() {
    return Integer.class;
  }

  public PeriodFieldWrapper getFieldWrapper(Entity issue, Entity projectCustomField) {
    return new PeriodFieldWrapper(issue, projectCustomField);
  }

  public Integer getValueInMinutes(Entity issue, Entity prototype) {
    return (Integer) getValue(issue, prototype);
  }

  public void setValueInMinutes(Entity issue, Entity prototype, int minutes) {
    setValue(issue, prototype, minutes);
  }

  public Object createValueFromString(String value) {
    try {
      return parse(value);
    } catch (PeriodParseException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * The minutes the text stands for; blank text stands for no value.
   */
  public Integer parse(String text) throws PeriodParseException {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    Matcher matcher = PERIOD.matcher(text.trim());
    if (!(matcher.matches())) {
      throw new PeriodParseException(text);
    }
    int[] parts = new int[4];
    for (int i = 0; i < 4; i++) {
      parts[i] = (matcher.group(i + 1) == null ? 0 : Integer.parseInt(matcher.group(i + 1)));
    }
    return IssueWorkItemImpl.timePeriodToInt(new Period(0, 0, parts[0], parts[1], parts[2], parts[3], 0, 0));
  }

  public String format(int minutes) {
    return Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(minutes), true);
  }

  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    return new DefaultFieldValueRenderer<Object>(nullValueText, false) {
      public String getPresentation(Object value, DetalizationLevel level) {
        return (value == null ?
          super.getPresentation(null, level) :
          format((Integer) value)
        );
      }
    };
  }
}
