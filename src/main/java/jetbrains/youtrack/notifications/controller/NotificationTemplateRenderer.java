package jetbrains.youtrack.notifications.controller;

import jetbrains.youtrack.notifications.model.NotificationTemplateData;

/**
 * Renders a part of a notification from its data; null when it has no template for the part.
 */
public interface NotificationTemplateRenderer {
  String render(NotificationTemplateData data, NotificationComponentType type);
}
