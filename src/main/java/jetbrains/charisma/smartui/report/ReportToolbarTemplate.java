/*
 * Renders the toolbar div of a report page: a Print link, an Export link, then whatever the
 * inheritor renders inside the same div. ReportToolbarBuilder.create() makes the template, and its
 * report and type setters fill its fields. build() then runs init, which computes both URLs from
 * those fields, so the setters must be called before build(). render hands BaseTemplate.render a
 * wrapper around the toolbar body, and the caller's callback becomes the inheritor included after
 * the two links.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The toolbar of a report page: its print view and its CSV export; a report type's toolbar adds
 * its own buttons (the inheritor).
 */
public class ReportToolbarTemplate extends BaseTemplate {
  /**
   * Set only through the builder and read once, in init, to build both URLs.
   */
  private Entity report;
  private String type;
  /**
   * Computed in init rather than by the builder; null until init has run.
   */
  private String printUrl;
  private String exportUrl;

  protected ReportToolbarTemplate() {
  }

  /**
   * The links need the report and its type.
   */
  protected void init(ReportToolbarTemplate.ReportToolbarBuilder builder) {
    super.init(builder);
    // Built once here from the report and type as the builder left them, not at render time; a
    // report or type that was never set reaches ReportPages.getUrl as null.
    printUrl = ReportPages.getUrl(type, ReportPages.PRINT, report);
    exportUrl = ReportPages.getUrl(type, ReportPages.EXPORT, report);
  }

  /**
   * The inheritor is rendered inside the div after the two links, one indent level deeper, so a
   * subclass's buttons join the same toolbar.
   */
  private void doRenderReportToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-toolbar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-btn sb-btn-normal\" target=\"_blank\" title=\"Print\" href=\"");
    // Escaped because the URL goes inside a double-quoted href attribute.
    builderContext.append(HtmlStringUtil.html(printUrl));
    builderContext.append("\">Print</a><a class=\"sb-btn sb-btn-normal\" title=\"Export to CSV\" href=\"");
    builderContext.append(HtmlStringUtil.html(exportUrl));
    builderContext.append("\">Export</a>");
    builderContext.appendNewLine();
    include(inheritor, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The caller's callback is captured as the inheritor; the wrapper ignores the renderable it is
    // itself given.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderReportToolbar(builderContext, callback);
      }
    });
  }

  public static ReportToolbarTemplate build(BaseTemplate.Builder builder) {
    // The builder must be a ReportToolbarBuilder whose template is a ReportToolbarTemplate, or one
    // of the casts throws ClassCastException.
    ReportToolbarTemplate template = (ReportToolbarTemplate) builder.template;
    template.init((ReportToolbarTemplate.ReportToolbarBuilder) builder);
    return template;
  }

  public static class ReportToolbarBuilder extends BaseTemplate.Builder {
    protected ReportToolbarBuilder(ReportToolbarTemplate template) {
      super(template);
    }

    public ReportToolbarTemplate.ReportToolbarBuilder report(Entity value) {
      ((ReportToolbarTemplate) template).report = value;
      return this;
    }

    public ReportToolbarTemplate.ReportToolbarBuilder type(String value) {
      ((ReportToolbarTemplate) template).type = value;
      return this;
    }

    public static ReportToolbarTemplate.ReportToolbarBuilder create() {
      return new ReportToolbarTemplate.ReportToolbarBuilder(new ReportToolbarTemplate());
    }
  }
}
