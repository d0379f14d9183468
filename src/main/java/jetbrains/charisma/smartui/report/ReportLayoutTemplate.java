/*
 * Lays out the page of a report: a head with a title and the CSS and JavaScript dependencies of
 * the concrete template class, then a link back to the issue list, a list of the registered report
 * types' reports, and the subclass's content included last. The builder's r(), folder() and
 * query() set the three fields before rendering. render() hands the base render a callback that
 * draws the layout, passing the caller's callback on as the included inheritor.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;

/**
 * The page of a report: the document shell, a link back to the issues of the folder and query the
 * report was opened from, the current user's reports by type, and the report itself (the
 * inheritor).
 */
public abstract class ReportLayoutTemplate extends BaseTemplate {
  /**
   * Only its name is read, for the title; a missing name falls back to the empty string.
   */
  private Entity report;
  /**
   * Protected so subclasses can read it; also handed to SpecialFolders for both the link and its
   * label.
   */
  protected Entity folder;
  /**
   * May be null or empty; either way the link label shows the folder's name alone.
   */
  private String query;

  public ReportLayoutTemplate() {
  }

  /**
   * Narrows init to the layout builder family; it adds nothing to the base init.
   */
  protected void init(ReportLayoutTemplate.ReportLayoutBuilder builder) {
    super.init(builder);
  }

  private void doRenderReportLayout(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    // The title is the report name, a bar, then the application name from the centralManager bean;
    // a report named "Weekly" gives "Weekly | " followed by that name.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, "") + " | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    // Keyed by this.getClass(), so the dependencies are looked up for the concrete subclass rather
    // than for this abstract class.
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<body class=\"reports\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"report-issues\"><a href=\"");
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(folder, query)));
    builderContext.append("\">");
    // "Everything" is passed to SpecialFolders as the fallback label; a non-empty query is
    // appended after a space, so a label "Everything" with query "state: Open" reads "Everything
    // state: Open".
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(folder, "Everything") + (query == null || query.length() == 0 ?
      "" :
      " " + query
    )));
    builderContext.append("</a></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"report-list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Walks the registered types in registration order, since the settings map is a LinkedHashMap,
    // and for each the current user's reports with pinned passed as false.
    for (ReportRenderingSettings settings : ReportRenderingSettings.getAll()) {
      for (Entity other : settings.getReports(null, false)) {
        builderContext.appendIndent();
        builderContext.append("<li><a href=\"");
        // Each entry links to the report's main page, found by its name.
        builderContext.append(HtmlStringUtil.html(ReportPages.getUrl(settings.getType(), "", other)));
        builderContext.append("\">");
        // Entry text is the type's title, a colon and the report name, falling back to an empty
        // name.
        builderContext.append(HtmlStringUtil.html(settings.getTitle() + ": " + PrimitiveAssociationSemantics.get(other, "name", String.class, "")));
        builderContext.append("</a></li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The subclass's content sits inside the body, after the report list.
    include(inheritor, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderReportLayout(builderContext, callback);
      }
    });
  }

  public static class ReportLayoutBuilder extends BaseTemplate.Builder {
    protected ReportLayoutBuilder(ReportLayoutTemplate template) {
      super(template);
    }

    /**
     * r sets the report field that the title is read from.
     */
    public ReportLayoutTemplate.ReportLayoutBuilder r(Entity value) {
      ((ReportLayoutTemplate) template).report = value;
      return this;
    }

    public ReportLayoutTemplate.ReportLayoutBuilder folder(Entity value) {
      ((ReportLayoutTemplate) template).folder = value;
      return this;
    }

    /**
     * The query of the issue list the report was opened from.
     */
    public ReportLayoutTemplate.ReportLayoutBuilder query(String value) {
      ((ReportLayoutTemplate) template).query = value;
      return this;
    }
  }
}
