// Stand-in for the closures runtime's function types (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _void_P2_E0<P1, P2> {
    void invoke(P1 p1, P2 p2);
  }

  public interface _void_P3_E0<P1, P2, P3> {
    void invoke(P1 p1, P2 p2, P3 p3);
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }
}
