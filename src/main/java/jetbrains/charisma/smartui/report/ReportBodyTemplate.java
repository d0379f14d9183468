/*
 * Puts a report body in front of the report type's own body: render() asks the Report persistent
 * class whether the entity in report has saved data and, if so, hands over to the base render and
 * from there to the subclass's drawing. Otherwise it writes the status div itself and the subclass
 * draws nothing.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of a report, shown by the report type's body (the inheritor) once a calculation has
 * saved it; until then, or while the last calculation failed, why there is none.
 */
public abstract class ReportBodyTemplate extends BaseTemplate {
  /**
   * Set through ReportBodyBuilder.report and read first thing in render, so it has to be set
   * before rendering.
   */
  protected Entity report;

  public ReportBodyTemplate() {
  }

  protected void init(ReportBodyTemplate.ReportBodyBuilder builder) {
    super.init(builder);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    // Returning right after the base render keeps the status div from being appended below the
    // real body.
    if (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).hasSavedData(report)) {
      super.render(builderContext, callback);
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-body\">");
    // No linked error entity means a calculation is still pending; a linked error means the last
    // one failed.
    builderContext.append((EntityOperations.equals(AssociationSemantics.getToOne(report, "error"), null) ?
      "The report is being calculated." :
      "The report could not be calculated: an internal error occurred."
    ));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public static class ReportBodyBuilder extends BaseTemplate.Builder {
    protected ReportBodyBuilder(ReportBodyTemplate template) {
      super(template);
    }

    public ReportBodyTemplate.ReportBodyBuilder report(Entity value) {
      ((ReportBodyTemplate) template).report = value;
      return this;
    }
  }
}
