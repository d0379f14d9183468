// Stand-in for the core library's map keyed by strings (the maker's core library is not published).
package jetbrains.exodus.core.util;

public class StringHashMap<V> extends java.util.HashMap<String, V> {
  public StringHashMap() {
  }
}
