/*
 * Renders one string as an HTML-escaped span. TextComponentBuilder.create() pairs a new builder
 * with a new template, value(...) writes straight into that template, and build() casts the
 * builder's template back and runs init. render passes BaseTemplate.render a callback that runs
 * doRenderTextComponent.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * A field value shown as text.
 */
public class TextComponentTemplate extends BaseTemplate {
  /**
   * Set only through TextComponentBuilder.value before build; it is read once per render.
   */
  private String value;

  protected TextComponentTemplate() {
  }

  protected void init(TextComponentTemplate.TextComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderTextComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.append("<span class=\"sb-text-component\">");
    // Escaped, so markup inside a field value shows as text instead of becoming tags.
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("</span>");
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // BaseTemplate.render gets a wrapper whose own second argument is ignored; the caller's
    // callback travels through the closure instead.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        TextComponentTemplate.this.doRenderTextComponent(builderContext, callback);
      }
    });
  }

  public static TextComponentTemplate build(BaseTemplate.Builder builder) {
    // The cast holds only for a builder made by TextComponentBuilder.create or a subclass; any
    // other builder fails with ClassCastException.
    TextComponentTemplate template = (TextComponentTemplate) builder.template;
    template.init((TextComponentTemplate.TextComponentBuilder) builder);
    return template;
  }

  public static class TextComponentBuilder extends BaseTemplate.Builder {
    protected TextComponentBuilder(TextComponentTemplate template) {
      super(template);
    }

    public TextComponentTemplate.TextComponentBuilder value(String value) {
      ((TextComponentTemplate) template).value = value;
      return this;
    }

    public static TextComponentTemplate.TextComponentBuilder create() {
      // Each call makes a fresh template, so builders never share state.
      return new TextComponentTemplate.TextComponentBuilder(new TextComponentTemplate());
    }
  }
}
