// Stand-in for the text index's base of iterables over search hits (the maker's text-index library is not published).
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;

/**
 * Hits of a query on the index, searched anew on each iteration; entityTypeId -1 allows any type.
 */
abstract class HitsEntityIterableBase extends EntityIterableBase {
  protected final TextIndexManagerImpl textIndexManager;
  protected final int entityTypeId;

  HitsEntityIterableBase(TextIndexManagerImpl textIndexManager, int entityTypeId) {
    super(textIndexManager.getPersistentStore());
    this.textIndexManager = textIndexManager;
    this.entityTypeId = entityTypeId;
  }

  static class HitsEntityIterableHandleBase implements EntityIterableHandle {
    private final PersistentEntityStoreImpl store;

    HitsEntityIterableHandleBase(PersistentEntityStoreImpl store) {
      this.store = store;
    }

    /**
     * Subclasses append what they searched for.
     */
    public void getStringHandle(StringBuilder builder) {
      builder.append("textIndex:").append(store.getName());
    }
  }
}
