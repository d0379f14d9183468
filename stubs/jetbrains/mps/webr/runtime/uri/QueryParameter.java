// Stand-in for the web framework's URL query parameter (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public class QueryParameter {
  private final String name;
  private final String value;

  public QueryParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public QueryParameter(String name, Object value, TypeConvertManager typeConvertManager) {
    this(name, typeConvertManager.toString(value));
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
