// Stand-in for the web framework's component commands (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.controller.BaseApplication;

public class HtmlTemplate {
  // Loading renders the component in full again (it may have been a hidden placeholder).
  public static Object load(TemplateComponent component) {
    setHidden(component, false);
    return refresh(component);
  }

  public static Object unload(TemplateComponent component) {
    setHidden(component, true);
    return refresh(component);
  }

  // Re-renders the component once the event is handled and replaces its element in the page.
  public static Object refresh(TemplateComponent component) {
    return BaseApplication.command("refresh", "component", component);
  }

  private static void setHidden(TemplateComponent component, boolean hidden) {
    component.getTemplateParameters().put("hidden", hidden);
  }
}
