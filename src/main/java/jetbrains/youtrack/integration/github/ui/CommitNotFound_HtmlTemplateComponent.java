package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The page shown instead of a commit that no repository of the project has: template
 * parameters "issueId" and "sha".
 */
public class CommitNotFound_HtmlTemplateComponent extends TemplateComponent {

  public CommitNotFound_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Commit not found</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>Commit ");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("sha")));
    builderContext.append(" of issue ");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("issueId")));
    builderContext.append(" is in no repository of the issue's project.</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
