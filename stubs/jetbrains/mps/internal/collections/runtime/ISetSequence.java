// Stand-in for the collections runtime's set sequence (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends ISequence<T>, Set<T> {
  boolean isEmpty();

  boolean contains(Object element);

  default int count() {
    return size();
  }

  default T addElement(T element) {
    add(element);
    return element;
  }

  default ISetSequence<T> addSequence(ISequence<? extends T> seq) {
    if (seq != null) {
      for (T t : seq) {
        add(t);
      }
    }
    return this;
  }

  default T removeElement(T element) {
    remove(element);
    return element;
  }
}
