// Stand-in for the web framework's component rendering helpers (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  // Marks the element with the path of the component rendering it.
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    TemplateComponent component = builderContext.getCurrentTemplateComponent();
    if (component != null) {
      builderContext.append(" tc=\"" + HtmlStringUtil.html(component.getPath()) + "\"");
    }
  }

  // The index-th parameter of the event: the element's attribute p<index>, posted by the client script.
  public static <T> T getParameter(int index, Class<T> type) {
    return ControllerOperations.getEventParameter("p" + index, type);
  }
}
