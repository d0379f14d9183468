// Stand-in for the entity store's session helpers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;

public class TransientStoreUtil {
  public static void suspend(TransientStoreSession session) {
    PersistentEntityStoreImpl.getCurrent().getTransientStore().suspend(session);
  }

  public static void commit(TransientStoreSession session) {
    if (session != null) {
      ((TransientSessionImpl) session).commit();
    }
  }

  // Aborts the session and rethrows e (a checked throwable wrapped in a RuntimeException).
  public static void abort(Throwable e, TransientStoreSession session) {
    if (session != null) {
      ((TransientSessionImpl) session).abort();
    }
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    if (e instanceof Error) {
      throw (Error) e;
    }
    throw new RuntimeException(e);
  }
}
