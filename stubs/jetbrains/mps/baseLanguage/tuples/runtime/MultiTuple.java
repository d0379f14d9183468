// Stand-in for the tuples runtime's tuple factory (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.tuples.runtime;

import java.util.Arrays;

public class MultiTuple {
  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new Tuple<A, B, Object, Object, Object>(a, b, null, null, null);
  }

  public static <A, B, C> Tuples._3<A, B, C> from(A a, B b, C c) {
    return new Tuple<A, B, C, Object, Object>(a, b, c, null, null);
  }

  public static <A, B, C, D, E> Tuples._5<A, B, C, D, E> from(A a, B b, C c, D d, E e) {
    return new Tuple<A, B, C, D, E>(a, b, c, d, e);
  }

  private static class Tuple<A, B, C, D, E> implements Tuples._2<A, B>, Tuples._3<A, B, C>, Tuples._5<A, B, C, D, E> {
    private final Object[] values;

    private Tuple(Object... values) {
      this.values = values;
    }

    @SuppressWarnings("unchecked")
    private <X> X at(int i) {
      return (X) values[i];
    }

    public A _0() {
      return at(0);
    }

    public B _1() {
      return at(1);
    }

    public C _2() {
      return at(2);
    }

    public D _3() {
      return at(3);
    }

    public E _4() {
      return at(4);
    }

    public E _4(E value) {
      values[4] = value;
      return value;
    }

    public boolean equals(Object o) {
      return o instanceof Tuple && Arrays.equals(values, ((Tuple<?, ?, ?, ?, ?>) o).values);
    }

    public int hashCode() {
      return Arrays.hashCode(values);
    }
  }
}
