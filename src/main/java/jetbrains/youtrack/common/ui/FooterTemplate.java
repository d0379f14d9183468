/*
 * Renders the page footer as one div holding the application name, fetched from the
 * "centralManager" bean and HTML-escaped. FooterBuilder.create() makes a fresh template inside a
 * builder, and build() takes that template back out and initialises it, so create() must come
 * first. render() passes the base class a callback, and the footer is written when that callback
 * runs.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;

/**
 * The foot of the pages: the application's name.
 */
public class FooterTemplate extends BaseTemplate {
  protected FooterTemplate() {
  }

  protected void init(FooterTemplate.FooterBuilder builder) {
    super.init(builder);
  }

  private void doRenderFooter(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-footer\">");
    // The bean is looked up on every render, so the name is the one the bean returns at that
    // moment. Escaping keeps any markup in the name from reaching the page as HTML.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        // The caller's callback is forwarded as the inheritor argument, but the footer writer
        // appends nothing from it.
        FooterTemplate.this.doRenderFooter(builderContext, callback);
      }
    });
  }

  public static FooterTemplate build(BaseTemplate.Builder builder) {
    // The cast only succeeds for a builder made by FooterBuilder.create(); a builder holding some
    // other template throws ClassCastException here.
    FooterTemplate template = (FooterTemplate) builder.template;
    template.init((FooterTemplate.FooterBuilder) builder);
    return template;
  }

  public static class FooterBuilder extends BaseTemplate.Builder {
    protected FooterBuilder(FooterTemplate template) {
      super(template);
    }

    public static FooterTemplate.FooterBuilder create() {
      return new FooterTemplate.FooterBuilder(new FooterTemplate());
    }
  }
}
