/*
 * Collects the recipient's name, the sender's address and the failed command list through chained
 * append methods. Each method stores its value under the key renderTemplate later reads.
 * renderTemplate then writes a greeting, the reason and a list of error texts, escaping every
 * value before it goes into the markup.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The notice to a rule's maintainer of a mail whose issue was not submitted because the rule's
 * command failed, with the command's errors.
 */
public class BadCommandNotification_HtmlTemplateComponent extends MailboxNotificationTemplate {
  public BadCommandNotification_HtmlTemplateComponent(Map templateParameters) {
    super("BadCommandNotification", templateParameters);
  }

  public BadCommandNotification_HtmlTemplateComponent append$CommandList(ICommandList commandList) {
    put("commandList", commandList);
    return this;
  }

  public BadCommandNotification_HtmlTemplateComponent append$FromEmail(String fromEmail) {
    put("fromEmail", fromEmail);
    return this;
  }

  public BadCommandNotification_HtmlTemplateComponent append$UserFullName(String userFullName) {
    put("userFullName", userFullName);
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    line(builderContext, "<p>Hello " + HtmlStringUtil.html(rootMap.get("userFullName")) + ",</p>");
    line(builderContext, "<p>A mail from " + HtmlStringUtil.html(rootMap.get("fromEmail")) + " was not submitted: the command of the mail rule failed.</p>");
    line(builderContext, "<ul>");
    // Lists only the cells marked as errors, across all commands in order; when there are none,
    // the list is still written, empty.
    for (ICommand command : ((ICommandList) rootMap.get("commandList")).getCommands()) {
      for (ICell cell : command.getCells()) {
        if (cell.isError()) {
          line(builderContext, "<li>" + HtmlStringUtil.html(cell.getText()) + "</li>");
        }
      }
    }
    line(builderContext, "</ul>");
  }
}
