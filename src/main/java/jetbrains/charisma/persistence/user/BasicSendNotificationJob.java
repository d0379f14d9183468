/*
 * Notification job carrying ready-made email subject, email body and jabber text instead of
 * rendering them. render returns the stored text for a component type. A channel is allowed only
 * when the superclass allows it and its body is not null. Each job id is the given prefix followed
 * by a counter shared by all instances.
 */
package jetbrains.charisma.persistence.user;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

public class BasicSendNotificationJob extends SendNotificationJob {
  /**
   * Atomic, so concurrent constructions get distinct numbers; the first job gets 1.
   */
  private static AtomicInteger JOB_COUNTER = new AtomicInteger(0);

  private Map<NotificationComponentType, String> components;

  /**
   * Sender given as an entity. Example: prefix "n" gives ids "n1", "n2" and so on in creation
   * order.
   */
  public BasicSendNotificationJob(String prefix, Entity to, Entity from, NotificationHeader header, String emailSubject, String emailBody, String jabberBody) {
    super(prefix + uniqueId(), from, to, null, header);

    components = MapSequence.fromMap(new HashMap<NotificationComponentType, String>());
    MapSequence.fromMap(components).put(NotificationComponentType.EMAIL_SUBJECT, emailSubject);
    MapSequence.fromMap(components).put(NotificationComponentType.EMAIL_BODY, emailBody);
    MapSequence.fromMap(components).put(NotificationComponentType.JABBER_BODY, jabberBody);
  }

  /**
   * Sender given as a raw address along with extra email headers. A null or empty fromEmail leaves
   * the fromEmail field as the superclass set it.
   */
  public BasicSendNotificationJob(String prefix, Entity to, String fromEmail, NotificationHeader header, String emailSubject, String emailBody, String jabberBody, Map<String, String> emailHeaders) {
    super(prefix + uniqueId(), null, to, null, header, emailHeaders);

    if (fromEmail != null && fromEmail != null && fromEmail.length() > 0) {
      this.fromEmail = fromEmail;
    }

    components = MapSequence.fromMap(new HashMap<NotificationComponentType, String>());
    MapSequence.fromMap(components).put(NotificationComponentType.EMAIL_SUBJECT, emailSubject);
    MapSequence.fromMap(components).put(NotificationComponentType.EMAIL_BODY, emailBody);
    MapSequence.fromMap(components).put(NotificationComponentType.JABBER_BODY, jabberBody);
  }

  @Override
  protected boolean isActualFor(Entity user) {
    // No per-recipient relevance check; every recipient qualifies.
    return true;
  }

  @Override
  protected String render(NotificationComponentType type) {
    return MapSequence.fromMap(components).get(type);
  }

  @Override
  protected boolean canSendJabber(Entity toProfile) {
    // A null jabber body turns off jabber for this job even when the profile allows it.
    return super.canSendJabber(toProfile) && MapSequence.fromMap(components).get(NotificationComponentType.JABBER_BODY) != null;
  }

  @Override
  protected boolean canSendMail(Entity toProfile) {
    // Likewise, a null email body turns off mail.
    return super.canSendMail(toProfile) && MapSequence.fromMap(components).get(NotificationComponentType.EMAIL_BODY) != null;
  }

  private static int uniqueId() {
    return JOB_COUNTER.incrementAndGet();
  }
}
