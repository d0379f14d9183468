// Stand-in for the entity store's entity iterator (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

import java.util.Iterator;

public interface EntityIterator extends Iterator<Entity> {
}
