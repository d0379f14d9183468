// Stand-in for the data-structures library's immutable pair (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

import java.util.Objects;

public class Pair<A, B> {
  private final A first;
  private final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
  }

  public int hashCode() {
    return Objects.hash(first, second);
  }
}
