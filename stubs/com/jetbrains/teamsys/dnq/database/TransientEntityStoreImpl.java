// Stand-in for the entity store's transient layer: one session per thread, and the flush listeners.
package com.jetbrains.teamsys.dnq.database;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;

public class TransientEntityStoreImpl implements TransientEntityStore {
  private final PersistentEntityStoreImpl store;
  private final ThreadLocal<TransientSessionImpl> current = new ThreadLocal<TransientSessionImpl>();
  private final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();

  public TransientEntityStoreImpl(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public TransientStoreSession getThreadSession() {
    return current.get();
  }

  public TransientSessionImpl beginSession() {
    TransientSessionImpl result = new TransientSessionImpl(store);
    current.set(result);
    return result;
  }

  public void suspend(TransientStoreSession session) {
    if (current.get() == session) {
      current.remove();
    }
  }

  public void resume(TransientStoreSession session) {
    current.set((TransientSessionImpl) session);
  }

  void detach(TransientSessionImpl session) {
    suspend(session);
  }

  public void addListener(TransientStoreSessionListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TransientStoreSessionListener listener) {
    listeners.remove(listener);
  }

  List<TransientStoreSessionListener> getListeners() {
    return listeners;
  }
}
