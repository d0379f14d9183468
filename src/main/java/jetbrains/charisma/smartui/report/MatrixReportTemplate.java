/*
 * Renders the full page for one matrix report. A wrapping div holds the toolbar, the calculation
 * time, the title, and the folder name followed by the query text. The body table is built from
 * the saved MatrixReportData. A script then starts the client-side MatrixReportsController once
 * the page is ready. The report entity comes from MatrixReportBuilder, while folder is a field
 * inherited from ReportLayoutTemplate. build calls init, which calls r with the report before the
 * base init runs.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MatrixReportTemplate extends ReportLayoutTemplate {
  private Entity report;
  protected MatrixReportTemplate() {
  }
  protected void init(MatrixReportBuilder builder) {
    // The report field is already set here, because MatrixReportBuilder.report writes into this
    // template before build calls init.
    builder.r(report);
    super.init(builder);
  }
  private final void doRenderMatrixReport(@NotNull TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report matrix-report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The toolbar gets type "matrix", the same id MatrixReportRenderingSettings passes to its base
    // class.
    BaseTemplate.include(ReportToolbarTemplate.build(ReportToolbarTemplate.ReportToolbarBuilder.create().report(report).type("matrix")), builderContext);
    BaseTemplate.include(ReportCalculationDateTimeTemplate.build(ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder.create().report(report)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-title\">");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-query\"><span>");
    // "Everything" is passed to SpecialFolders.getDisplayName as the fallback folder name. The
    // query presentation follows right after the closing span, in the same div.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
    builderContext.append("</span>");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Builds the same body that MatrixReportRenderingSettings.getBodyTemplate returns, from the
    // report's saved MatrixReportData.
    BaseTemplate.include(MatrixReportBodyTemplate.build(MatrixReportBodyTemplate.MatrixReportBodyBuilder.create().data((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report)).report(report)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The controller is created inside a jQuery ready handler, so it runs only after the document
    // has loaded.
    builderContext.append("<script type=\"text/javascript\">");
    // No newline is written after the opening script tag, so the ready handler starts on the same
    // line.
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Arguments land between double quotes inside the script, so they are escaped with
    // JsStringUtil.stringLiteral, not HTML escaping. The order is report name, fully qualified
    // folder id, then folder URL.
    builderContext.append("new reports.MatrixReportsController(\"");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(this.folder)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(this.folder, "")));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    // The closing script tag is written without an indent.
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable callback) {
    super.render(builderContext, new jetbrains.mps.webr.stateless.template.runtime.IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, jetbrains.mps.webr.stateless.template.runtime.IRenderable callback_) {
        doRenderMatrixReport(builderContext, callback);
      }
    });
  }
  public static MatrixReportTemplate build(jetbrains.mps.webr.stateless.template.runtime.BaseTemplate.Builder builder) {
    MatrixReportTemplate template = (MatrixReportTemplate)builder.template;
    template.init((MatrixReportBuilder)builder);
    return template;
  }
  public static class MatrixReportBuilder extends ReportLayoutTemplate.ReportLayoutBuilder {
    protected MatrixReportBuilder(MatrixReportTemplate template) {
      super(template);
    }
    public MatrixReportBuilder report(Entity value) {
      ((MatrixReportTemplate)template).report = value;
      return this;
    }
    public static MatrixReportBuilder create() {
      return new MatrixReportBuilder(new MatrixReportTemplate());
    }
  }
}
