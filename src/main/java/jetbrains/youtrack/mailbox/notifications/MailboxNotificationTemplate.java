/*
 * Gives the notification templates their shared plumbing. put stores an appended value in the
 * template's parameter map, each subclass's renderTemplate reads those values back from rootMap,
 * and asString builds into a stream context and returns the text. line, name and renderReplyEnd
 * are the shared writers the subclasses call.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Base of the mail-to-issue notification texts: each is built with its parameters appended, then
 * rendered to an HTML string.
 */
abstract class MailboxNotificationTemplate extends TemplateComponent {
  protected MailboxNotificationTemplate(String templateName, Map<String, Object> templateParameters) {
    super(null, null, templateName, templateParameters);
  }

  public String asString() {
    StreamBuilderContext builderContext = (StreamBuilderContext) StreamBuilderContext.create(false);
    TemplateComponent.buildTemplateComponent(this, builderContext);
    return builderContext.getText();
  }

  protected void put(String name, Object value) {
    getTemplateParameters().put(name, value);
  }

  /**
   * Writes its text as given, so callers must escape every value before passing it in.
   */
  protected static void line(TBuilderContext builderContext, String html) {
    builderContext.appendIndent();
    builderContext.append(html);
    builderContext.appendNewLine();
  }

  protected static String name(Entity user) {
    // The visible name is escaped here, so callers can insert the result directly.
    return HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
  }

  /**
   * The reply's end: the new user's credentials, whom to ask, and the sender's mail quoted.
   */
  protected static void renderReplyEnd(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity user = (Entity) rootMap.get("user");
    // Boolean.TRUE.equals treats a missing or null flag as false.
    if (Boolean.TRUE.equals(rootMap.get("newUserCreated"))) {
      line(builderContext, "<p>An account was created for you: login <b>" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(user, "login", String.class, null)) + "</b>, password <b>" + HtmlStringUtil.html(rootMap.get("password")) + "</b>.</p>");
    }
    Entity maintainer = (Entity) rootMap.get("ruleMaintainer");
    // With no maintainer the contact line is left out; the address is wrapped in escaped angle
    // brackets.
    if (!(EntityOperations.equals(maintainer, null))) {
      line(builderContext, "<p>For questions, write to " + name(maintainer) + " &lt;" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(maintainer, "email", String.class, null)) + "&gt;.</p>");
    }
    List<String> quoted = (List<String>) rootMap.get("inReplyToMessageText");
    // Each quoted line is escaped and ends with a break. A null list writes no blockquote, while
    // an empty list writes an empty one.
    if (quoted != null) {
      line(builderContext, "<blockquote>");
      for (String text : quoted) {
        line(builderContext, HtmlStringUtil.html(text) + "<br/>");
      }
      line(builderContext, "</blockquote>");
    }
  }
}
