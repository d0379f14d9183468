/*
 * Builds the outer HTML page used for printing: a doctype, a head with a title and the static CSS
 * links, and a body whose content comes from another renderable. render wraps doRenderPrintLayout
 * in an IRenderable for BaseTemplate.render, and the callback it received becomes the body
 * content. Subclasses override render the same way, so each subclass's markup ends up nested
 * inside its parent's.
 */
package jetbrains.youtrack.timetracking.report.print;

import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class PrintLayoutTemplate extends BaseTemplate {
  protected PrintLayoutTemplate() {
  }

  protected void init(PrintLayoutTemplate.PrintLayoutBuilder builder) {
    super.init(builder);
  }

  /**
   * Indentation stays balanced: the html and head tags each raise it once, and the decreases after
   * </head> and after </body> bring it back, so </html> lands at the level of <html>.
   */
  private final void doRenderPrintLayout(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html("Print"));
    builderContext.append("</title>");
    builderContext.appendNewLine();


    // getClass() gives the runtime class, so for a subclass instance the CSS dependencies are
    // looked up by the subclass name, not by this layout's name.
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The body tag gets no newline and no extra indent, so the inheritor's output starts right
    // after it at the same indent level as <body>.
    builderContext.append("<body>");
    include(inheritor, builderContext);
    builderContext.append("</body>");


    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }


  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderPrintLayout(builderContext, callback);
      }
    });
  }


  /**
   * Reuses the template instance the builder already holds; a builder whose template is not a
   * PrintLayoutTemplate fails here with ClassCastException.
   */
  public static PrintLayoutTemplate build(BaseTemplate.Builder builder) {
    PrintLayoutTemplate template = (PrintLayoutTemplate) builder.template;
    template.init((PrintLayoutBuilder) builder);
    return template;
  }

  public static class PrintLayoutBuilder extends BaseTemplate.Builder {
    protected PrintLayoutBuilder(PrintLayoutTemplate template) {
      super(template);
    }


    public static PrintLayoutTemplate.PrintLayoutBuilder create() {
      return new PrintLayoutTemplate.PrintLayoutBuilder(new PrintLayoutTemplate());
    }
  }
}
