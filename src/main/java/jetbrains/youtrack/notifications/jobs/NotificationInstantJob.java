package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.concurrent.atomic.AtomicLong;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistence.user.RendererSendNotificationJob;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

/**
 * A notification of one user that needs no watch rules: run on the notification processor, it
 * queues the send job for the recipient given, if they should be notified.
 */
public abstract class NotificationInstantJob extends CharismaJob implements GenerateSendJob {
  private static final AtomicLong JOB_COUNTER = new AtomicLong();
  protected Reason reason;
  private final Entity from;
  private final Entity to;

  public NotificationInstantJob(Entity from, Entity to) {
    super("instant" + JOB_COUNTER.incrementAndGet());
    this.from = from;
    this.to = to;
  }

  protected void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (shouldNotify(to)) {
          // Ids like those of the analyzer's send jobs, so a later notice of the same issue merges.
          String sendJobId = NotificationInstantJob.this.getClass().getSimpleName() + ":" + getSuffix() + ":" + (EntityOperations.equals(from, null) ? "" : from.toIdString()) + ":" + to.toIdString();
          ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(new RendererSendNotificationJob(sendJobId, getId(), from, to, getIssue(), getHeader(to), reason, createTemplateData(to, null), getRenderer(to)));
        }
      }
    });
  }

  public NotificationTemplateData createTemplateData(Entity recepient, Entity rule) {
    NotificationTemplateData data = new NotificationTemplateData();
    data.set("to", recepient);
    data.set("from", from);
    data.set("header", getHeader(recepient).getValue());
    extendTemplateData(data);
    return data;
  }

  public abstract CharismaNotificationHeader getHeader(Entity to);

  /**
   * Tells this notice from others of its kind, e.g. the issue's id.
   */
  protected abstract String getSuffix();

  public abstract boolean shouldNotify(Entity to);

  public abstract NotificationTemplateRenderer getRenderer(Entity recepient);

  protected void extendTemplateData(FreemarkerData data) {
  }

  protected abstract Entity getIssue();
}
