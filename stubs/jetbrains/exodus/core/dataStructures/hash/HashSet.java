// Stand-in for the data-structures library's hash set (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures.hash;

import java.util.AbstractSet;
import java.util.Iterator;

public class HashSet<E> extends AbstractSet<E> {
  private final java.util.HashSet<E> set = new java.util.HashSet<E>();

  public HashSet() {
  }

  public int size() {
    return set.size();
  }

  public Iterator<E> iterator() {
    return set.iterator();
  }

  public boolean contains(Object o) {
    return set.contains(o);
  }

  public boolean add(E e) {
    return set.add(e);
  }

  public boolean remove(Object o) {
    return set.remove(o);
  }
}
