/*
 * Base for analyzer jobs that turn a matched watch rule into a queued, rendered notification for
 * one recipient. The inherited analysis calls notify for each rule owner. notify filters the
 * recipient through shouldNotify and reallyShouldNotify, builds template data, a send job id and a
 * renderer, logs the result and queues the send job in the notificationJobProcessor bean. The
 * change description is computed once in the constructor from the versions of the two issue
 * snapshots, and the log presentation is built and cached on first use.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistence.user.RendererSendNotificationJob;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerIssueChangeData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

import org.jetbrains.annotations.NotNull;

/**
 * Custom analyzer job.
 * Notifications are emitted through notify(recepient, rule, reason), which queues a send job.
 * Override reallyShouldNotify(to, rule) to filter the audience.
 * Override getAnalyzedEntityId() to distinguish send jobs by the analyzed entity.
 */
public abstract class CustomNotificationAnalyzerJob extends NotificationAnalyzerJob implements GenerateSendJob {
  /**
   * Becomes the "from" template value and the sender part of send job ids; it may be null, which
   * createSendJobId turns into an empty sender part.
   */
  protected Entity changesAuthor;
  /**
   * Cache for getLogPresentation; it stays null until the first call.
   */
  private String logPresentation = null;
  /**
   * Version transition "before->after" of the two snapshots, fixed at construction.
   */
  private String changeDescription;

  protected NotificationTemplateData createSpecificTemplateData() {
    return new FreemarkerIssueChangeData(nonHistoricalIssue, v0, v1);
  }

  @Override
  public NotificationTemplateData createTemplateData(Entity recepient, Entity rule) {
    // Order matters: the specific data comes first, then to/from/header, and extendTemplateData
    // runs last, so a subclass can add values or overwrite the standard ones.
    NotificationTemplateData temp = createSpecificTemplateData();
    fillStandartTemplateData(temp, recepient);
    extendTemplateData(temp, rule);
    return temp;
  }

  private void fillStandartTemplateData(NotificationTemplateData temp, Entity recepient) {
    temp.set("to", recepient);
    temp.set("from", changesAuthor);
    temp.set("header", getHeader(recepient).getValue());
  }

  protected void extendTemplateData(NotificationTemplateData temp, Entity rule) {
  }

  @Override
  public boolean shouldNotify(Entity to) {
    // Banned users are never notified; the author of the change is notified only when their
    // profile's notifyMeOnMychanges flag is set, and anyone else passes.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).isBanned(to) ? false : (EntityOperations.equals(to, changesAuthor) ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(to, "profile"), "notifyMeOnMychanges", Boolean.class, null).booleanValue() : true);
  }

  protected boolean reallyShouldNotify(Entity to, Entity rule) {
    return true;
  }

  @Override
  protected final void notify(Entity recepient, Entity rule, Reason reason) {
    // Both filters must pass; the subclass hook reallyShouldNotify also sees the rule, so it can
    // narrow the audience per rule.
    if (shouldNotify(recepient) && reallyShouldNotify(recepient, rule)) {
      NotificationTemplateData temp = createTemplateData(recepient, rule);
      String sendJobId = createSendJobId(recepient);
      NotificationTemplateRenderer renderer = getRenderer(recepient);
      // The header is looked up again here for the send job, separately from the one stored in the
      // template data.
      RendererSendNotificationJob sendJob = new RendererSendNotificationJob(sendJobId, getId(), changesAuthor, recepient, nonHistoricalIssue, getHeader(recepient), reason, temp, renderer);
      notificationLog.info("Analyzer job " + getLogPresentation() + " created send job [" + sendJobId + "] to " + ((UserImpl) DnqUtils.getPersistentClassInstance(recepient, "User")).getDisplayName(recepient));
      ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(sendJob);
    }
  }

  @Override
  public abstract NotificationTemplateRenderer getRenderer(Entity recepient);

  protected String getAnalyzedEntityId() {
    return nonHistoricalIssue.toIdString();
  }

  @Override
  public abstract CharismaNotificationHeader getHeader(Entity to);

  public abstract NotifiableChangeType getChangeType();

  public abstract String getJobHeader();

  /**
   * Builds changeType:issueId:analyzedEntityId:senderId:recipientId; for example change id "c",
   * issue "P-1", analyzed entity "1-5", no author and recipient "2-7" give "c:P-1:1-5::2-7", so
   * send jobs differ per recipient and per analyzed entity.
   */
  private String createSendJobId(Entity recepient) {
    String recepientId = recepient.getId().toString();
    String senderId = !(EntityOperations.equals(changesAuthor, null)) ? changesAuthor.toIdString() : "";
    String changeId = getChangeType().getId();
    String analyzedEntityId = getAnalyzedEntityId();
    String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getId(nonHistoricalIssue);
    return changeId + ":" + issueId + ":" + analyzedEntityId + ":" + senderId + ":" + recepientId;
  }

  @Override
  public String getLogPresentation() {
    // Computed lazily; it depends on changeDescription, which the constructor sets.
    if (logPresentation == null) {
      String jobHeader = getJobHeader();
      String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getId(nonHistoricalIssue);
      String analyzedEntityId = getAnalyzedEntityId();
      logPresentation = "[" + jobHeader + ":" + issueId + ":" + analyzedEntityId + ":" + changeDescription + "]";
    }
    return logPresentation;
  }


  /**
   * changeDescription is computed after super so that v0 and v1 are already assigned.
   */
  public CustomNotificationAnalyzerJob(@NotNull final Object id, Entity nonHistorical, Entity nextIssue, Entity prevIssue) {
    super(id, nonHistorical, nextIssue, prevIssue);
    changeDescription = createChangeDescription();
  }

  /**
   * Uses the issue's persistent-id round trip both as the job id and as the new snapshot, and the
   * issue's previous version as the old snapshot.
   */
  public CustomNotificationAnalyzerJob(@NotNull final Entity issue) {
    this(DnqUtils.fromPersistentId(DnqUtils.toPersistentId(issue)), issue, DnqUtils.fromPersistentId(DnqUtils.toPersistentId(issue)), EntityOperations.getPreviousVersion(issue));
  }

  private String createChangeDescription() {
    // A missing snapshot counts as version -1, so an issue with no previous version at version 3
    // gives "-1->3".
    int before = EntityOperations.equals(v0, null) ? -1 : v0.getVersion();
    int after = EntityOperations.equals(v1, null) ? -1 : v1.getVersion();
    return before + "->" + after;
  }
}
