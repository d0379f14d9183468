// Stand-in for the dates runtime's instant arithmetic (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class DateTimeArithmetics {
  public static Long plus(Long instant, Period period) {
    return instant == null ? null : new DateTime(instant.longValue()).plus(period).getMillis();
  }
}
