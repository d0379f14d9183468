/*
 * Writes a matrix report's counts as an HTML table. The header row holds the x column names plus
 * Total, each y column gets a row of per-cell counts and that column's size, and a footer lists
 * the x column sizes ending in their grand total. The builder sets data and an optional starting
 * totalTotal on the template, build runs init, and render hands doRenderMatrixReportGrid to the
 * base template's render. Each opening tag raises the builder context's indent and each closing
 * tag lowers it, so these pairs must stay matched when the markup is changed.
 */
package jetbrains.youtrack.timetracking.report.print;

import jetbrains.charisma.smartui.report.Column;
import jetbrains.charisma.smartui.report.MatrixReportData;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportGridTemplate extends BaseTemplate {
  /**
   * Set through the builder, and it must be set before render because every branch reads it.
   */
  private MatrixReportData data;
  /**
   * Running sum of x column sizes, starting from 0 or from the value given to the builder.
   * Rendering adds to it and leaves the sum in place, so a second render of the same instance
   * starts from there.
   */
  private int totalTotal = 0;

  protected MatrixReportGridTemplate() {
    super();
  }

  protected void init(MatrixReportGridTemplate.MatrixReportGridBuilder builder) {
    super.init(builder);
  }

  /**
   * Cell values come from data.getCount for each pair of x and y columns, while row totals use the
   * y column's getSize rather than a sum of the row's cells.
   */
  private final void doRenderMatrixReportGrid(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"mr-print-body\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<table>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<thead>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<th class=\"first\"></th>");
              builderContext.appendNewLine();
              // Without x columns, the header holds one empty corner cell and one cell spanning
              // two columns that says nothing was found.
              if (data.xParamsNotEmpty()) {
                for (Column xCol : data.getXColumns()) {
                  builderContext.appendIndent();
                  builderContext.append("<th>");
                  builderContext.append(HtmlStringUtil.html(xCol.getDisplayName()));
                  builderContext.append("</th>");
                  builderContext.appendNewLine();
                }
                builderContext.appendIndent();
                builderContext.append("<th>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<b>Total</b>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</th>");
                builderContext.appendNewLine();
              } else {
                builderContext.appendIndent();
                builderContext.append("<th colspan=\"2\">Nothing found</th>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</thead>");
          builderContext.appendNewLine();
          // Body and footer rows are written only when there are y columns; otherwise a single
          // placeholder row is written.
          if (data.yParamsNotEmpty()) {
            for (Column yCol : data.getYColumns()) {
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td class=\"axis\">");
                builderContext.append(HtmlStringUtil.html(yCol.getDisplayName()));
                builderContext.append("</td>");
                builderContext.appendNewLine();
                // Cells follow the same x column order as the header, so each count sits under its
                // column name.
                for (Column xCol : data.getXColumns()) {
                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.append(HtmlStringUtil.html(Integer.valueOf(data.getCount(xCol, yCol))));
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.appendIndent();
                builderContext.append("<td class=\"total\">");
                builderContext.append(HtmlStringUtil.html(Integer.valueOf(yCol.getSize())));
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              // The footer checks for x columns again, because y columns may exist while x columns
              // do not; in that case it writes one spanning blank cell.
              if (data.xParamsNotEmpty()) {
                builderContext.appendIndent();
                builderContext.append("<td class=\"axis total\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<b>Total</b>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                // Java evaluates the negated old total before the compound assignment. With
                // totalTotal at 10 and a column size of 4, the cell shows -10 + 14 = 4 and the
                // total becomes 14.
                for (Column xCol : data.getXColumns()) {
                  builderContext.appendIndent();
                  builderContext.append("<td class=\"total\">");
                  // prints the column size while adding it to the grand total
                  builderContext.append(HtmlStringUtil.html(Integer.valueOf(-totalTotal + (totalTotal += xCol.getSize()))));
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.appendIndent();
                builderContext.append("<td class=\"total\">");
                // After the loop this is the starting value plus every x column size; for example,
                // sizes 4, 6 and 2 starting from 0 give 12.
                builderContext.append(HtmlStringUtil.html(Integer.valueOf(totalTotal)));
                builderContext.append("</td>");
                builderContext.appendNewLine();
              } else {
                builderContext.appendIndent();
                builderContext.append("<td colspan=\"2\">&nbsp;</td>");
                builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<tr><td class=\"axis\">Nothing found</td><td colspan=\"3\">&nbsp;</td></tr>");
            builderContext.appendNewLine();
          }
        }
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
  }

  /**
   * Passes the template body to the base render as its callback, and passes the caller's callback
   * on as the inheritor.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        MatrixReportGridTemplate.this.doRenderMatrixReportGrid(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a MatrixReportGridBuilder holding a MatrixReportGridTemplate, or the casts
   * throw ClassCastException.
   */
  public static MatrixReportGridTemplate build(BaseTemplate.Builder b) {
    MatrixReportGridTemplate template = (MatrixReportGridTemplate)b.template;
    template.init((MatrixReportGridTemplate.MatrixReportGridBuilder)b);
    return template;
  }

  public static class MatrixReportGridBuilder extends BaseTemplate.Builder {
    protected MatrixReportGridBuilder(MatrixReportGridTemplate template) {
      super(template);
    }

    /**
     * Setters write straight into the template and return the builder, so calls can be chained
     * before build.
     */
    public MatrixReportGridTemplate.MatrixReportGridBuilder data(MatrixReportData value) {
      ((MatrixReportGridTemplate)template).data = value;
      return this;
    }

    public MatrixReportGridTemplate.MatrixReportGridBuilder totalTotal(int value) {
      ((MatrixReportGridTemplate)template).totalTotal = value;
      return this;
    }

    /**
     * Each builder wraps a fresh template, so its fields start at their defaults: data is null and
     * totalTotal is 0.
     */
    public static MatrixReportGridTemplate.MatrixReportGridBuilder create() {
      return new MatrixReportGridTemplate.MatrixReportGridBuilder(new MatrixReportGridTemplate());
    }
  }
}
