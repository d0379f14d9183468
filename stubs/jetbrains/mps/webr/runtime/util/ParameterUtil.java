// Stand-in for the web framework's element and input name helpers (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ParameterUtil {
  // name, then each part converted by typeConvertManager, joined by "_".
  public static String getParameterString(String name, Object... params) {
    if (params == null || params.length == 0) {
      return name;
    }
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    StringBuilder sb = new StringBuilder(name);
    for (Object param : params) {
      sb.append('_').append(converter.toString(param));
    }
    return sb.toString();
  }

  // Name under which an input posts its value; the bound value (second argument) reads the same name.
  public static String getParameterStringWithPost(String name, Object... params) {
    return getParameterString(name, params);
  }

  public static String getParameterStringWithPost(String name, boolean boundValue, Object... params) {
    return getParameterStringWithPost(name, params);
  }

  public static String getParameterStringWithPost(String name, boolean boundValue) {
    return getParameterStringWithPost(name);
  }

  public static String getParameterStringWithPost(String name) {
    return getParameterString(name);
  }

  public static String getHtmlComponentId(String name) {
    return getParameterString("id", name);
  }

  // The value goes back into the password input as is: the bound input writes whatever is posted.
  public static String wrapPasswordValue(String value) {
    return value == null ? "" : value;
  }
}
