/*
 * Edits a time report inside the general report editor. render wraps this editor's three inputs in
 * a callback that the base template invokes, and the builder's create method makes the template,
 * which build then initialises.
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.charisma.smartui.report.EditReportTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of time reports: the period (its first and last day) and the field to group by (a
 * prototype's name).
 */
public class EditTimeReportTemplate extends EditReportTemplate {
  protected EditTimeReportTemplate() {
    // Registers the editor under the report kind "time".
    super("time");
  }

  private void doRenderEditTimeReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // The input names from, to and groupBy are the keys under which the values are submitted.
    input(builderContext, "From", "date", "from");
    input(builderContext, "To", "date", "to");
    input(builderContext, "Group by", "text", "groupBy");
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The inputs are passed in as a callback so that they appear where the base template places
    // its content; the outer callback is handed on to doRenderEditTimeReport.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditTimeReport(builderContext, callback);
      }
    });
  }

  public static EditTimeReportTemplate build(BaseTemplate.Builder builder) {
    // The cast holds only for builders made by EditTimeReportBuilder.create, which supplies an
    // EditTimeReportTemplate.
    EditTimeReportTemplate template = (EditTimeReportTemplate) builder.template;
    template.init(builder);
    return template;
  }

  public static class EditTimeReportBuilder extends BaseTemplate.Builder {
    protected EditTimeReportBuilder(EditTimeReportTemplate template) {
      super(template);
    }

    public static EditTimeReportTemplate.EditTimeReportBuilder create() {
      return new EditTimeReportTemplate.EditTimeReportBuilder(new EditTimeReportTemplate());
    }
  }
}
