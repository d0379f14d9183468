// Stand-in for the closures runtime's mutable holders of captured locals (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean(boolean value) {
      this.value = value;
    }
  }
}
