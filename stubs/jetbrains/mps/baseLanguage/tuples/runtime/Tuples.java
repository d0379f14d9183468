// Stand-in for the tuples runtime's tuple interfaces (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  public interface _2<A, B> {
    A _0();

    B _1();
  }

  public interface _3<A, B, C> {
    A _0();

    B _1();

    C _2();
  }

  public interface _5<A, B, C, D, E> {
    A _0();

    B _1();

    C _2();

    D _3();

    E _4();

    E _4(E value);
  }
}
