// Stand-in for the entity store's iterator base.
package jetbrains.exodus.database.impl.iterate;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterator;

public abstract class EntityIteratorBase implements EntityIterator {
  public static final EntityIteratorBase EMPTY = new EntityIteratorBase() {
    public boolean hasNext() {
      return false;
    }

    public Entity next() {
      throw new java.util.NoSuchElementException();
    }
  };

  protected EntityIteratorBase() {
  }

  /**
   * This stub ignores the source it is given and keeps no reference to it, unlike the library's
   * iterator base, which stores the iterable it walks.
   */
  protected EntityIteratorBase(EntityIterableBase source) {
  }

  public abstract boolean hasNext();

  public abstract Entity next();

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
