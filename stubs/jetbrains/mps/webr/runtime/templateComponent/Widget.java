// Stand-in for the web framework's rendered element of a component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.util.ParameterUtil;
import webr.framework.controller.BaseApplication;

public class Widget {
  private final TemplateComponent component;
  private final String name;

  public Widget(TemplateComponent component, String name) {
    this.component = component;
    this.name = name;
  }

  public static void addCommandResponseSafe(TemplateComponent component, Object command) {
    if (component != null) {
      component.addCommandResponse(command);
    } else if (command != null) {
      BaseApplication.getCompositeCommand().add(command);
    }
  }

  public static void addCommandResponseSafe(Widget widget, Object command) {
    addCommandResponseSafe(widget == null ? null : widget.component, command);
  }

  // The element id written by checkId("id", fullLabeledInputName).
  public String getWidgetId() {
    return ParameterUtil.getParameterString("id", component.getFullLabeledInputName(name));
  }

  public static String getWidgetId(Widget widget) {
    return widget == null ? null : widget.getWidgetId();
  }

  // What the client script sends for a DOM event on the element whose cn is this widget's ref path.
  public String getEventName(String event) {
    return component.getRefPath(name) + ":" + event;
  }
}
