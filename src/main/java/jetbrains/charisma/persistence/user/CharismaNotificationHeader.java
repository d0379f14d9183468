package jetbrains.charisma.persistence.user;

/**
 * The notification kinds of issue changes; the name goes into the mail header.
 */
public enum CharismaNotificationHeader implements NotificationHeader {
  ISSUE_CHANGE,
  ISSUE_NOTICE;

  public String getValue() {
    return name();
  }
}
