// Stand-in for the web framework's script dependency helpers (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class LinkUtil {
  public static final String DEFER_STRING = " defer=\"defer\"";

  // Emits script tags for the scripts the dynamic template needs beyond those of the page (none when no dependencies are registered).
  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    TemplateDependencyManager manager = BaseApplication.getTemplateDependencyManager();
    if (manager == null || !(builderContext instanceof StreamBuilderContext)) {
      return;
    }
    StreamBuilderContext context = (StreamBuilderContext) builderContext;
    String templateClass = manager.getTemplateClassName(templateName);
    for (String script : manager.getDynamicDependencies(manager.getTemplateClassName(context.getCurrentLayoutName()), manager.getTemplateClassName(context.getCurrentTemplateName()), templateClass == null ? templateName : templateClass)) {
      builderContext.append("<script type=\"text/javascript\" src=\"" + HtmlStringUtil.html(UrlUtil.getResourceUri(script)) + "\"" + DEFER_STRING + "></script>");
    }
  }
}
