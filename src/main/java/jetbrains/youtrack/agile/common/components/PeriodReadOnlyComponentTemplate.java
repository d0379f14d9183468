/*
 * Renders a read-only value as one span with a title, a class list and the name as text, all
 * HTML-escaped. An instance is made with PeriodReadOnlyComponentBuilder.create(), filled through
 * the inherited name setter and its own color, title and cssClass setters, and finished with
 * build(). Unlike CustomScrollDivTemplate, it writes no indent or newline, so it sits inline in
 * the surrounding markup.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * A period field the user may not change: its value (name) titled with the field's name, in its
 * color.
 */
public class PeriodReadOnlyComponentTemplate extends NameComponentTemplate {
  private String color;
  private String title;
  private String cssClass;

  protected PeriodReadOnlyComponentTemplate() {
  }

  protected void init(PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderPeriodReadOnlyComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.append("<span title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\" class=\"");
    // Only a null cssClass falls back to the default class; an empty string is kept as given.
    builderContext.append(HtmlStringUtil.html((cssClass == null ?
      "cui-inline-editor-readonly" :
      cssClass
    )));
    // color is added as an extra class name, and only when it is non-empty. For example, a null
    // cssClass and color "c1" give class="cui-inline-editor-readonly c1".
    if (color != null && color.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(color));
    }
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("</span>");
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        PeriodReadOnlyComponentTemplate.this.doRenderPeriodReadOnlyComponent(builderContext, callback);
      }
    });
  }

  /**
   * Both casts fail with ClassCastException for a builder of another template class.
   */
  public static PeriodReadOnlyComponentTemplate build(BaseTemplate.Builder builder) {
    PeriodReadOnlyComponentTemplate template = (PeriodReadOnlyComponentTemplate) builder.template;
    template.init((PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder) builder);
    return template;
  }

  /**
   * name() is inherited but returns NameComponentBuilder, so set color, title and cssClass first,
   * or the chain loses these setters.
   */
  public static class PeriodReadOnlyComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected PeriodReadOnlyComponentBuilder(PeriodReadOnlyComponentTemplate template) {
      super(template);
    }

    public PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder color(String value) {
      ((PeriodReadOnlyComponentTemplate) template).color = value;
      return this;
    }

    public PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder title(String value) {
      ((PeriodReadOnlyComponentTemplate) template).title = value;
      return this;
    }

    public PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder cssClass(String value) {
      ((PeriodReadOnlyComponentTemplate) template).cssClass = value;
      return this;
    }

    public static PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder create() {
      return new PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder(new PeriodReadOnlyComponentTemplate());
    }
  }
}
