/*
 * Renders the "projects" template parameter as an inline, comma-separated list of links, each to
 * the ProjectCustomFieldList page for that project, inside the wrapper that FormInputs opens and
 * closes.
 */
package jetbrains.charisma.smartadmin.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The "projects" by name, each linking to its fields tab (/ProjectCustomFieldList), the tab callers
 * name as "defaultTab" and the only project tab with a page.
 */
public class ProjectUsages_HtmlTemplateComponent extends TemplateComponent {
  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectUsages", templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent() {
    super(null, null, "ProjectUsages");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Iterable<Entity> projects = (Iterable<Entity>) getTemplateParameters().get("projects");
    FormInputs.open(this, "projects", null, builderContext);
    builderContext.appendIndent();
    // An empty list shows a light "No projects" note; the loop then writes nothing, so the note
    // stands alone.
    if (QueryOperations.isEmpty(projects)) {
      builderContext.append("<span class=\"lightText\">No projects</span>");
    }
    // The separator starts empty and becomes ", " after the first link, so two projects give "A,
    // B" with no trailing comma.
    String separator = "";
    for (Entity project : projects) {
      builderContext.append(separator);
      builderContext.append("<a href=\"");
      // The typeConvertManager bean encodes the project into the "project" query parameter, and
      // the whole URL is HTML-escaped for the href.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldList", "", new QueryParameter("project", project, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, null)));
      builderContext.append("</a>");
      separator = ", ";
    }
    // A single newline ends the whole run of links, which stays on one line.
    builderContext.appendNewLine();
    // This close pairs with the open above and must follow all of the list's output.
    FormInputs.close(builderContext);
  }
}
