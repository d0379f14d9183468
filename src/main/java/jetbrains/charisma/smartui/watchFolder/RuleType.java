package jetbrains.charisma.smartui.watchFolder;

import java.util.Arrays;

/**
 * What a watch rule does for its owner with the issues of its folder; each kind is one bit of the
 * rule's "mask".
 */
public enum RuleType {
  NOTIFY("Notify on change", "Notify me when an issue of this folder changes", 1, true),
  UNTAG_ON_RESOLVE("Untag on resolve", "Remove the tag from an issue when it is resolved", 2, false);

  private final String title;
  private final String description;
  private final int bit;
  private final boolean notify;

  RuleType(String title, String description, int bit, boolean notify) {
    this.title = title;
    this.description = description;
    this.bit = bit;
    this.notify = notify;
  }

  public String getName() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public boolean isNotify() {
    return notify;
  }

  int getBit() {
    return bit;
  }

  public static Iterable<RuleType> getRuleTypes() {
    return Arrays.asList(values());
  }
}
