/*
 * Renders a hierarchy node as nested HTML lists. An outer ul holds the top issue's li; each li
 * holds the issue's row component and then a ul of its children, built by recursing through the
 * node tree. Rows whose issue id is in originalIssueIds get the class found. Each row is a child
 * component named after its issue.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A top issue of the issue list's hierarchy view with its subtasks under it, nested; parameters
 * hierarchy (the node), originalIssueIds (issues the search found: the others are shown as their
 * parents or subtasks), mark (the top issue is among those the folder orders by hand) and the
 * parameters of each issue's row, which is a child named after the issue.
 */
public class IssueItemHierarchy_HtmlTemplateComponent extends TemplateComponent {
  public IssueItemHierarchy_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItemHierarchy", templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent() {
    super(null, null, "IssueItemHierarchy");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the hierarchy input's full name and set as the element to refresh; the
    // same name, checked by the builder, becomes the ul's id.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("hierarchy"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("hierarchy"))));
    builderContext.append("\" class=\"issue-hierarchy\">");
    builderContext.appendNewLine();
    // Only the top issue can carry the mark. A mark parameter that is missing or not Boolean.TRUE
    // counts as false.
    renderNode((IssueHierarchyNode) getTemplateParameters().get("hierarchy"), Boolean.TRUE.equals(getTemplateParameters().get("mark")), builderContext);
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  private void renderNode(IssueHierarchyNode node, boolean mark, TBuilderContext builderContext) {
    Entity issue = node.getIssue();
    // The issue's id, taken through IssueImpl.getId, is looked up in originalIssueIds to choose
    // the li class.
    boolean found = ((Set<String>) getTemplateParameters().get("originalIssueIds")).contains(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    builderContext.appendIndent();
    builderContext.append((found ? "<li class=\"found\">" : "<li>"));
    builderContext.appendNewLine();
    // The row gets its issue plus the list's shared search, filter, refresh and file-action
    // parameters; every row is draggable.
    Map<String, Object> parameters = new StringHashMap<Object>();
    parameters.put("issue", issue);
    parameters.put("searchRequest", getTemplateParameters().get("searchRequest"));
    parameters.put("filterData", getTemplateParameters().get("filterData"));
    parameters.put("issueRefreshed", getTemplateParameters().get("issueRefreshed"));
    parameters.put("addFileAction", getTemplateParameters().get("addFileAction"));
    parameters.put("mark", mark);
    parameters.put("draggable", true);
    String name = ParameterUtil.getParameterString("i", issue);
    // If the previous build left a row component under this name, it is reused with the new
    // parameters; otherwise a new one is made. Either way it is registered as a child and built
    // into the output.
    TemplateComponent item = builderContext.getOldChildTemplateComponent(name);
    if (item == null) {
      item = new IssueItem_HtmlTemplateComponent(this, name, parameters);
    } else {
      item.setTemplateParameters(parameters);
    }
    item.setRefName("i");
    item.setCallParam(issue);
    addChildTemplateComponent(item.getTemplateName(), item);
    TemplateComponent.buildTemplateComponent(item, builderContext);
    // A nested ul is written only when the node has children, so leaf rows have no empty list.
    // Children are always rendered unmarked, and the nesting is as deep as the node tree.
    if (node.getChildren().iterator().hasNext()) {
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      for (IssueHierarchyNode child : node.getChildren()) {
        renderNode(child, false, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }
}
