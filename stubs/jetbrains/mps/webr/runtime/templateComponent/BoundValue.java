// Stand-in for the web framework's value bound to a form input (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import webr.framework.controller.ControllerOperations;

public class BoundValue<T> {
  private T value;
  private final ValuePopulator populator;
  private final List<EntityFieldHandler> fieldBindings = new ArrayList<EntityFieldHandler>();
  private String inputName;

  protected BoundValue(T value, ValuePopulator populator) {
    this.value = value;
    this.populator = populator;
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator populator) {
    return new BoundValue<T>(value, populator);
  }

  public T getValue() {
    return value;
  }

  void bind(String inputName) {
    this.inputName = inputName;
  }

  String getInputName() {
    return inputName;
  }

  void populate(final TemplateComponent component) {
    if (populator != null) {
      populator.populate(this, new ITemplateComponentProvider() {
        public TemplateComponent getCurrentTemplateComponent() {
          return component;
        }
      });
    }
  }

  public <V> V getParameterValue(Class<V> type) {
    return ControllerOperations.getEventParameter(inputName, type);
  }

  public void addFieldBinding(EntityFieldHandler handler) {
    fieldBindings.add(handler);
  }
}
