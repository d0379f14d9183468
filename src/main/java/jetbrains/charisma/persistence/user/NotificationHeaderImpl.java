package jetbrains.charisma.persistence.user;

/**
 * A notification kind named where it is sent: its code goes into the mail header.
 */
public class NotificationHeaderImpl implements NotificationHeader {
  private final String code;
  private final String title;

  public NotificationHeaderImpl(String code, String title) {
    this.code = code;
    this.title = title;
  }

  public String getValue() {
    return code;
  }

  public String toString() {
    return title;
  }
}
