// Stand-in for the web framework's bound value holding a plain value (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue<T> extends BoundValue<T> {
  public InputValue(T value) {
    super(value, null);
  }
}
