// Stand-in for the collections runtime's set factories (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetSequence {
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new Wrapper<T>(set == null ? new LinkedHashSet<T>() : set);
  }

  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> result = fromSet(set);
    if (values != null) {
      for (T t : values) {
        result.add(t);
      }
    }
    return result;
  }

  private static class Wrapper<T> extends AbstractSet<T> implements ISetSequence<T>, Serializable {
    private final Set<T> set;

    private Wrapper(Set<T> set) {
      this.set = set;
    }

    public Iterator<T> iterator() {
      return set.iterator();
    }

    public int size() {
      return set.size();
    }

    public boolean contains(Object element) {
      return set.contains(element);
    }

    public boolean add(T element) {
      return set.add(element);
    }

    public boolean remove(Object element) {
      return set.remove(element);
    }
  }
}
