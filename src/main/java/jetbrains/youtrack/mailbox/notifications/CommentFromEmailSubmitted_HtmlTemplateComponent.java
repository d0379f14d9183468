/*
 * Renders the reply for a mail that became a comment. The caller appends the user, the comment and
 * the reply-end values. renderTemplate greets the user, names the comment's issue by id and
 * summary, then hands over to renderReplyEnd. The keys newUserCreated, password,
 * inReplyToMessageText and ruleMaintainer are read only in the base class, so they must match its
 * names.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The reply to the sender of a mail that became a comment.
 */
public class CommentFromEmailSubmitted_HtmlTemplateComponent extends MailboxNotificationTemplate {
  public CommentFromEmailSubmitted_HtmlTemplateComponent(Map templateParameters) {
    super("CommentFromEmailSubmitted", templateParameters);
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$User(Entity user) {
    put("user", user);
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$IssueComment(Entity issueComment) {
    put("issueComment", issueComment);
    return this;
  }

  /**
   * Stored boxed; renderReplyEnd shows credentials only when this value is exactly true.
   */
  public CommentFromEmailSubmitted_HtmlTemplateComponent append$NewUserCreated(boolean newUserCreated) {
    put("newUserCreated", newUserCreated);
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$Password(String password) {
    put("password", password);
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$InReplyToMessageText(List<String> inReplyToMessageText) {
    put("inReplyToMessageText", inReplyToMessageText);
    return this;
  }

  public CommentFromEmailSubmitted_HtmlTemplateComponent append$RuleMaintainer(Entity ruleMaintainer) {
    put("ruleMaintainer", ruleMaintainer);
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue is not appended but reached through the comment's "issue" link, so issueComment
    // must be set before rendering.
    Entity issue = AssociationSemantics.getToOne((Entity) rootMap.get("issueComment"), "issue");
    line(builderContext, "<p>Hello " + name((Entity) rootMap.get("user")) + ",</p>");
    // The readable issue id comes from the Issue persistent class instance, and both it and the
    // summary are escaped.
    line(builderContext, "<p>Your mail was added as a comment to issue <b>" + HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) + "</b> " + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)) + ".</p>");
    renderReplyEnd(rootMap, builderContext);
  }
}
