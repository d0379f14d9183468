package jetbrains.charisma.plugins;

/**
 * How much a value presentation tells: BASIC for lists, FULL for the issue view, PRIMITIVE the bare
 * text an editor starts from.
 */
public enum DetalizationLevel {
  BASIC(),
  FULL(),
  PRIMITIVE();

  DetalizationLevel() {
  }
}
