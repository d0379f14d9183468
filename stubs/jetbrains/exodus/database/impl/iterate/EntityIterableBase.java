// Stand-in for the entity store's iterable base; its handle text is "Type" or "Type?property=value".
package jetbrains.exodus.database.impl.iterate;

import java.io.IOException;
import java.util.Iterator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase(null) {
    protected EntityIterator getIteratorUnsafe() {
      return EntityIteratorBase.EMPTY;
    }

    protected EntityIterableHandle getHandleImpl() {
      return handle("");
    }
  };
  private final PersistentEntityStoreImpl store;

  protected EntityIterableBase(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }

  public Iterator<Entity> iterator() {
    try {
      return getIteratorUnsafe();
    } catch (IOException e) {
      throw new EntityStoreException("Cannot iterate " + this, e);
    }
  }

  protected abstract EntityIterator getIteratorUnsafe() throws IOException;

  protected abstract EntityIterableHandle getHandleImpl();

  public String toString() {
    StringBuilder b = new StringBuilder();
    getHandleImpl().getStringHandle(b);
    return b.toString();
  }

  public static EntityIterableBase instantiate(PersistentEntityStoreImpl store, final String handle) {
    int q = handle.indexOf('?');
    int eq = handle.indexOf('=', q);
    final Iterable<Entity> result = q < 0 || eq < 0 ? QueryOperations.queryGetAll(handle) : QueryOperations.query(null, handle.substring(0, q), new PropertyEqual(handle.substring(q + 1, eq), handle.substring(eq + 1)));
    return new EntityIterableBase(store) {
      protected EntityIterator getIteratorUnsafe() {
        return iterator(result.iterator());
      }

      protected EntityIterableHandle getHandleImpl() {
        return handle(handle);
      }
    };
  }

  public static String getHumanReadablePresentation(String handle) {
    return handle == null ? "" : handle.trim().replaceAll("\\s*([?=])\\s*", "$1");
  }

  static EntityIterableHandle handle(final String text) {
    return new EntityIterableHandle() {
      public void getStringHandle(StringBuilder builder) {
        builder.append(text);
      }
    };
  }

  static EntityIteratorBase iterator(final Iterator<Entity> it) {
    return new EntityIteratorBase() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public Entity next() {
        return it.next();
      }
    };
  }
}
