/*
 * Renders the printable time report. When a report entity is set, it writes the report name and a
 * parameter table (period, context, query and calculation time), then includes
 * TimeReportBodyTemplate for the report contents. Through the chain of render overrides the
 * finished page is html, then the head with title and CSS, then the body with the logo header, a
 * blank line and the tt-report div. The builder stores report and perUser on the template, and the
 * body's ReportDto is computed from them at render time.
 */
package jetbrains.youtrack.timetracking.report.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.ui.TimeReportBodyTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TimeReportPrintTemplate extends ReportPrintTemplate {
  private ReportDto reportDto;
  private Entity report;
  /**
   * Passed to ReportDto.get to pick the per-user variant; it stays false, the Java default, when
   * the builder's perUser is never called.
   */
  private boolean perUser;


  protected TimeReportPrintTemplate() {
  }

  protected void init(TimeReportPrintTemplate.TimeReportPrintBuilder builder) {
    super.init(builder);
  }

  /**
   * With a null report nothing is written, so the page holds only the layout and the logo header;
   * otherwise every indent increase is matched by a decrease before the matching closing tag.
   */
  private final void doRenderTimeReportPrint(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (!EntityOperations.equals(report, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"tt-report\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"report-print-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span>Time report: </span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"report-print-parameters\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>Report period:</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The stored "from" value is read as a Long, converted to the current user's time zone and
      // printed with the date-only humanDate formatter, so the shown date depends on the viewing
      // user's zone.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "from", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The period prints as the from date, an en dash and the to date, each on its own indented
      // line inside one cell.
      builderContext.append("&ndash;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The "to" value gets the same conversion and the same humanDate format as "from".
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "to", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>Context:</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The context comes from the report's to-one "folder" association at render time and is
      // named through SpecialFolders.getDisplayName.
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>Query:</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The query text is produced by the Report persistent class's getQueryPresenatation for this
      // entity, not read from a plain property.
      builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>Calculated:</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // Unlike the period, lastCalculated uses the humanDateTime formatter, so the calculation
      // time is shown as well as the date, also in the current user's zone.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // The ReportDto for the body is built here on every render by ReportDto.get from the report
      // and the perUser flag, so perUser decides which data the body shows.
      include(TimeReportBodyTemplate.build(TimeReportBodyTemplate.TimeReportBodyBuilder.create()
      .reportDto(ReportDto.get(report, perUser))
      .report(report)), builderContext);

      // Closes tt-report at the indent it was opened with, which is the level of the content
      // placed in the layout's body.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }


  /**
   * This class's renderable becomes the innermost level: ReportPrintTemplate.render places it
   * below the logo header, and PrintLayoutTemplate.render places that inside body.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReportPrint(builderContext, callback);
      }
    });
  }


  /**
   * Expects a builder from TimeReportPrintBuilder.create(); with any other builder, the casts of
   * builder.template and of the builder throw ClassCastException.
   */
  public static TimeReportPrintTemplate build(BaseTemplate.Builder builder) {
    TimeReportPrintTemplate template = (TimeReportPrintTemplate) builder.template;
    template.init((TimeReportPrintBuilder) builder);
    return template;
  }

  public static class TimeReportPrintBuilder extends ReportPrintBuilder {
    protected TimeReportPrintBuilder(TimeReportPrintTemplate template) {
      super(template);
    }

    /**
     * Each setter writes straight into the template this builder owns and returns the builder for
     * chaining, so a value set after build() still reaches the instance that renders.
     */
    public TimeReportPrintBuilder reportDto(ReportDto value) {
      ((TimeReportPrintTemplate) template).reportDto = value;
      return this;
    }

    public TimeReportPrintBuilder report(Entity value) {
      ((TimeReportPrintTemplate) template).report = value;
      return this;
    }

    public TimeReportPrintBuilder perUser(boolean value) {
      ((TimeReportPrintTemplate) template).perUser = value;
      return this;
    }


    public static TimeReportPrintTemplate.TimeReportPrintBuilder create() {
      return new TimeReportPrintTemplate.TimeReportPrintBuilder(new TimeReportPrintTemplate());
    }
  }
}
