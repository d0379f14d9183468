/*
 * Draws the matrix report body from a MatrixReportData set through the builder: create() pairs a
 * builder with a fresh template, data() stores the data on it, and build() runs the inherited
 * init. render() goes through ReportBodyTemplate.render, which reaches this template's drawing
 * only when the report has saved data, and passes a callback to the base render that draws the
 * table. Each cell is drawn by an included MatrixReportCellTemplate given that cell's count, query
 * and title.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The matrix: x values across, y values down, each cell the number of issues with both values,
 * linked to those issues; the totals of each row and column are the sizes of their values.
 */
public class MatrixReportBodyTemplate extends ReportBodyTemplate {
  /**
   * Set only by MatrixReportBodyBuilder.data, and dereferenced as soon as the table is drawn, so a
   * builder must supply it before a report with saved data is rendered.
   */
  private MatrixReportData data;

  /**
   * Protected, so instances come from MatrixReportBodyBuilder.create, which gives each builder its
   * own template.
   */
  protected MatrixReportBodyTemplate() {
  }

  private void doRenderMatrixReportBody(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no values on either axis the table would have no cells, so one message replaces the
    // whole table when the x side or the y side is empty.
    if (!(data.xParamsNotEmpty()) || !(data.yParamsNotEmpty())) {
      builderContext.appendIndent();
      builderContext.append("Nothing found");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"matrix\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr><th>");
      // The corner header names both axes, y first because rows run down: a y filter "State" and
      // an x filter "Priority" give "State \ Priority", the Java literal holding a single escaped
      // backslash.
      builderContext.append(HtmlStringUtil.html(data.getYFilter() + " \\ " + data.getXFilter()));
      builderContext.append("</th>");
      for (Column x : data.getXColumns()) {
        builderContext.append("<th>");
        builderContext.append(HtmlStringUtil.html(x.getDisplayName()));
        builderContext.append("</th>");
      }
      builderContext.append("<th>Total</th></tr>");
      builderContext.appendNewLine();
      // Added to only in the footer loop over the x columns, so the grand total is the sum of the
      // column sizes, not of the cell counts or the row totals.
      int total = 0;
      for (Column y : data.getYColumns()) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"axis\">");
        builderContext.append(HtmlStringUtil.html(y.getDisplayName()));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        for (Column x : data.getXColumns()) {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Count and query are looked up by the x and y pair; the title reads row first, so row
          // "Open" and column "Critical" give "Open, Critical".
          include(MatrixReportCellTemplate.build(MatrixReportCellTemplate.MatrixReportCellBuilder.create().count(data.getCount(x, y)).query(data.getQuery(x, y)).title(y.getDisplayName() + ", " + x.getDisplayName())), builderContext);
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td class=\"total\">");
        // The row total is the y value's own size, taken from the column object rather than summed
        // from the counts in this row.
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(y.getSize())));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // Footer row: one total per x column, then the grand total in the last cell; column sizes 3
      // and 5 print 3, 5 and then 8.
      builderContext.append("<tr><td class=\"axis total\">Total</td>");
      for (Column x : data.getXColumns()) {
        total += x.getSize();
        builderContext.append("<td class=\"total\">");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(x.getSize())));
        builderContext.append("</td>");
      }
      builderContext.append("<td class=\"total\">");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(total)));
      builderContext.append("</td></tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The caller's callback becomes the inheritor argument, so the base template decides when the
    // matrix is drawn.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderMatrixReportBody(builderContext, callback);
      }
    });
  }

  /**
   * Both casts expect a MatrixReportBodyBuilder made by create(); any other builder or template
   * makes them throw ClassCastException.
   */
  public static MatrixReportBodyTemplate build(BaseTemplate.Builder builder) {
    MatrixReportBodyTemplate template = (MatrixReportBodyTemplate) builder.template;
    template.init((MatrixReportBodyTemplate.MatrixReportBodyBuilder) builder);
    return template;
  }

  public static class MatrixReportBodyBuilder extends ReportBodyTemplate.ReportBodyBuilder {
    protected MatrixReportBodyBuilder(MatrixReportBodyTemplate template) {
      super(template);
    }

    public MatrixReportBodyTemplate.MatrixReportBodyBuilder data(MatrixReportData value) {
      ((MatrixReportBodyTemplate) template).data = value;
      return this;
    }

    public static MatrixReportBodyTemplate.MatrixReportBodyBuilder create() {
      return new MatrixReportBodyTemplate.MatrixReportBodyBuilder(new MatrixReportBodyTemplate());
    }
  }
}
