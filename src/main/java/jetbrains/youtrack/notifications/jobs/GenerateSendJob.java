/*
 * Supplies what is needed to build each recipient's send job, decided per recipient.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

/**
 * What a job that makes send jobs tells about each recipient.
 */
public interface GenerateSendJob {
  CharismaNotificationHeader getHeader(Entity to);

  NotificationTemplateData createTemplateData(Entity recepient, Entity rule);

  boolean shouldNotify(Entity to);

  /**
   * The renderer may return null for a part it has no template for.
   */
  NotificationTemplateRenderer getRenderer(Entity recepient);
}
