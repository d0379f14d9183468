// Stand-in for the entity store's transient (session) layer (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface TransientEntityStore {
  TransientStoreSession getThreadSession();
}
