// Stand-in for the dates runtime's operations on instants held as Long millis (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  public static int get(Long instant, DateTimeFieldType field) {
    return instant == null ? 0 : new DateTime(instant.longValue()).get(field);
  }

  /**
   * Compares the instants truncated to the given field (in the default time zone); null equals only null and is
   * neither before nor after anything.
   */
  public static boolean compare(Long a, CompareType op, Long b, DateTimeFieldType precision) {
    if (a == null || b == null) {
      boolean same = a == b;
      return op == CompareType.NE ? !same : same && (op == CompareType.EQ || op == CompareType.LE || op == CompareType.GE);
    }
    int c = Long.compare(truncate(a, precision), truncate(b, precision));
    switch (op) {
      case LT:
        return c < 0;
      case LE:
        return c <= 0;
      case EQ:
        return c == 0;
      case NE:
        return c != 0;
      case GE:
        return c >= 0;
      default:
        return c > 0;
    }
  }

  private static long truncate(long instant, DateTimeFieldType precision) {
    return precision == null ? instant : new DateTime(instant).property(precision).roundFloorCopy().getMillis();
  }

  /**
   * Returns the wall-clock time of the instant in the zone, as millis of that local time read in UTC; print() reads
   * it back in UTC.
   */
  public static Long convert(Long instant, DateTimeZone zone) {
    return instant == null ? null : (zone == null ? DateTimeZone.getDefault() : zone).convertUTCToLocal(instant);
  }

  public static String print(Long localInstant, DateTimeFormatter formatter, Locale locale) {
    if (localInstant == null) {
      return "";
    }
    DateTimeFormatter f = formatter.withZone(DateTimeZone.UTC);
    return (locale == null ? f : f.withLocale(locale)).print(localInstant.longValue());
  }

  public static boolean isNotNull(Long instant) {
    return instant != null;
  }
}
