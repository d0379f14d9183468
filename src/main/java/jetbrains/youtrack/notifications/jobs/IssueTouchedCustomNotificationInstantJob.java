/*
 * Instant notification sent to the reporter of an issue when someone touches it, rendered with the
 * noticedIssueRenderer bean and with the issue added to the template data. The recipient must not
 * be banned and must have the recieveTouchNotifications flag set in their profile. The issue's id
 * is the job suffix, and the header is always the issue notice.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;

public class IssueTouchedCustomNotificationInstantJob extends NotificationInstantJob {
  private Entity issue;

  public IssueTouchedCustomNotificationInstantJob(Entity issue, Entity toucher) {
    // Passes the toucher and the issue's reporter, read at construction time, to the base job; the
    // reason text is fixed.
    super(toucher, AssociationSemantics.getToOne(issue, "reporter"));
    this.issue = issue;
    reason = new Reason("you are the reporter of issue");
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity to) {
    return CharismaNotificationHeader.ISSUE_NOTICE;
  }

  @Override
  protected String getSuffix() {
    // The issue id serves as the suffix that tells these jobs apart.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  @Override
  public final boolean shouldNotify(Entity to) {
    // A banned user is always excluded; anyone else needs the profile flag to be set.
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).isBanned(to)) && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(to, "profile"), "recieveTouchNotifications", Boolean.class, null).booleanValue();
  }

  @Override
  public NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("noticedIssueRenderer");
  }

  @Override
  protected void extendTemplateData(FreemarkerData temp) {
    // Adds the issue to the base template data under "issue".
    temp.set("issue", issue);
  }

  @Override
  protected Entity getIssue() {
    return issue;
  }
}
