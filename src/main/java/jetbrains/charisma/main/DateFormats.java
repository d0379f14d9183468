/*
 * Maps a few names to Joda-Time formatters, built once in the constructor and shared through
 * INSTANCE.
 */
package jetbrains.charisma.main;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Named date formats of the user interface.
 */
public class DateFormats {
  public static DateFormats INSTANCE = new DateFormats();

  private final Map<String, DateTimeFormatter> formatters = new HashMap<String, DateTimeFormatter>();

  private DateFormats() {
    // Day, abbreviated month and four-digit year, with 24-hour time added for the second;
    // "optimal" is year-month-day with 24-hour time and doubles as the fallback.
    formatters.put("humanDate", DateTimeFormat.forPattern("dd MMM yyyy"));
    formatters.put("humanDateTime", DateTimeFormat.forPattern("dd MMM yyyy HH:mm"));
    formatters.put("optimal", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
  }

  /**
   * An unknown key gives the "optimal" format.
   */
  public DateTimeFormatter getFormatter(String key) {
    DateTimeFormatter formatter = formatters.get(key);
    return (formatter == null ?
      formatters.get("optimal") :
      formatter
    );
  }
}
