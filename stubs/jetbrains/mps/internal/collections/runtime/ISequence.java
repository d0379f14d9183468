// Stand-in for the collections runtime's lazy sequence (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface ISequence<T> extends Iterable<T> {
  private static <E> Stream<E> stream(Iterable<E> it) {
    return it == null ? Stream.empty() : StreamSupport.stream(it.spliterator(), false);
  }

  private <U> ISequence<U> lazy(Function<Stream<T>, Stream<U>> op) {
    return Sequence.fromIterable(() -> op.apply(stream(this)).iterator());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compareKeys(Object a, Object b) {
    return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : ((Comparable) a).compareTo(b));
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default int count() {
    int n = 0;
    for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  default boolean contains(T element) {
    for (T t : this) {
      if (Objects.equals(t, element)) {
        return true;
      }
    }
    return false;
  }

  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  default T last() {
    T last = null;
    for (T t : this) {
      last = t;
    }
    return last;
  }

  default T findFirst(IWhereFilter<T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return t;
      }
    }
    return null;
  }

  default boolean any(IWhereFilter<T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return true;
      }
    }
    return false;
  }

  default ISequence<T> concat(ISequence<? extends T> that) {
    return lazy(s -> Stream.concat(s, stream(that)));
  }

  default ISequence<T> skip(int n) {
    return lazy(s -> s.skip(Math.max(0, n)));
  }

  default ISequence<T> take(int n) {
    return lazy(s -> s.limit(Math.max(0, n)));
  }

  default ISequence<T> page(int from, int to) {
    return skip(from).take(to - Math.max(0, from));
  }

  default ISequence<T> distinct() {
    return lazy(s -> s.distinct());
  }

  default ISequence<T> sort(ISelector<T, Comparable<?>> key, boolean ascending) {
    Comparator<T> c = (a, b) -> compareKeys(key.select(a), key.select(b));
    return sort(c, ascending);
  }

  default ISequence<T> sort(Comparator<T> comparator, boolean ascending) {
    return lazy(s -> s.sorted(ascending ? comparator : comparator.reversed()));
  }

  default ISequence<T> subtract(ISequence<? extends T> that) {
    return lazy(s -> {
      Set<Object> excluded = new HashSet<Object>();
      stream(that).forEach(excluded::add);
      return s.filter(t -> !excluded.contains(t));
    });
  }

  default <U> ISequence<U> select(ISelector<T, U> selector) {
    return lazy(s -> s.map(selector::select));
  }

  default ISequence<T> where(IWhereFilter<T> filter) {
    return lazy(s -> s.filter(filter::accept));
  }

  default <U> ISequence<U> translate(ITranslator2<T, U> translator) {
    return lazy(s -> s.flatMap(t -> stream(translator.translate(t))));
  }

  default <S> S foldLeft(S seed, ILeftCombinator<T, S> combinator) {
    S result = seed;
    for (T t : this) {
      result = combinator.combine(result, t);
    }
    return result;
  }

  default <S> S foldRight(S seed, IRightCombinator<T, S> combinator) {
    List<T> list = toListSequence();
    S result = seed;
    for (int i = list.size() - 1; i >= 0; i--) {
      result = combinator.combine(list.get(i), result);
    }
    return result;
  }

  default void visitAll(IVisitor<T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default IListSequence<T> toListSequence() {
    List<T> list = new ArrayList<T>();
    for (T t : this) {
      list.add(t);
    }
    return ListSequence.fromList(list);
  }

  @SuppressWarnings("unchecked")
  default T[] toGenericArray(Class<T> type) {
    List<T> list = toListSequence();
    return list.toArray((T[]) Array.newInstance(type, list.size()));
  }
}
