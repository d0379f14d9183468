// Stand-in for the collections runtime's iterable helpers (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<String> strings, String separator) {
    return strings == null ? "" : String.join(separator, strings);
  }
}
