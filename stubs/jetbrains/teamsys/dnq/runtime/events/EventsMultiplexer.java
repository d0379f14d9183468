// Stand-in for the entity store's event bus: listeners per type (sub types included) or per entity hear the changes of each flush.
package jetbrains.teamsys.dnq.runtime.events;

import com.jetbrains.teamsys.dnq.database.EntityData;
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventsMultiplexer {
  private static final Log log = LogFactory.getLog(EventsMultiplexer.class);
  private static final EventsMultiplexer INSTANCE = new EventsMultiplexer();
  private final Map<String, List<IEntityListener<Entity>>> typeListeners = new ConcurrentHashMap<String, List<IEntityListener<Entity>>>();
  private final Map<EntityId, List<IEntityListener<Entity>>> entityListeners = new ConcurrentHashMap<EntityId, List<IEntityListener<Entity>>>();

  public static EventsMultiplexer getInstance() {
    return INSTANCE;
  }

  public void addListener(Entity e, IEntityListener<Entity> listener) {
    if (e != null) {
      list(entityListeners, e.getId()).add(listener);
    }
  }

  public void addListener(String type, IEntityListener<Entity> listener) {
    list(typeListeners, type).add(listener);
  }

  public void removeListener(String type, IEntityListener<Entity> listener) {
    list(typeListeners, type).remove(listener);
  }

  public static void removeListenerSafe(Entity e, IEntityListener<Entity> listener) {
    if (e != null) {
      list(INSTANCE.entityListeners, e.getId()).remove(listener);
    }
  }

  public static final int BEFORE_CONSTRAINTS = 0;
  public static final int SYNC = 1;
  public static final int ASYNC = 2;

  // BEFORE_CONSTRAINTS and SYNC run inside the flushing session (before and after the constraints check);
  // ASYNC callbacks are queued on the store's event thread after the write, each in its own session.
  public void fire(Set<TransientEntityChange> changes, Map<PersistentEntityId, EntityData> old, final int phase) {
    for (final TransientEntityChange c : changes) {
      final TransientEntityImpl current = TransientEntityImpl.of(c.getTransientEntity());
      List<IEntityListener<Entity>> listeners = new ArrayList<IEntityListener<Entity>>(list(entityListeners, current.getId()));
      for (String t = current.getType(); t != null; t = DnqUtils.superType(t)) {
        listeners.addAll(list(typeListeners, t));
      }
      if (c.getChangeType() == EntityChangeType.REMOVE && phase == ASYNC) {
        entityListeners.remove(current.getId());
      }
      EntityData oldData = old.get(current.getPersistentId());
      final Entity before = oldData == null ? null : new TransientEntityImpl(current.getStore(), current.getPersistentId(), current.getType(), oldData, c.getChangedMembers());
      for (final IEntityListener<Entity> l : listeners) {
        if (phase != ASYNC) {
          call(l, c.getChangeType(), before, current, phase);
        } else {
          final PersistentEntityStoreImpl store = current.getStore();
          store.queueEvent(new Runnable() {
            public void run() {
              TransientSessionImpl session = store.getTransientStore().beginSession();
              try {
                call(l, c.getChangeType(), before, current, phase);
                session.commit();
              } catch (Throwable t) {
                log.error("Entity listener failed on " + c, t);
                session.abort();
              }
            }
          });
        }
      }
    }
  }

  private static void call(IEntityListener<Entity> l, EntityChangeType kind, Entity before, Entity current, int phase) {
    if (kind == EntityChangeType.ADD) {
      if (phase == BEFORE_CONSTRAINTS) {
        l.addedSyncBeforeConstraints(current);
      } else if (phase == SYNC) {
        l.addedSync(current);
      } else {
        l.addedAsync(current);
      }
    } else if (kind == EntityChangeType.UPDATE) {
      if (phase == BEFORE_CONSTRAINTS) {
        l.updatedSyncBeforeConstraints(before, current);
      } else if (phase == SYNC) {
        l.updatedSync(before, current);
      } else {
        l.updatedAsync(before, current);
      }
    } else if (phase == BEFORE_CONSTRAINTS) {
      l.removedSyncBeforeConstraints(current);
    } else if (phase == SYNC) {
      l.removedSync(current);
    } else {
      l.removedAsync(current);
    }
  }

  private static <K> List<IEntityListener<Entity>> list(Map<K, List<IEntityListener<Entity>>> map, K key) {
    List<IEntityListener<Entity>> result = map.get(key);
    if (result == null) {
      synchronized (map) {
        result = map.get(key);
        if (result == null) {
          map.put(key, result = new CopyOnWriteArrayList<IEntityListener<Entity>>());
        }
      }
    }
    return result;
  }
}
