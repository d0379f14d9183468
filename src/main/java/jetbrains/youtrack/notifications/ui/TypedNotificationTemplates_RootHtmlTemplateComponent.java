/*
 * Admin page for one notification kind: it checks access, resolves the renderer parameter, writes
 * a panel with the kind's name and description, and hosts an e-mail template editor as its child.
 * One helper builds the editor for both the component-tree pass and the render pass, so both
 * passes see the same child. An editor left from an earlier build is reused with fresh parameters,
 * which keeps its state across renders.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The page of one kind of notification, opened from NotificationTemplates with parameter renderer:
 * the editor of its e-mail subject and body.
 */
public class TypedNotificationTemplates_RootHtmlTemplateComponent extends TemplateComponent {
  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TypedNotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * The renderer comes as the string typeConvertManager made of it.
   */
  protected Map<String, Object> initTemplateParameters() {
    Map<String, Object> parameters = super.initTemplateParameters();
    // A renderer arriving as a URL string is converted back to the renderer object; a value
    // already converted is left alone.
    if (parameters.get("renderer") instanceof String) {
      parameters.put("renderer", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) parameters.get("renderer"), FreemarkerTemplateRenderer.class.getName()));
    }
    return parameters;
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access needs both a renderer that resolved to a non-null value and the application-admin
    // permission for the current user. A renderer that failed to resolve therefore denies access,
    // and renderTemplate is never reached with a null renderer.
    return getTemplateParameters().get("renderer") != null && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    FreemarkerTemplateRenderer renderer = (FreemarkerTemplateRenderer) getTemplateParameters().get("renderer");
    // Taken from the request parameter "id" when present, else the labeled input name
    // "typedTemplatePanel"; it is also the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typedTemplatePanel"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The renderer's name and description are escaped before being written into the page.
    builderContext.append(HtmlStringUtil.html(renderer.getName()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>Sent when ");
    builderContext.append(HtmlStringUtil.html(renderer.getDescription()));
    builderContext.append(". <a href=\"");
    // Links back to the list of all notification kinds.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NotificationTemplates", "")));
    builderContext.append("\">All notification templates</a></p>");
    builderContext.appendNewLine();
    // The editor is written inside the panel content, after the description line.
    buildTemplateComponent(editor(builderContext), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Registers the same editor child in the tree pass, so actions aimed at it find it.
    buildComponentTree(editor(builderContext), builderContext);
  }

  /**
   * The editor child, kept with its state across renders.
   */
  private TemplateComponent editor(TBuilderContext builderContext) {
    FreemarkerTemplateRenderer renderer = (FreemarkerTemplateRenderer) getTemplateParameters().get("renderer");
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("renderer", renderer);
    // The default subject and body file names let the editor restore or compare against the
    // defaults.
    childTemplateParameters.put("defaultSubjectId", renderer.getDefaultTemplateFileName(NotificationComponentType.EMAIL_SUBJECT));
    childTemplateParameters.put("defaultEmailId", renderer.getDefaultTemplateFileName(NotificationComponentType.EMAIL_BODY));
    // A new builder on each call; it holds no state.
    childTemplateParameters.put("dataBuilder", new TestDataBuilder());
    // Reusing the old child keeps whatever state it holds; only its parameters are replaced.
    TemplateComponent editor = builderContext.getOldChildTemplateComponent("editor");
    if (editor == null) {
      editor = new EmailTemplateEditor_HtmlTemplateComponent(this, "editor", childTemplateParameters);
    } else {
      editor.setTemplateParameters(childTemplateParameters);
    }
    // The child is registered under "editor", the name the next build looks up with
    // getOldChildTemplateComponent.
    editor.setRefName("editor");
    addChildTemplateComponent(editor.getTemplateName(), editor);
    return editor;
  }
}
