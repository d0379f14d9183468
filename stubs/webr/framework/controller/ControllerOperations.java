// Stand-in for the web framework's access to posted request data (the maker's page runtime is not published).
package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;

public class ControllerOperations {
  public static <T> T getEventParameter(String name, Class<T> type) {
    return convert(new PopulateParameters(BaseApplication.getRequest()).get(name), type);
  }

  public static <T> T getLabeledInputValue(String widgetId, Class<T> type) {
    return getEventParameter(widgetId, type);
  }

  // Every value posted under the widget id; comma-separated values (a list's order) count one by one.
  public static <T> List<T> getLabeledInputValues(String widgetId, Class<T> type, boolean skipEmpty) {
    List<T> result = new ArrayList<T>();
    for (Object value : new PopulateParameters(BaseApplication.getRequest()).getAll(widgetId)) {
      for (Object part : value instanceof String ? ((String) value).split(",") : new Object[]{value}) {
        T converted = convert(part, type);
        if (converted != null || !skipEmpty) {
          result.add(converted);
        }
      }
    }
    return result;
  }

  public static ResponseAction getDefaultResponseAction() {
    return ResponseFactory.getJsResponseFactory().getDefaultResponse();
  }

  private static <T> T convert(Object value, Class<T> type) {
    if (value != null && !type.isPrimitive() && type.isInstance(value)) {
      return (T) value;
    }
    if (value != null && !(value instanceof String)) {
      return null;
    }
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) value, type.getName());
  }
}
