// Stand-in for the web framework's transaction strategy of a component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.TransientStoreSession;

public interface ITransactionExecutor {
  void start();
  TransientStoreSession prolog();
  TransientStoreSession getThreadSession();
  TransientStoreSession getSession();
  void handleException(Throwable t);
  void epilog(TransientStoreSession session);
}
