// Stand-in for the core library's string interner (the maker's core library is not published).
package jetbrains.exodus.core.util;

public class StringInterner {
  public static String intern(String s) {
    return s == null ? null : s.intern();
  }
}
