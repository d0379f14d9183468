/*
 * Renders a labelled checkbox whose text counts the issues the search finds, using the singular
 * form for exactly one.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The issue list's "select all" box, saying how many issues the search (parameter filterData)
 * finds.
 */
public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {
  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAllIssues", templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("selectAll"));
    setRefreshElementId(id);
    // Calls getIssues(true, false), which also secures by groups, so only issues the user may read
    // in permitted projects are counted; sorting is skipped because only the size matters.
    int found = QueryOperations.getSize(((FilterData) getTemplateParameters().get("filterData")).getIssues(true, false));
    builderContext.appendIndent();
    builderContext.append("<label class=\"select-all\"><input type=\"checkbox\" id=\"");
    // The checkbox itself carries the id registered for refresh.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("selectAll"))));
    builderContext.append("\"/> Select all ");
    // For example, 0 gives "0 issues", 1 gives "1 issue", and 5 gives "5 issues".
    builderContext.append(HtmlStringUtil.html(found + (found == 1 ? " issue" : " issues")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
  }
}
