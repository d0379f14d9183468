// Stand-in for the collections runtime's sequence factories (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class Sequence {
  public static <T> ISequence<T> singleton(T value) {
    return fromIterable(Collections.singletonList(value));
  }

  public static <T> ISequence<T> fromIterable(Iterable<T> source) {
    if (source instanceof ISequence) {
      return (ISequence<T>) source;
    }
    Iterable<T> it = source == null ? Collections.<T>emptyList() : source;
    return new ISequence<T>() {
      public Iterator<T> iterator() {
        return it.iterator();
      }
    };
  }

  @SafeVarargs
  public static <T> ISequence<T> fromArray(T... values) {
    return fromIterable(values == null ? null : Arrays.asList(values));
  }
}
