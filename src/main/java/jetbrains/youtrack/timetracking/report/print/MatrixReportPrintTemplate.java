/*
 * Renders a printable page for a matrix report entity. The page has a title with the report's
 * name, a parameter table showing its folder context, query text and calculation time, and then
 * the count grid. The grid comes from MatrixReportGridTemplate, filled with the report's saved
 * data and given no starting total, so its grand total starts at 0. The report entity is set
 * through the builder, and build runs init before render passes the page body to the parent
 * template's render.
 */
package jetbrains.youtrack.timetracking.report.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.report.MatrixReportData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportPrintTemplate extends ReportPrintTemplate {
  /**
   * Every part of the page reads this, so it must be set through the builder before rendering.
   */
  private Entity report;

  protected MatrixReportPrintTemplate() {
    super();
  }

  protected void init(MatrixReportPrintTemplate.MatrixReportPrintBuilder builder) {
    super.init(builder);
  }

  private final void doRenderMatrixReportPrint(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"report-print-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<span>Matrix report: </span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span>");
        // The name attribute is read as a String, with null as the default.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"report-print-parameters\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>Context:</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // The report's folder link and the fallback text Everything are both passed to
          // SpecialFolders.getDisplayName, which returns the label shown.
          builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>Query:</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // The query text comes from the Report persistent class instance, which is looked up
          // again for the entity each time it is needed here.
          builderContext.append(HtmlStringUtil.html(((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td>Calculated:</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // The stored lastCalculated value is cast to Long, converted into the current user's
          // time zone and printed with the humanDateTime format, so viewers in different zones see
          // different times.
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // The same saved data that ReportDto reads as an item array is cast here to
      // MatrixReportData, so this page fits only reports whose saved data has that type. The
      // nested template writes into the same builder context.
      BaseTemplate.include(MatrixReportGridTemplate.build(MatrixReportGridTemplate.MatrixReportGridBuilder.create().data((MatrixReportData)((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report))), builderContext);
    }
  }

  /**
   * The page body is passed as the callback to the parent render.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        MatrixReportPrintTemplate.this.doRenderMatrixReportPrint(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder and its template, then runs init; any other builder type throws
   * ClassCastException.
   */
  public static MatrixReportPrintTemplate build(BaseTemplate.Builder b) {
    MatrixReportPrintTemplate template = (MatrixReportPrintTemplate)b.template;
    template.init((MatrixReportPrintTemplate.MatrixReportPrintBuilder)b);
    return template;
  }

  /**
   * Inherits the parent print builder and adds only the report setter.
   */
  public static class MatrixReportPrintBuilder extends ReportPrintTemplate.ReportPrintBuilder {
    protected MatrixReportPrintBuilder(MatrixReportPrintTemplate template) {
      super(template);
    }

    /**
     * Writes the entity straight into the template and returns this builder for chaining.
     */
    public MatrixReportPrintTemplate.MatrixReportPrintBuilder report(Entity value) {
      ((MatrixReportPrintTemplate)template).report = value;
      return this;
    }

    /**
     * Pairs a new builder with a new template, whose report stays null until it is set.
     */
    public static MatrixReportPrintTemplate.MatrixReportPrintBuilder create() {
      return new MatrixReportPrintTemplate.MatrixReportPrintBuilder(new MatrixReportPrintTemplate());
    }
  }
}
