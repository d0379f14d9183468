/*
 * Renders the HTML body of a time report from the ReportDto held in reportDto, inside a div with
 * id timeReportBody. The nested TimeReportBodyBuilder fills reportDto, and build hands the
 * template to init before it is rendered. render passes control to the inherited render, which
 * calls back into doRenderTimeReportBody to write the markup. An empty group list gives a short
 * message with links to change the criteria or the interval. Otherwise a table is written with a
 * header, an optional summary row per group, one row per line and a closing total row. Per-user
 * mode has three columns; per-issue mode has four, because the issue id gets a column of its own.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.ReportBodyTemplate;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;
import jetbrains.youtrack.timetracking.report.dto.ReportLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class TimeReportBodyTemplate extends ReportBodyTemplate {

  /**
   * Set only through TimeReportBodyBuilder.reportDto and read without a null check by
   * doRenderTimeReportBody, so it must be set before render is called.
   */
  private ReportDto reportDto;

  protected TimeReportBodyTemplate() {
  }

  protected void init(TimeReportBodyBuilder builder) {
    super.init(builder);
  }

  /**
   * Hands a wrapper to the base template's render, so the base template decides where the body is
   * written. The wrapper ignores the renderable it receives and passes this method's callback on
   * instead.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReportBody(builderContext, callback);
      }
    });
  }

  /**
   * Each opening tag is followed by increaseIndent and each closing tag is preceded by
   * decreaseIndent, so the pairs must stay matched when markup is added or removed here, or the
   * output after this body will be indented wrongly.
   */
  private void doRenderTimeReportBody(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // this method gets content from view model and places it into html

    builderContext.appendIndent();
    builderContext.append("<div id=\"timeReportBody\" class=\"tt-report-body\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();


    // No groups means there are no rows to show, so the table is replaced by a hint with two
    // links.
    if (Sequence.fromIterable(reportDto.getGroups()).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("There is no data matching your request. Try to change ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a class=\"editReportSelector\" href=\"javascript:void(0)\" reportType=\"time\" reportName=\"");
      // The report's name property is HTML-escaped before it goes into the reportName attribute of
      // the criteria link; with no name the attribute gets the null default of the get call.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
      builderContext.append("\">the criteria</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append(" or ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a class=\"timeReportIntervalSelector\" href=\"javascript:void(0)\">the reporting interval</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();


      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th class=\"tt-report-head\"");
      // In per-issue mode the first header spans two columns, the issue id and the summary, so the
      // header lines up with the four-column body rows.
      if (!reportDto.getPerUser()) {
        builderContext.append(" colspan=\"2\"");
      }
      builderContext.append(">");
      // Example: per-issue mode with groupBy "Priority" gives "Issues, grouped by Priority";
      // per-user mode with a null or empty groupBy gives just "Users".
      builderContext.append(HtmlStringUtil.html((reportDto.getPerUser() ? "Users" : "Issues") + (isNullOrEmpty(reportDto.getGroupBy()) ? "" : ", grouped by " + reportDto.getGroupBy())));
      builderContext.append("</th>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<th class=\"tt-report-head tt-report-estimated\">Time Estimated</th>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<th class=\"tt-report-head\">Time Spent</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();

      // When no groupBy is set, no group rows are written and the lines of every group follow one
      // another in one flat list.
      for (ReportGroup group : reportDto.getGroups()) {
        // isNotEmpty is the exact inverse of isNullOrEmpty used in the header, so a group row is
        // written exactly when the header says "grouped by".
        if (isNotEmpty(reportDto.getGroupBy())) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"tt-report-group\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("<td");
          if (!reportDto.getPerUser()) {
            builderContext.append(" colspan=\"2\"");
          }
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(reportDto.getGroupBy()));
          builderContext.append(": ");
          builderContext.append(HtmlStringUtil.html(group.getName()));
          builderContext.append("</td>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<td class=\"tt-report-estimated\">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          // An estimation of 0 is shown as an em dash rather than as a zero period.
          if (group.getEstimation() != 0) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.getEstimation()))));
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("&mdash;");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();

          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<td class=\"tt-report-spent\">");
          builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.getDuration()))));
          builderContext.append("</td>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }

        // getLines receives the mode, so the rows this loop writes depend on whether the report is
        // per user or per issue.
        for (ReportLine line : group.getLines(reportDto.getPerUser())) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          // Only per-issue rows get the extra issue-id cell, which gives four cells per row
          // against three in per-user mode.
          if (!reportDto.getPerUser()) {
            builderContext.appendIndent();
            builderContext.append("<td class=\"tt-report-td\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<a href=\"");
            // Builds the URL of the issue page for this issue id, using the typeConvertManager
            // bean to turn the id into a query parameter. It then appends "#tab=" and the id of
            // the timeTrackingIssueTab bean, so the link opens that tab.
            builderContext.append(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", line.getIssueId(),
                    (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#tab=" + ((TimeTrackingIssueTab) ServiceLocator.getBean("timeTrackingIssueTab")).getId());
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(line.getIssueId()));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();

            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<td class=\"tt-report-td tt-report-item-summary\">");
          // The same cell shows the user name in per-user mode and the issue summary in per-issue
          // mode.
          builderContext.append(HtmlStringUtil.html(reportDto.getPerUser() ? line.getUserName() : line.getIssueSummary()));
          builderContext.append("</td>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<td class=\"tt-report-td tt-report-estimated\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Per-user rows always get an em dash in the estimate column; per-issue rows get one
          // only when the estimation is 0.
          if (!reportDto.getPerUser() && line.getEstimation() != 0) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.getEstimation()), true)));
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("&mdash;");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<td class=\"tt-report-td tt-report-spent\">");
          builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.getDuration()), true)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
      }

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td colspan=\"");
      // The colspan matches the column count: 3 for per-user (name, estimated, spent) and 4 for
      // per-issue (id, summary, estimated, spent).
      builderContext.append(HtmlStringUtil.html(reportDto.getPerUser() ? 3 : 4));
      builderContext.append("\" class=\"tt-report-foot tt-report-spent\">Total time spent:<span class=\"tt-report-total\">");
      builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalDuration()))));
      builderContext.append("</span>");
      // The "out of" estimate line appears only in per-issue mode and only when the total
      // estimation is non-zero.
      if (!reportDto.getPerUser() && reportDto.getTotalEstimation() != 0) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"lightText\">out of ");
        builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalEstimation()))));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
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
    }
    // Closes the indent level opened after the outer div, in both the empty and the table branch.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Expects builder.template to be a TimeReportBodyTemplate and the builder to be a
   * TimeReportBodyBuilder; either cast throws ClassCastException otherwise.
   */
  public static TimeReportBodyTemplate build(BaseTemplate.Builder builder) {
    TimeReportBodyTemplate template = (TimeReportBodyTemplate) builder.template;
    template.init((TimeReportBodyBuilder) builder);
    return template;
  }

  /**
   * Returns true for null or "" but false for whitespace such as " ".
   */
  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Returns true for any non-null string of length one or more, including " ".
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static class TimeReportBodyBuilder extends ReportBodyBuilder {

    protected TimeReportBodyBuilder(TimeReportBodyTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the template's field and returns this, so calls can be chained before
     * build.
     */
    public TimeReportBodyBuilder reportDto(ReportDto value) {
      ((TimeReportBodyTemplate) template).reportDto = value;
      return this;
    }

    /**
     * Makes a fresh template for each builder, so separate reports never share a reportDto.
     */
    public static TimeReportBodyBuilder create() {
      return new TimeReportBodyBuilder(new TimeReportBodyTemplate());
    }
  }
}
