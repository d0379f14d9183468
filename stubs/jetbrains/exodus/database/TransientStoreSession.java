// Stand-in for the entity store's transient session (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface TransientStoreSession extends StoreSession {
  void intermediateCommit();

  void intermediateAbort();

  Entity getEntity(EntityId id);

  Object getTransientChangesTracker();
}
