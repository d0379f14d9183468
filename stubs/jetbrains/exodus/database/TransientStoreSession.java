// Stand-in for the entity store's transient session (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface TransientStoreSession extends StoreSession {
  void intermediateCommit();

  void intermediateAbort();

  Entity getEntity(EntityId id);

  Object getTransientChangesTracker();

  // Runs the action on this thread once the session commits; an aborted session drops it.
  void afterCommit(Runnable action);
}
