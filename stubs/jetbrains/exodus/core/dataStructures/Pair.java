// Stand-in for the data-structures library's immutable pair (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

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
}
