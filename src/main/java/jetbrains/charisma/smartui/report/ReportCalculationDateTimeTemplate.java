/*
 * Writes a single line telling when the report's last calculation ended: the builder's report()
 * sets the entity, build() runs the base init, and render() hands the base render a callback that
 * draws the line. The time comes from the report's lastCalculated property, the failure wording
 * from whether an error entity is linked, and the time zone from the logged-in user.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * When the report's last calculation ended (in the current user's time zone), and whether it
 * failed.
 */
public class ReportCalculationDateTimeTemplate extends BaseTemplate {
  /**
   * Read twice while drawing: its lastCalculated property and its error link.
   */
  private Entity report;

  protected ReportCalculationDateTimeTemplate() {
  }

  private void doRenderReportCalculationDateTime(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Read as a boxed value so that an unset property comes back as null; that case wins over any
    // error link.
    Long lastCalculated = (Long) PrimitiveAssociationSemantics.get(report, "lastCalculated", null);
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-calculated\">");
    if (lastCalculated == null) {
      builderContext.append("Not calculated yet");
    } else {
      // Only the prefix; the formatted time follows in the same div, giving for instance
      // "Calculation failed " followed by the time.
      builderContext.append((EntityOperations.equals(AssociationSemantics.getToOne(report, "error"), null) ?
        "Calculated " :
        "Calculation failed "
      ));
      // Converts the stored value into the current user's time zone, prints it with the shared
      // humanDateTime formatter and escapes the result for HTML.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(lastCalculated, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderReportCalculationDateTime(builderContext, callback);
      }
    });
  }

  /**
   * Accepts the base Builder, so the cast throws ClassCastException when the builder's template is
   * of another type.
   */
  public static ReportCalculationDateTimeTemplate build(BaseTemplate.Builder builder) {
    ReportCalculationDateTimeTemplate template = (ReportCalculationDateTimeTemplate) builder.template;
    template.init(builder);
    return template;
  }

  public static class ReportCalculationDateTimeBuilder extends BaseTemplate.Builder {
    protected ReportCalculationDateTimeBuilder(ReportCalculationDateTimeTemplate template) {
      super(template);
    }

    public ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder report(Entity value) {
      ((ReportCalculationDateTimeTemplate) template).report = value;
      return this;
    }

    public static ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder create() {
      return new ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder(new ReportCalculationDateTimeTemplate());
    }
  }
}
