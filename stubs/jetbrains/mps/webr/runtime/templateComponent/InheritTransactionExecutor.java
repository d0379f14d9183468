// Stand-in for the web framework's executor joining the enclosing store session (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class InheritTransactionExecutor extends PerRequestTransactionExecutor implements ITransactionExecutor {
  public InheritTransactionExecutor() {
  }
}
