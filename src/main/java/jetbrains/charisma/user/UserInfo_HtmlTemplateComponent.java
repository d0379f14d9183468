/*
 * Renders a user as a span: its text is the visible name, and its title holds the visible name
 * with the login. Both are read through the User persistent class and HTML-escaped.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The name of the template parameter "user", with the login shown on hover (parameter "issue": the
 * issue the user is shown for).
 */
public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  public UserInfo_HtmlTemplateComponent() {
    super(null, null, "UserInfo");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // "user" must be an entity, because the User persistent class is looked up for it and both
    // names are read from it.
    Entity user = (Entity) getTemplateParameters().get("user");
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    builderContext.appendIndent();
    builderContext.append("<span");
    // Adds the framework's template-parameter attributes to the span before its own class and
    // title.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" class=\"user-info\" title=\"");
    // Escaping keeps quotes and angle brackets in a name from ending the title attribute or
    // opening a tag.
    builderContext.append(HtmlStringUtil.html(users.getVisibleNameWithLogin(user)));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(users.getVisibleName(user)));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
