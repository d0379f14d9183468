/*
 * Renders the sprint's finish date as a compact button: the day of month, with the short month
 * name in a superscript. When the sprint's agile grants the update operation, the output is a
 * clickable link. It is an editSprint link showing the date, or a newSprint link labelled New when
 * no finish date is set. Without that permission the date is drawn as a disabled span, and only
 * whitespace is emitted when the finish date is missing. The sprint comes from SprintDatesBuilder,
 * and its finish value is read again for each piece of markup that needs it.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.InlineDateFormatter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import webr.framework.function.HtmlStringUtil;

public class SprintDatesTemplate extends BaseTemplate {
  /**
   * The sprint's agile decides whether the editable branch is taken, and its finish value, a
   * nullable Long, decides what is shown.
   */
  private Entity sprint;

  protected SprintDatesTemplate() {
  }

  protected void init(SprintDatesTemplate.SprintDatesBuilder builder) {
    super.init(builder);
  }

  /**
   * Picks one of four outputs from two tests: first update permission on the agile, then whether
   * finish is set.
   */
  private final void doRenderSprintDates(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(sprint, "agile"))) {
      builderContext.appendIndent();
      // finish is read as a boxed Long; a null value means the sprint has no end date, which
      // routes to the New link.
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null))) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"sb-btn sb-btn-wide sb-border3 sb-edit-sprint\" id=\"editSprint\" href=\"javascript:void(0)\"><span class=\"sb-edit-sprint-date-end\">");
        // The day of month of the finish timestamp; for example, a finish on the 15th prints 15.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.get((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null), DateTimeFieldType.dayOfMonth())));
        builderContext.append("<sup class=\"sb-sprint-sup\">");
        // The month label converts the timestamp to the JVM's default time zone and formats it
        // with the MMM pattern. A finish on 15 March would therefore print Mar next to 15 under an
        // English locale, and the zone follows the server's default setting.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null), DateTimeZone.getDefault()), new InlineDateFormatter() {
          @Override
          public DateTimeFormatter createFormatter() {
            // A new formatter is built on each render; the MMM pattern yields the short text name
            // of the month.
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            builder.appendPattern("MMM");
            return builder.toFormatter();
          }
        }.createFormatter(), null)));
        builderContext.append("</sup><span class=\"sb-menu-arrow\"></span></span></a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a class=\"sb-btn sb-btn-wide sb-border3 sb-edit-sprint\" id=\"newSprint\" href=\"javascript:void(0)\"><span class=\"sb-sprint-newdate-label\">New</span></a>");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"sb-btn sb-border3 sb-btn-disabled sb-edit-sprint\">");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.get((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null), DateTimeFieldType.dayOfMonth())));
        builderContext.append("<sup class=\"sb-sprint-sup\">");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(sprint, "finish", null), DateTimeZone.getDefault()), new InlineDateFormatter() {
          @Override
          public DateTimeFormatter createFormatter() {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            builder.appendPattern("MMM");
            return builder.toFormatter();
          }
        }.createFormatter(), null)));
        builderContext.append("</sup></span>");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        SprintDatesTemplate.this.doRenderSprintDates(builderContext, callback);
      }
    });
  }

  /**
   * Expects a builder from SprintDatesBuilder.create; any other builder makes the casts throw
   * ClassCastException.
   */
  public static SprintDatesTemplate build(BaseTemplate.Builder builder) {
    SprintDatesTemplate template = (SprintDatesTemplate) builder.template;
    template.init((SprintDatesTemplate.SprintDatesBuilder) builder);
    return template;
  }

  public static class SprintDatesBuilder extends BaseTemplate.Builder {
    protected SprintDatesBuilder(SprintDatesTemplate template) {
      super(template);
    }

    /**
     * Stores the sprint directly on the wrapped template and returns the builder for chaining.
     */
    public SprintDatesTemplate.SprintDatesBuilder sprint(Entity value) {
      ((SprintDatesTemplate) template).sprint = value;
      return this;
    }

    /**
     * Each call creates a fresh template, so separate date buttons never share a sprint.
     */
    public static SprintDatesTemplate.SprintDatesBuilder create() {
      return new SprintDatesTemplate.SprintDatesBuilder(new SprintDatesTemplate());
    }
  }
}
