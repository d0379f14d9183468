// Stand-in for the web framework's stateless template writing a template's script tags (the maker's page runtime is not published).
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class StaticJavascriptDependenciesTemplate extends BaseTemplate {
  private String templateClassName;

  protected StaticJavascriptDependenciesTemplate() {
  }

  // The framework's client script, then the sorted scripts registered for the template class.
  public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
    String contextPath = BaseApplication.getRequest() == null ? "" : BaseApplication.getRequest().getContextPath();
    script(builderContext, contextPath + BaseApplication.SCRIPT_PATH);
    TemplateDependencyManager manager = BaseApplication.getTemplateDependencyManager();
    if (manager != null) {
      for (String js : manager.getSortedDependencies(null, templateClassName)) {
        script(builderContext, UrlUtil.getResourceUri(js));
      }
    }
    super.render(builderContext, inheritor);
  }

  private static void script(TemplateBuilderContext builderContext, String src) {
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\" src=\"" + HtmlStringUtil.html(src) + "\"></script>");
    builderContext.appendNewLine();
  }

  public static StaticJavascriptDependenciesTemplate build(BaseTemplate.Builder builder) {
    StaticJavascriptDependenciesTemplate template = (StaticJavascriptDependenciesTemplate) builder.template;
    template.init(builder);
    return template;
  }

  public static class StaticJavascriptDependenciesBuilder extends BaseTemplate.Builder {
    protected StaticJavascriptDependenciesBuilder(StaticJavascriptDependenciesTemplate template) {
      super(template);
    }

    public static StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder create() {
      return new StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder(new StaticJavascriptDependenciesTemplate());
    }

    public StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder templateClassName(String templateClassName) {
      ((StaticJavascriptDependenciesTemplate) template).templateClassName = templateClassName;
      return this;
    }
  }
}
