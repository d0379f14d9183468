/*
 * Renders the preview block of the template editor: a div holding the subject and body, the
 * instant-message body, or both, produced by running the texts being edited against test data. The
 * texts and the data are pulled through closures passed as parameters, so each render reflects
 * what is currently in the editor. A template that fails to parse or render shows its error in
 * place of that part instead of failing the page.
 */
package jetbrains.youtrack.notifications.ui;

import freemarker.core.ParseException;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationRendererController;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Preview of the template texts being edited, rendered with test data: parameters prefix (names
 * the preview templates), pullSubjectContent, pullBodyContent and pullTestData (read at each
 * render), emailTest (show the subject and the body as mail) and jabberTest (show the body as an
 * instant message, plain text).
 */
public class TemplatePreview_HtmlTemplateComponent extends TemplateComponent {
  public TemplatePreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TemplatePreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TemplatePreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TemplatePreview", templateParameters);
  }

  public TemplatePreview_HtmlTemplateComponent() {
    super(null, null, "TemplatePreview");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The block's id comes from the request parameter "id" when present, else the labeled input
    // name "preview"; it also serves as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("preview"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The test data is pulled once and shared by every part of this render.
    NotificationTemplateData data = ((_FunctionTypes._return_P0_E0<? extends NotificationTemplateData>) getTemplateParameters().get("pullTestData")).invoke();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"template-preview\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h5 class=\"jt-fieldset-title\">Preview</h5>");
    builderContext.appendNewLine();
    // Boolean.TRUE.equals treats a missing or null flag as off; with both flags on, three parts
    // are written.
    if (Boolean.TRUE.equals(getTemplateParameters().get("emailTest"))) {
      // The subject is escaped as text, while the body is inserted as HTML.
      appendPart(builderContext, "div", "preview-subject", "pullSubjectContent", data, false);
      appendPart(builderContext, "div", "preview-body", "pullBodyContent", data, true);
    }
    if (Boolean.TRUE.equals(getTemplateParameters().get("jabberTest"))) {
      // The instant message reuses the body text, but as plain text inside a pre element.
      appendPart(builderContext, "pre", "preview-jabber", "pullBodyContent", data, false);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The part rendered (HTML as it is, else as text), or what is wrong with its template.
   */
  private void appendPart(TBuilderContext builderContext, String element, String cssClass, String puller, NotificationTemplateData data, boolean html) {
    // The text is pulled on each call, so edits not yet saved are previewed.
    String content = ((_FunctionTypes._return_P0_E0<? extends String>) getTemplateParameters().get(puller)).invoke();
    String text;
    try {
      // Each part is parsed under its own name, e.g. prefix "issueChange" for the body gives
      // "issueChange_preview_preview-body", so the subject and body parses stay apart.
      text = FreemarkerTemplateRenderer.render(((NotificationRendererController) ServiceLocator.getBean("notificationRendererController")).parse(getTemplateParameters().get("prefix") + "_preview_" + cssClass, content), data);
      // Non-HTML output is escaped; for a pre element it is first reduced to plain text, so markup
      // produced by the template shows as text.
      text = (html ?
        text :
        HtmlStringUtil.html((element.equals("pre") ?
          PlainTextUtil.toPlainText(text) :
          text
        ))
      );
    } catch (ParseException e) {
      // ParseException is caught before the general case so that syntax errors get their own
      // message; both messages are escaped before insertion.
      text = HtmlStringUtil.html("Template has invalid FreeMarker syntax: " + e.getMessage());
    } catch (Exception e) {
      text = HtmlStringUtil.html("Template can't be rendered: " + e.getMessage());
    }
    builderContext.appendIndent();
    // element and cssClass are written unescaped; they come only from this class's own calls.
    builderContext.append("<" + element + " class=\"" + cssClass + "\">");
    builderContext.append(text);
    builderContext.append("</" + element + ">");
    builderContext.appendNewLine();
  }
}
