// Stand-in for the data-structures library's hash set (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures.hash;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }
}
