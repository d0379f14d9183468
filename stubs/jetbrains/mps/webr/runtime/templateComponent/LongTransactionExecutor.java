// Stand-in for the web framework's executor keeping one store session across requests (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LongTransactionExecutor implements ITransactionExecutor {
  private TransientStoreSession session;
  private TransientStoreSession outer;

  public LongTransactionExecutor() {
  }

  public void start() {
  }

  // Sets the thread's own session aside and attaches this executor's session, opening it on first use.
  public TransientStoreSession prolog() {
    outer = DnqUtils.getCurrentTransientSession();
    if (outer != null) {
      TransientStoreUtil.suspend(outer);
    }
    if (session == null) {
      session = DnqUtils.beginTransientSession();
    } else {
      DnqUtils.resumeTransientSession(session);
    }
    return session;
  }

  public TransientStoreSession getThreadSession() {
    return DnqUtils.getCurrentTransientSession();
  }

  public TransientStoreSession getSession() {
    return session;
  }

  public void handleException(Throwable t) {
    TemplateComponent.reportHandlerException(t);
    if (t instanceof ConstraintsValidationException) {
      // the refused changes stay in the session for the user to correct
      return;
    }
    TransientStoreSession failed = session;
    session = null;
    try {
      TransientStoreUtil.abort(t, failed);
    } catch (Throwable rethrown) {
      // abort rethrows the cause; it has been reported above
    }
  }

  // The session stays open (detached) for the next request; the handlers commit it with intermediateCommit.
  public void epilog(TransientStoreSession s) {
    if (session != null && DnqUtils.getCurrentTransientSession() == session) {
      TransientStoreUtil.suspend(session);
    }
    if (outer != null) {
      DnqUtils.resumeTransientSession(outer);
      outer = null;
    }
  }
}
