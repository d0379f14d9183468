/*
 * The matrix report editor: `render` lets the base editor render and passes a callback that adds
 * two selects of filterable field presentations, one for columns and one for rows. Instances are
 * made with `EditMatrixReportBuilder.create()` and then `build()`, which initializes the template
 * from the builder.
 */
package jetbrains.charisma.smartui.report;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of matrix reports: the fields of the axes, among those the current user may filter
 * by.
 */
public class EditMatrixReportTemplate extends EditReportTemplate {
  protected EditMatrixReportTemplate() {
    super("matrix");
  }

  private void doRenderEditMatrixReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    List<String> fields = new ArrayList<String>();
    // Only fields the current user may filter by are offered; axes store a field by its
    // presentation, which is what the select lists.
    for (BaseField field : BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident())) {
      fields.add(field.getPresentation());
    }
    select(builderContext, "Columns", "xAxis", fields);
    // Both axes choose from the same list.
    select(builderContext, "Rows", "yAxis", fields);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base template decides where the matrix-specific selects appear, by calling this
    // callback.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditMatrixReport(builderContext, callback);
      }
    });
  }

  public static EditMatrixReportTemplate build(BaseTemplate.Builder builder) {
    // The cast holds for builders made by `create()`, which always wrap an
    // `EditMatrixReportTemplate`.
    EditMatrixReportTemplate template = (EditMatrixReportTemplate) builder.template;
    template.init(builder);
    return template;
  }

  public static class EditMatrixReportBuilder extends BaseTemplate.Builder {
    protected EditMatrixReportBuilder(EditMatrixReportTemplate template) {
      super(template);
    }

    public static EditMatrixReportTemplate.EditMatrixReportBuilder create() {
      return new EditMatrixReportTemplate.EditMatrixReportBuilder(new EditMatrixReportTemplate());
    }
  }
}
