/*
 * Renders one matrix report cell as an HTML link: the tooltip is the title, the target is the
 * query, and the text is the count. A caller fills the fields through MatrixReportCellBuilder
 * (create, then query, count and title) and passes the builder to build, which binds it through
 * init. render then hands control to the base template, which calls doRenderMatrixReportCell for
 * the markup. A zero count gets the empty-cell class and any other count gets ordinary-cell.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MatrixReportCellTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  private String query;
  private int count;
  private String title;
  protected MatrixReportCellTemplate() {
  }
  protected void init(MatrixReportCellBuilder builder) {
    super.init(builder);
  }
  /**
   * Title, query and count are HTML-escaped before output, so quotes in a title cannot break the
   * attribute.
   */
  private final void doRenderMatrixReportCell(@NotNull TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<a title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(title));
    builderContext.append("\" href=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(query));
    builderContext.append("\" class=\"");
    // The space between the two conditional classes is always written, so a count of 5 gives class
    // "ordinary-cell " and a count of 0 gives " empty-cell". Exactly one of the two classes ends
    // up present.
    if (count != 0) {
      builderContext.append("ordinary-cell");
    }
    builderContext.append(" ");
    if (count == 0) {
      builderContext.append("empty-cell");
    }
    builderContext.append("\">");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(Integer.valueOf(count)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final jetbrains.mps.webr.stateless.template.runtime.IRenderable callback) {
    // The body is wrapped in an IRenderable so the base template's render decides when the anchor
    // is emitted. The outer callback is passed through to doRenderMatrixReportCell, not callback_.
    super.render(builderContext, new jetbrains.mps.webr.stateless.template.runtime.IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, jetbrains.mps.webr.stateless.template.runtime.IRenderable callback_) {
        doRenderMatrixReportCell(builderContext, callback);
      }
    });
  }
  /**
   * Casts both the builder's template and the builder back to this type. A builder made by another
   * template's create fails here with ClassCastException.
   */
  public static MatrixReportCellTemplate build(jetbrains.mps.webr.stateless.template.runtime.BaseTemplate.Builder builder) {
    MatrixReportCellTemplate template = (MatrixReportCellTemplate)builder.template;
    template.init((MatrixReportCellBuilder)builder);
    return template;
  }
  public static class MatrixReportCellBuilder extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate.Builder {
    protected MatrixReportCellBuilder(MatrixReportCellTemplate template) {
      super(template);
    }
    /**
     * Each setter writes straight into the wrapped template instance and returns the builder, so
     * calls can be chained before build.
     */
    public MatrixReportCellBuilder query(String value) {
      ((MatrixReportCellTemplate)template).query = value;
      return this;
    }
    public MatrixReportCellBuilder count(int value) {
      ((MatrixReportCellTemplate)template).count = value;
      return this;
    }
    public MatrixReportCellBuilder title(String value) {
      ((MatrixReportCellTemplate)template).title = value;
      return this;
    }
    public static MatrixReportCellBuilder create() {
      return new MatrixReportCellBuilder(new MatrixReportCellTemplate());
    }
  }
}
