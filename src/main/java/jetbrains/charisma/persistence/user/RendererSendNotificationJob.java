/*
 * Notification send job whose subject and bodies are produced by a NotificationTemplateRenderer
 * from a shared NotificationTemplateData. Before each body is rendered, render writes the
 * channel-specific reason and the first-notification flag into that data. When a job for the same
 * recipient is already scheduled, merge folds the older job into this one, either by uniting
 * reasons or by merging data, and increments version for the log.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.jobs.NotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.Reason;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class RendererSendNotificationJob extends SendNotificationJob {

  private NotificationTemplateData data;
  private NotificationTemplateRenderer renderer;
  private Object parentJobId;
  private Reason reason;
  /**
   * Starts at 1 and becomes the old job's version plus one on each merge, so it counts how many
   * scheduled jobs were folded into this one.
   */
  private int version;

  public RendererSendNotificationJob(String id, Object parentJobId, Entity from, Entity to, Entity issue, CharismaNotificationHeader header, Reason reason, NotificationTemplateData data, NotificationTemplateRenderer renderer) {
    super(id, from, to, issue, header);
    this.parentJobId = parentJobId;
    this.reason = reason;
    this.data = data;
    this.renderer = renderer;

    this.version = 1;
  }

  @Override
  protected String render(NotificationComponentType type) {
    // Only the three component types below are rendered. Any other type yields null, which the
    // caller logs as a missing template.
    String result = null;
    switch (type) {
      case EMAIL_SUBJECT:
        result = renderer.render(data, NotificationComponentType.EMAIL_SUBJECT);
        break;

      case EMAIL_BODY:
        // render changes the shared data, so the "reason" entry holds whatever the most recent
        // body render put there. The subject, rendered after the email body, sees the email
        // reason.
        data.set("reason", reason == null ? null : reason.getEmailReason());
        // True when the recipient was not yet among the issue's notified users at the moment this
        // job was constructed.
        data.set("init_notification", !alreadyNotified);
        result = renderer.render(data, NotificationComponentType.EMAIL_BODY);
        break;

      case JABBER_BODY:
        data.set("reason", reason == null ? null : reason.getJabberReason());
        result = renderer.render(data, NotificationComponentType.JABBER_BODY);
        break;
    }

    return result;
  }

  @Override
  protected boolean isActualFor(Entity user) {
    return data.isActualFor(user);
  }

  /**
   * Two cases: when both jobs came from the same non-null parent job, the old data is kept and
   * only the reasons are united; otherwise this job's data absorbs the old job's data.
   */
  public void merge(RendererSendNotificationJob oldJob) {
    this.version = oldJob.version + 1;

    if (parentJobId != null && parentJobId.equals(oldJob.parentJobId)) {
      this.reason = Reason.union(reason, oldJob.reason);
      this.data = oldJob.data;
      // This stores the merged Reason object itself; render overwrites the entry with the
      // channel's reason text before each body is rendered.
      this.data.set("reason", reason);

      logReasonMerge(oldJob.version);
    } else {
      data.merge(oldJob.data);
      logDataMerge(oldJob.version, oldJob.data, data);
    }
  }

  public void logDataMerge(int oldVersion, NotificationTemplateData oldData, NotificationTemplateData newData) {
    NotificationAnalyzerJob.notificationLog.info("Send job " + jobIdLogPresentation
        + " is aleardy scheduled, job replaced: " + oldVersion + "->" + version
        + ": data was replaced " + oldData.toString() + " => " + newData.toString());
  }

  public void logReasonMerge(int oldVersion) {
    NotificationAnalyzerJob.notificationLog.info("Send job " + jobIdLogPresentation
       + " is aleardy scheduled, job replaced: " + oldVersion + "->" + version
       + ": reasons were merged");
  }

}
