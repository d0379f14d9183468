// Stand-in for the text index's iterator over found entity ids (the maker's text-index library is not published).
package jetbrains.exodus.textindex.impl;

import java.util.NoSuchElementException;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

/**
 * The entities of the first count ids, as the calling thread sees them; ids of entities removed since
 * they were indexed are passed over.
 */
public class EntityIdArrayIterator extends EntityIteratorBase {
  private final PersistentEntityStoreImpl store;
  private final EntityId[] ids;
  private final int count;
  private int index;
  private Entity next;

  EntityIdArrayIterator(EntityIterableBase source, EntityId[] ids, int count) {
    super(source);
    this.store = source.getStore();
    this.ids = ids;
    this.count = count;
  }

  public boolean hasNext() {
    while (next == null && index < count) {
      next = store.getEntity(ids[index++]);
    }
    return next != null;
  }

  public Entity next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Entity result = next;
    next = null;
    return result;
  }
}
