package jetbrains.youtrack.timetracking.ui;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Periods as the time tracking shows them: weeks, days, hours and minutes, leaving out those that
 * are zero (a zero period shows as zero minutes).
 */
public class Misc {
  private static final PeriodFormatter SHORT = formatter(new String[]{"w", "d", "h", "m"}, new String[]{"w", "d", "h", "m"});
  private static final PeriodFormatter LONG = formatter(new String[]{" week", " day", " hour", " minute"}, new String[]{" weeks", " days", " hours", " minutes"});

  public Misc() {
  }

  /**
   * In words, e.g. "1 week 2 days 30 minutes".
   */
  public static String getItemPeriodRepresentation(Period period) {
    return getItemPeriodRepresentation(period, false);
  }

  /**
   * Short, e.g. "1w 2d 30m", as the period fields read and write it; otherwise in words.
   */
  public static String getItemPeriodRepresentation(Period period, boolean shortForm) {
    return (shortForm ? SHORT : LONG).print(period);
  }

  private static PeriodFormatter formatter(String[] singular, String[] plural) {
    return new PeriodFormatterBuilder().printZeroRarelyLast()
      .appendWeeks().appendSuffix(singular[0], plural[0]).appendSeparator(" ")
      .appendDays().appendSuffix(singular[1], plural[1]).appendSeparator(" ")
      .appendHours().appendSuffix(singular[2], plural[2]).appendSeparator(" ")
      .appendMinutes().appendSuffix(singular[3], plural[3])
      .toFormatter();
  }
}
