/*
 * Renders the toolbar of a time report, with two buttons titled Per User and Per Issue placed
 * inside the parent ReportToolbarTemplate layout. init sets the builder's type to time before the
 * parent init runs. build expects the TimeReportToolbarBuilder that create() made and returns the
 * template that builder holds.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.charisma.smartui.report.ReportToolbarTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeReportToolbarTemplate extends ReportToolbarTemplate {
  protected TimeReportToolbarTemplate() {
  }

  private final void doRenderTimeReportToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // Fixed markup: the output depends on no report data or builder field.
    builderContext.append("<a class=\"sb-btn sb-btn-normal sb-toolbar-btn-gr-first sb-border-left3\" id=\"perUser\" title=\"Per User\"><span class=\"sb-toolbar-ico sb-assign-ico\"></span></a><a class=\"sb-btn sb-btn-normal sb-border-right3 sb-toolbar-btn-last\" id=\"perIssue\" title=\"Per Issue\"><span class=\"sb-toolbar-ico sb-report-ico\"></span></a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable next) {
        TimeReportToolbarTemplate.this.doRenderTimeReportToolbar(builderContext, inheritor);
      }
    });
  }

  protected void init(final TimeReportToolbarBuilder builder) {
    // type is set before super.init so the parent initialises with time as its type.
    builder.type("time");
    super.init(builder);
  }

  /**
   * The casts need a TimeReportToolbarBuilder holding a TimeReportToolbarTemplate, as create()
   * makes; other builders throw ClassCastException.
   */
  public static TimeReportToolbarTemplate build(Builder builder) {
    TimeReportToolbarTemplate instance = (TimeReportToolbarTemplate) builder.template;
    instance.init((TimeReportToolbarBuilder) builder);
    return instance;
  }

  public static class TimeReportToolbarBuilder extends ReportToolbarBuilder {
    protected TimeReportToolbarBuilder(TimeReportToolbarTemplate template) {
      super(template);
    }

    public static TimeReportToolbarBuilder create() {
      return new TimeReportToolbarBuilder(new TimeReportToolbarTemplate());
    }
  }
}
