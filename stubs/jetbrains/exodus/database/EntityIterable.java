// Stand-in for the entity store's entity iterable (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface EntityIterable extends Iterable<Entity> {
}
