// Stand-in for the data-structures library's hash map (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
  public HashMap() {
  }
}
