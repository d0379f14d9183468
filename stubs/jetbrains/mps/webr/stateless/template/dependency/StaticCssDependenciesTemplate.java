// Stand-in for the web framework's stateless template writing a template's CSS links (the maker's page runtime is not published).
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class StaticCssDependenciesTemplate extends BaseTemplate {
  private String templateClassName;

  protected StaticCssDependenciesTemplate() {
  }

  // One link per CSS file registered for the template class (and its inner templates).
  public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
    TemplateDependencyManager manager = BaseApplication.getTemplateDependencyManager();
    if (manager != null) {
      for (String css : manager.getCssDependencies(null, templateClassName)) {
        builderContext.appendIndent();
        builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlStringUtil.html(UrlUtil.getResourceUri(css)) + "\"/>");
        builderContext.appendNewLine();
      }
    }
    super.render(builderContext, inheritor);
  }

  public static StaticCssDependenciesTemplate build(BaseTemplate.Builder builder) {
    StaticCssDependenciesTemplate template = (StaticCssDependenciesTemplate) builder.template;
    template.init(builder);
    return template;
  }

  public static class StaticCssDependenciesBuilder extends BaseTemplate.Builder {
    protected StaticCssDependenciesBuilder(StaticCssDependenciesTemplate template) {
      super(template);
    }

    public static StaticCssDependenciesTemplate.StaticCssDependenciesBuilder create() {
      return new StaticCssDependenciesTemplate.StaticCssDependenciesBuilder(new StaticCssDependenciesTemplate());
    }

    public StaticCssDependenciesTemplate.StaticCssDependenciesBuilder templateClassName(String templateClassName) {
      ((StaticCssDependenciesTemplate) template).templateClassName = templateClassName;
      return this;
    }
  }
}
