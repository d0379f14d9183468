package jetbrains.charisma.persistence.customfields;

/**
 * The colors a field value is shown in; null leaves the page's color.
 */
public class FieldColor {
  private final String background;
  private final String foreground;

  public FieldColor(String background, String foreground) {
    this.background = background;
    this.foreground = foreground;
  }

  public String getBackground() {
    return background;
  }

  public String getForeground() {
    return foreground;
  }
}
