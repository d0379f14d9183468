// Stand-in for the collections runtime's list factories (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListSequence {
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new Wrapper<T>(list == null ? new ArrayList<T>() : list);
  }

  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... values) {
    IListSequence<T> result = fromList(list);
    if (values != null) {
      Collections.addAll(result, values);
    }
    return result;
  }

  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> result = fromList(list);
    if (values != null) {
      for (T t : values) {
        result.add(t);
      }
    }
    return result;
  }

  private static class Wrapper<T> extends AbstractList<T> implements IListSequence<T>, Serializable {
    private final List<T> list;

    private Wrapper(List<T> list) {
      this.list = list;
    }

    public T get(int index) {
      return list.get(index);
    }

    public T set(int index, T element) {
      return list.set(index, element);
    }

    public void add(int index, T element) {
      list.add(index, element);
    }

    public T remove(int index) {
      return list.remove(index);
    }

    public int size() {
      return list.size();
    }

    public Iterator<T> iterator() {
      return list.iterator();
    }

    public ListIterator<T> listIterator(int index) {
      return list.listIterator(index);
    }
  }
}
