/*
 * Renders the reply for a mail that became an issue. The caller appends the user, the issue and
 * the reply-end values. renderTemplate greets the user, names the issue by id and summary, then
 * leaves the credentials, contact line and quote to renderReplyEnd, which reads the remaining keys
 * by the base class's names.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The reply to the sender of a mail that became an issue.
 */
public class IssueFromEmailSubmitted_HtmlTemplateComponent extends MailboxNotificationTemplate {
  public IssueFromEmailSubmitted_HtmlTemplateComponent(Map templateParameters) {
    super("IssueFromEmailSubmitted", templateParameters);
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$User(Entity user) {
    put("user", user);
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$Issue(Entity issue) {
    put("issue", issue);
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$NewUserCreated(boolean newUserCreated) {
    put("newUserCreated", newUserCreated);
    return this;
  }

  /**
   * Shown only when newUserCreated is true.
   */
  public IssueFromEmailSubmitted_HtmlTemplateComponent append$Password(String password) {
    put("password", password);
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$InReplyToMessageText(List<String> inReplyToMessageText) {
    put("inReplyToMessageText", inReplyToMessageText);
    return this;
  }

  public IssueFromEmailSubmitted_HtmlTemplateComponent append$RuleMaintainer(Entity ruleMaintainer) {
    put("ruleMaintainer", ruleMaintainer);
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Unlike the comment reply, here the issue is appended directly under "issue".
    Entity issue = (Entity) rootMap.get("issue");
    line(builderContext, "<p>Hello " + name((Entity) rootMap.get("user")) + ",</p>");
    // The id and summary are read the same way as in the comment reply, and both are escaped.
    line(builderContext, "<p>Your mail was submitted as issue <b>" + HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + "</b> " + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)) + ".</p>");
    renderReplyEnd(rootMap, builderContext);
  }
}
