/*
 * Renders the sprint selector. A wrapper div holds a GoToSprint link on each side, a version box
 * with a progress placeholder and the current version name, and a combobox input; the sprint dates
 * button follows it. The builder supplies the sprint and a two-element prevNext tuple: the first
 * element feeds the left GoToSprintTemplate and the second feeds the right one. Nested templates
 * are built and included inline into the same builderContext, so their output appears at the
 * current indent and in call order.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintSelectTemplate extends BaseTemplate {
  private Entity sprint;
  /**
   * Version names for the left and right GoToSprint links, in that order; the tuple is
   * dereferenced unconditionally, so a null tuple makes rendering fail with NullPointerException.
   */
  private Tuples._2<String, String> prevNext;

  protected SprintSelectTemplate() {
  }

  protected void init(SprintSelectTemplate.SprintSelectBuilder builder) {
    super.init(builder);
  }

  private final void doRenderSprintSelect(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-version-wrp\">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent just before its closing tag; changing one
    // without the other skews the indentation of everything emitted afterwards.
    builderContext.increaseIndent();
    // Left link, built from prevNext's first element with left set to true.
    BaseTemplate.include(GoToSprintTemplate.build(GoToSprintTemplate.GoToSprintBuilder.create().versionName(prevNext._0()).left(true)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-version\" id=\"version\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-progress\" id=\"progress\"></div>");
    builderContext.appendNewLine();
    // A sprint with no version shows the nullValueText of its agile's version field in place of a
    // name; both branches HTML-escape the text.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(sprint, "version"), null))) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "version"), "name", String.class, null)));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "versionField"), "nullValueText", String.class, null)));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox bind\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Right link, built from prevNext's second element with left set to false, emitted after the
    // combobox.
    BaseTemplate.include(GoToSprintTemplate.build(GoToSprintTemplate.GoToSprintBuilder.create().versionName(prevNext._1()).left(false)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The dates button is included after the wrapper div is closed, so it lands outside the
    // wrapper, and it is built with the same sprint.
    BaseTemplate.include(SprintDatesTemplate.build(SprintDatesTemplate.SprintDatesBuilder.create().sprint(sprint)), builderContext);
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        SprintSelectTemplate.this.doRenderSprintSelect(builderContext, callback);
      }
    });
  }

  /**
   * Requires a builder created by SprintSelectBuilder.create; any other builder makes the casts
   * throw ClassCastException.
   */
  public static SprintSelectTemplate build(BaseTemplate.Builder builder) {
    SprintSelectTemplate template = (SprintSelectTemplate) builder.template;
    template.init((SprintSelectTemplate.SprintSelectBuilder) builder);
    return template;
  }

  public static class SprintSelectBuilder extends BaseTemplate.Builder {
    protected SprintSelectBuilder(SprintSelectTemplate template) {
      super(template);
    }

    public SprintSelectTemplate.SprintSelectBuilder sprint(Entity value) {
      ((SprintSelectTemplate) template).sprint = value;
      return this;
    }

    /**
     * Stores the tuple as given; the first element is used for the left link and the second for
     * the right.
     */
    public SprintSelectTemplate.SprintSelectBuilder prevNext(Tuples._2<String, String> value) {
      ((SprintSelectTemplate) template).prevNext = value;
      return this;
    }

    public static SprintSelectTemplate.SprintSelectBuilder create() {
      return new SprintSelectTemplate.SprintSelectBuilder(new SprintSelectTemplate());
    }
  }
}
