// Stand-in for the web framework's posted-value helpers (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class InputUtil {
  public static boolean toBoolean(Object value) {
    return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "on".equalsIgnoreCase(value.toString()));
  }
}
