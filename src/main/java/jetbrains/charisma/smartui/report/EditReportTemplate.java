package jetbrains.charisma.smartui.report;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The page making a report of one type: a form with the fields of a ReportBean, posted back to
 * the page (posted with a parameter "report", it changes the current user's report of that name).
 * It asks for the name, the folder (its id: a project's short name, a saved search's or tag's id)
 * and the query; the report type's editor (the inheritor) adds its own fields.
 */
public abstract class EditReportTemplate extends BaseTemplate {
  private final String type;

  protected EditReportTemplate(String type) {
    this.type = type;
  }

  private void doRenderEditReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<html><head><title>");
    builderContext.append(HtmlStringUtil.html(ReportRenderingSettings.get(type).getTitle()));
    builderContext.append("</title></head><body class=\"reports\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<form class=\"edit-report\" method=\"post\" action=\"");
    builderContext.append(HtmlStringUtil.html(ReportPages.getUrl(type, ReportPages.EDIT, null)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    input(builderContext, "Name", "text", "name");
    input(builderContext, "Context", "text", "folderId");
    input(builderContext, "Query", "text", "query");
    include(inheritor, builderContext);
    builderContext.appendIndent();
    builderContext.append("<input type=\"submit\" name=\"save\" value=\"Save\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body></html>");
    builderContext.appendNewLine();
  }

  protected static void input(TemplateBuilderContext builderContext, String label, String inputType, String name) {
    builderContext.appendIndent();
    builderContext.append("<label>");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append(" <input type=\"" + inputType + "\" name=\"" + name + "\"/></label>");
    builderContext.appendNewLine();
  }

  /**
   * A choice among the values; the first choice is none.
   */
  protected static void select(TemplateBuilderContext builderContext, String label, String name, Iterable<String> values) {
    builderContext.appendIndent();
    builderContext.append("<label>");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append(" <select name=\"" + name + "\"><option value=\"\"></option>");
    for (String value : values) {
      builderContext.append("<option>");
      builderContext.append(HtmlStringUtil.html(value));
      builderContext.append("</option>");
    }
    builderContext.append("</select></label>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditReport(builderContext, callback);
      }
    });
  }
}
