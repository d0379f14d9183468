// Stand-in for the entity store's iterable of all entities of one type id.
package jetbrains.exodus.database.impl.iterate;

import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStoreImpl;

public class EntitiesOfTypeIterable extends EntityIterableBase {
  private final int typeId;

  public EntitiesOfTypeIterable(PersistentEntityStoreImpl store, int typeId) {
    super(store);
    this.typeId = typeId;
  }

  protected EntityIterator getIteratorUnsafe() {
    String type = getStore().getEntityType(typeId);
    return iterator(type == null ? java.util.Collections.<jetbrains.exodus.database.Entity>emptyIterator() : getStore().getAll(type).iterator());
  }

  protected EntityIterableHandle getHandleImpl() {
    return handle(String.valueOf(getStore().getEntityType(typeId)));
  }
}
