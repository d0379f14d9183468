/*
 * Builds a full HTML error page: a head with the title and static CSS and JavaScript dependencies,
 * then a body holding a browser check, a content div and a footer. The builder sets the title and
 * an optional extra body class; build casts and initialises the template. render passes the
 * superclass an IRenderable that calls doRenderErrorLayout with the caller's __builder__ as
 * inheritor, and that inheritor's output fills the content div. The increaseIndent and
 * decreaseIndent calls are paired so that nested elements come out indented.
 */
package jetbrains.youtrack.agile.common.errors;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.common.ui.BrowserCheckTemplate;
import jetbrains.youtrack.common.ui.FooterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;

public class ErrorLayoutTemplate extends BaseTemplate {
  private String title;
  private String css;

  protected ErrorLayoutTemplate() {
  }

  protected void init(final ErrorLayoutBuilder builder) {
    super.init(builder);
  }

  private void doRenderErrorLayout(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable inheritor) {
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
    // The page title is the application name from the centralManager bean, a space, then title,
    // all HTML-escaped together. For example, "Tracker" and "Not Found" give "Tracker Not Found".
    // A null title appears as the text "null".
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " " + this.title));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    // The dependency templates are keyed by the runtime class name, so a subclass gets its own CSS
    // and script set.
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create()
        .templateClassName(this.getClass().getName())), builderContext);
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create()
        .templateClassName(this.getClass().getName())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The body class joins the fixed error-page classes, the browser-specific class and the
    // optional escaped css. When css is null only the trailing space remains.
    builderContext.append("<body class=\"agile sb-error-page ");
    builderContext.append(UserAgentUtil.getBrowserSpecificCssClass());
    builderContext.append(" ");
    builderContext.append((this.css != null) ? HtmlStringUtil.html(this.css) : "");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    include(BrowserCheckTemplate.build(BrowserCheckTemplate.BrowserCheckBuilder.create()), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-error-page-content\">");
    // The inheritor's markup goes between the opening and closing div with no newline before it.
    // If inheritor is null, the div's content depends on how include treats a null renderable.
    include(inheritor, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    include(FooterTemplate.build(FooterTemplate.FooterBuilder.create()), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext __parent__, final @Nullable IRenderable __builder__) {
    super.render(__parent__, new IRenderable() {
      public void render(TemplateBuilderContext _context_, IRenderable _child_) {
        ErrorLayoutTemplate.this.doRenderErrorLayout(_context_, __builder__);
      }
    });
  }

  /**
   * builder must be an ErrorLayoutBuilder wrapping an ErrorLayoutTemplate; otherwise the casts
   * throw ClassCastException.
   */
  public static ErrorLayoutTemplate build(BaseTemplate.Builder builder) {
    ErrorLayoutTemplate template = (ErrorLayoutTemplate) builder.template;
    template.init((ErrorLayoutBuilder) builder);
    return template;
  }


  /**
   * The setters write directly into the template; title should be set, since it is concatenated
   * into the page title.
   */
  public static class ErrorLayoutBuilder extends BaseTemplate.Builder {
    protected ErrorLayoutBuilder(ErrorLayoutTemplate t) {
      super(t);
    }

    public ErrorLayoutBuilder title(String value) {
      ((ErrorLayoutTemplate) template).title = value;
      return this;
    }

    public ErrorLayoutBuilder css(String value) {
      ((ErrorLayoutTemplate) template).css = value;
      return this;
    }


    public static ErrorLayoutBuilder create() {
      return new ErrorLayoutBuilder(new ErrorLayoutTemplate());
    }
  }
}
