/*
 * A stateless template that wraps content in two nested divs. The outer div carries the id and the
 * class sb-scroll-div plus an optional rootCss; the inner div, sb-scroll-div-content, holds the
 * content. An instance is made with CustomScrollDivBuilder.create(), filled through its chained
 * setters and finished with build(). render hands the base class a callback that writes the
 * markup.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * A scrolling box around the content.
 */
public class CustomScrollDivTemplate extends BaseTemplate {
  private String id;
  private String rootCss;
  private IRenderable content;

  protected CustomScrollDivTemplate() {
  }

  protected void init(CustomScrollDivTemplate.CustomScrollDivBuilder builder) {
    super.init(builder);
  }

  private void doRenderCustomScrollDiv(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    // The trailing space lets rootCss join as a second class. A null rootCss leaves only the
    // trailing space.
    builderContext.append("\" class=\"sb-scroll-div ");
    builderContext.append((rootCss == null ?
      "" :
      HtmlStringUtil.html(rootCss)
    ));
    builderContext.append("\"><div class=\"sb-scroll-div-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The content is written one indent level deeper, so the increaseIndent/decreaseIndent pair
    // around it must stay matched.
    include(content, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div></div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base class decides when to invoke this renderable; only then is the markup written, and
    // the outer callback is passed through to it.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CustomScrollDivTemplate.this.doRenderCustomScrollDiv(builderContext, callback);
      }
    });
  }

  /**
   * build casts both builder.template and the builder itself. A builder of another template class
   * fails here with ClassCastException.
   */
  public static CustomScrollDivTemplate build(BaseTemplate.Builder builder) {
    CustomScrollDivTemplate template = (CustomScrollDivTemplate) builder.template;
    template.init((CustomScrollDivTemplate.CustomScrollDivBuilder) builder);
    return template;
  }

  public static class CustomScrollDivBuilder extends BaseTemplate.Builder {
    protected CustomScrollDivBuilder(CustomScrollDivTemplate template) {
      super(template);
    }

    /**
     * Each setter writes straight into the template and returns the builder for chaining. Fields
     * left unset stay null.
     */
    public CustomScrollDivTemplate.CustomScrollDivBuilder id(String value) {
      ((CustomScrollDivTemplate) template).id = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder rootCss(String value) {
      ((CustomScrollDivTemplate) template).rootCss = value;
      return this;
    }

    public CustomScrollDivTemplate.CustomScrollDivBuilder content(IRenderable value) {
      ((CustomScrollDivTemplate) template).content = value;
      return this;
    }

    public static CustomScrollDivTemplate.CustomScrollDivBuilder create() {
      return new CustomScrollDivTemplate.CustomScrollDivBuilder(new CustomScrollDivTemplate());
    }
  }
}
