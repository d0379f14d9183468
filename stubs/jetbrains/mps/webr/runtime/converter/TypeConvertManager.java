// Stand-in for the web framework's value-to-string conversion bean (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.converter;

public interface TypeConvertManager {
  String toString(Object value);
  Object fromString(String value, String typeKey);
}
