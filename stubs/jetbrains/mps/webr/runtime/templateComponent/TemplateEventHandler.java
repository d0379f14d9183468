// Stand-in for the web framework's event handler of a component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 action;
  private final _FunctionTypes._return_P0_E0<Boolean> enabled;

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 action, _FunctionTypes._return_P0_E0<Boolean> enabled) {
    this.eventName = eventName;
    this.action = action;
    this.enabled = enabled;
  }

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 action) {
    this(eventName, action, null);
  }

  public TemplateEventHandler(String eventName) {
    this(eventName, null, null);
  }

  public String getEventName() {
    return eventName;
  }

  public boolean isEnabled() {
    Boolean b = enabled == null ? Boolean.TRUE : enabled.invoke();
    return b != null && b;
  }

  public void handle() {
    if (action != null) {
      action.invoke();
    }
  }
}
