// Stand-in for the collections runtime's list sequence (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IListSequence<T> extends ISequence<T>, List<T> {
  boolean isEmpty();

  boolean contains(Object element);

  default int count() {
    return size();
  }

  default T getElement(int index) {
    return get(index);
  }

  default T addElement(T element) {
    add(element);
    return element;
  }

  default IListSequence<T> addSequence(ISequence<? extends T> seq) {
    if (seq != null) {
      for (T t : seq) {
        add(t);
      }
    }
    return this;
  }

  default T removeLastElement() {
    return remove(size() - 1);
  }

  default IListSequence<T> reversedList() {
    List<T> copy = new ArrayList<T>(this);
    Collections.reverse(copy);
    return ListSequence.fromList(copy);
  }
}
