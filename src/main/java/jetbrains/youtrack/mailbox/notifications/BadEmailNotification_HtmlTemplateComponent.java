/*
 * Takes the recipient's name and the sender's address through chained append methods and renders
 * them, escaped, into a greeting and a reason. The keys given to put must match the ones
 * renderTemplate reads.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The notice to a rule's maintainer of a mail whose sender no user could be found or made for.
 */
public class BadEmailNotification_HtmlTemplateComponent extends MailboxNotificationTemplate {
  public BadEmailNotification_HtmlTemplateComponent(Map templateParameters) {
    super("BadEmailNotification", templateParameters);
  }

  /**
   * Returns this so that calls can be chained.
   */
  public BadEmailNotification_HtmlTemplateComponent append$FromEmail(String fromEmail) {
    put("fromEmail", fromEmail);
    return this;
  }

  public BadEmailNotification_HtmlTemplateComponent append$UserFullName(String userFullName) {
    put("userFullName", userFullName);
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    line(builderContext, "<p>Hello " + HtmlStringUtil.html(rootMap.get("userFullName")) + ",</p>");
    line(builderContext, "<p>A mail from " + HtmlStringUtil.html(rootMap.get("fromEmail")) + " was not submitted: no user has this address, and the mail rule creates no users.</p>");
  }
}
