package jetbrains.youtrack.notifications.controller;

/**
 * The parts of a notification, each rendered from its own template.
 */
public enum NotificationComponentType {
  EMAIL_SUBJECT,
  EMAIL_BODY,
  JABBER_BODY
}
