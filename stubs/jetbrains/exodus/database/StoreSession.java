// Stand-in for the entity store's session (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface StoreSession {
}
