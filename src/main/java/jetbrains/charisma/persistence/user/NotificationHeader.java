package jetbrains.charisma.persistence.user;

/**
 * Kind of a notification; getValue() goes into the notification mail's header.
 */
public interface NotificationHeader {
  String getValue();
}
