// Stand-in for the web framework's executor with one store session per request (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PerRequestTransactionExecutor implements ITransactionExecutor {
  private boolean failed;

  public PerRequestTransactionExecutor() {
  }

  public void start() {
    failed = false;
  }

  // Joins the session the request already has; a call outside any session opens one of its own.
  public TransientStoreSession prolog() {
    return DnqUtils.beginTransientSession();
  }

  public TransientStoreSession getThreadSession() {
    return DnqUtils.getCurrentTransientSession();
  }

  public TransientStoreSession getSession() {
    return DnqUtils.getCurrentTransientSession();
  }

  public void handleException(Throwable t) {
    failed = true;
    TemplateComponent.reportHandlerException(t);
    try {
      TransientStoreUtil.abort(t, getThreadSession());
    } catch (Throwable rethrown) {
      // abort rethrows the cause; it has been reported above
    }
  }

  // A commit that fails (a constraint, a workflow rule) is reported like a failed handler.
  public void epilog(TransientStoreSession session) {
    try {
      if (!failed) {
        TransientStoreUtil.commit(session);
      }
    } catch (RuntimeException e) {
      handleException(e);
    }
    failed = false;
  }
}
