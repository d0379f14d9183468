package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.user.CharismaNotificationHeader;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;

/**
 * Notifies the owners of the notify rules of the saved searches and tags that find an issue when
 * someone changes it. Its id names the issue's version before the change (-1 for a new issue), so
 * each change is analyzed once.
 */
public class IssueChangeNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  public IssueChangeNotificationAnalyzerJob(Entity issue, Entity previous, Entity author) {
    super(issue.toIdString() + "v" + (EntityOperations.equals(previous, null) ? -1 : previous.getVersion()), issue, issue, previous);
    changesAuthor = author;
  }

  protected void execute() throws Throwable {
    TransientStoreSession session = DnqUtils.beginTransientSession();
    try {
      execute(RuleType.NOTIFY);
    } catch (Throwable t) {
      // rethrows t
      TransientStoreUtil.abort(t, session);
    }
    TransientStoreUtil.commit(session);
  }

  public NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("issueChangeRenderer");
  }

  public CharismaNotificationHeader getHeader(Entity to) {
    return CharismaNotificationHeader.ISSUE_CHANGE;
  }

  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.ISSUE_CHANGE;
  }

  public String getJobHeader() {
    return "IssueChange";
  }
}
