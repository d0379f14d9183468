// Stand-in for the web framework's page commands (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.controller.BaseApplication;

public class BaseHtmlTemplate {
  public static Object redirect(Object component, String url) {
    return BaseApplication.command("redirect", "url", url);
  }

  public static Object redirectBack(Object component) {
    return BaseApplication.command("back");
  }

  public static Object showErrorMessage(TemplateComponent component, String text) {
    return BaseApplication.command("message", "text", text, "error", true);
  }

  public static Object showInfoMessage(TemplateComponent component, String text, int millis) {
    return BaseApplication.command("message", "text", text, "error", false, "millis", millis);
  }

  public static Object showInfoMessage(TemplateComponent component, String text) {
    return showInfoMessage(component, text, 5000);
  }
}
