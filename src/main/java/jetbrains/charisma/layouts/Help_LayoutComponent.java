/*
 * Wraps a help page in a div headed by the application's name and " Help", then renders the nested
 * page component inside that div. The div's id is taken from the current component and registered
 * as the element to refresh.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Layout "Help" of the help pages: the application's name and "Help" above the page.
 */
public class Help_LayoutComponent extends LayoutComponent {
  public Help_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, null, "Help", templateParameters);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is the current template component's full name for the label "help".
    // setRefreshElementId ties later refreshes of the layout to this div.
    String id = builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help");
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"jt-help\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"jt-header\">");
    // The name is read from the "centralManager" bean on each render and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" Help</h1>");
    builderContext.appendNewLine();
    // The nested component is rendered one indent level deeper, between the increase and decrease
    // around it.
    TemplateComponent.buildTemplateComponent(getNestedTemplateComponent(), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
