// Stand-in for the web framework's value-to-string helper (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TypeConverterUtil {
  public static String toString(Object value) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
  }
}
