/*
 * Renders a time-tracking report page as HTML inside the layout supplied by ReportLayoutTemplate.
 * A caller gets a TimeReportBuilder from create(), sets the report entity and the perUser flag on
 * it, then passes it to build(), which runs init and returns the filled template. When the
 * template is rendered, the parent layout calls back into doRenderTimeReport. That method writes
 * the toolbar, the report's date range, the calculation time, the title and query, and a body
 * built from a ReportDto. It ends with a script that starts a client-side TimeReportsController
 * with the report name, folder data and perUser flag.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.report.ReportCalculationDateTimeTemplate;
import jetbrains.charisma.smartui.report.ReportLayoutTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TimeReportTemplate extends ReportLayoutTemplate {
  /**
   * Report entity whose from, to, name and folder values feed the page; it is set only through
   * TimeReportBuilder.report.
   */
  private Entity report;
  /**
   * Selects per-user grouping: it is passed to ReportDto.get for the body and written as a bare
   * true or false into the script.
   */
  private boolean perUser;

  protected TimeReportTemplate() {
  }

  /**
   * Each included template writes into the same builderContext, so the order of calls here is the
   * order of the output.
   */
  private final void doRenderTimeReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    BaseTemplate.include(TimeReportToolbarTemplate.build(TimeReportToolbarTemplate.TimeReportToolbarBuilder.create().report(this.report)), builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"timeReportIntervalSelector sb-btn sb-border3 sb-border3 tt-report-dates\">");
    // The stored from timestamp is a Long that is converted into the current user's time zone,
    // printed with the humanDate format and HTML-escaped; the to value below follows the same
    // path, so both ends appear in one zone.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(this.report, "from", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.append("&nbsp;&ndash;&nbsp;");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(this.report, "to", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    BaseTemplate.include(ReportCalculationDateTimeTemplate.build(ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder.create().report(this.report)), builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-title\">");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.report, "name", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-query\"><span>");
    // Folder display name, with Everything passed as the fallback argument, followed by the
    // report's query text; both are HTML-escaped.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(this.report, "folder"), "Everything")));
    builderContext.append("</span>");
    builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(this.report, "Report")).getQueryPresenatation(this.report)));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The perUser flag decides which ReportDto the body receives.
    BaseTemplate.include(TimeReportBodyTemplate.build(TimeReportBodyTemplate.TimeReportBodyBuilder.create().reportDto(ReportDto.get(this.report, this.perUser)).report(this.report)), builderContext);

    // Indent drops before the closing div so it lines up with the opening one.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // These values sit between double quotes inside script, so they go through
    // JsStringUtil.stringLiteral instead of HTML escaping.
    builderContext.append("new reports.TimeReportsController(\"");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(this.report, "name", String.class, null)));
    builderContext.append("\", \"");
    // folder is not declared in this class, so it is inherited from the parent template.
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(this.folder)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(this.folder, "")));
    builderContext.append("\", ");
    builderContext.append(Boolean.toString(this.perUser));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable next) {
        TimeReportTemplate.this.doRenderTimeReport(builderContext, inheritor);
      }
    });
  }

  /**
   * The report is handed to the builder through r before the parent init runs, so the parent sees
   * it.
   */
  protected void init(final TimeReportBuilder builder) {
    builder.r(this.report);
    super.init(builder);
  }

  /**
   * The builder must be a TimeReportBuilder holding a TimeReportTemplate, as create() makes; any
   * other builder fails a cast with ClassCastException. The returned template is the one the
   * builder filled, not a new one.
   */
  public static TimeReportTemplate build(Builder builder) {
    TimeReportTemplate instance = (TimeReportTemplate) builder.template;
    instance.init((TimeReportBuilder) builder);
    return instance;
  }

  public static class TimeReportBuilder extends ReportLayoutBuilder {
    protected TimeReportBuilder(TimeReportTemplate template) {
      super(template);
    }

    public TimeReportBuilder report(Entity value) {
      ((TimeReportTemplate) this.template).report = value;
      return this;
    }

    public TimeReportBuilder perUser(boolean value) {
      ((TimeReportTemplate) this.template).perUser = value;
      return this;
    }

    /**
     * Each builder owns a fresh template; the setters write straight into it and return the
     * builder for chaining.
     */
    public static TimeReportBuilder create() {
      return new TimeReportBuilder(new TimeReportTemplate());
    }
  }
}
