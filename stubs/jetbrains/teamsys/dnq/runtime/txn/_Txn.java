// Stand-in for the entity store's transaction helpers.
package jetbrains.teamsys.dnq.runtime.txn;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class _Txn {
  // in the thread's session, or in a new one committed at the end
  public static void run(final _FunctionTypes._void_P0_E0 closure) {
    if (DnqUtils.getCurrentTransientSession() != null) {
      closure.invoke();
    } else {
      runNew(closure);
    }
  }

  // always in a new session; the thread's session, if any, is suspended meanwhile
  public static void runNew(final _FunctionTypes._void_P0_E0 closure) {
    evalNew(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        closure.invoke();
        return null;
      }
    });
  }

  public static <T> T eval(_FunctionTypes._return_P0_E0<T> closure) {
    return DnqUtils.getCurrentTransientSession() != null ? closure.invoke() : evalNew(closure);
  }

  public static <T> T evalNew(_FunctionTypes._return_P0_E0<T> closure) {
    TransientStoreSession outer = DnqUtils.getCurrentTransientSession();
    if (outer != null) {
      TransientStoreUtil.suspend(outer);
    }
    try {
      TransientStoreSession session = PersistentEntityStoreImpl.getCurrent().getTransientStore().beginSession();
      T result;
      try {
        result = closure.invoke();
      } catch (Throwable t) {
        TransientStoreUtil.abort(t, session);
        throw new IllegalStateException(t);
      }
      TransientStoreUtil.commit(session);
      return result;
    } finally {
      if (outer != null) {
        DnqUtils.resumeTransientSession(outer);
      }
    }
  }
}
