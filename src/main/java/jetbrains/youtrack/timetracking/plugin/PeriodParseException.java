package jetbrains.youtrack.timetracking.plugin;

/**
 * Text that is not a period; the tip tells the user how a period is written.
 */
public class PeriodParseException extends Exception {
  private final String tip;

  public PeriodParseException(String text) {
    super("Not a period: " + text);
    this.tip = "\"" + text + "\" is not a period. Write weeks, days, hours and minutes, e.g. 1w 2d 3h 30m";
  }

  public String getTip() {
    return tip;
  }
}
