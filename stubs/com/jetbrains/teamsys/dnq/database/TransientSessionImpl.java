// Stand-in for the entity store's transient session: the thread's working copies, flushed to the store on commit.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TransientSessionImpl implements TransientStoreSession {
  private final PersistentEntityStoreImpl store;
  // working copies of the entities touched in this session; orig holds the committed version each was copied from (null: created here)
  final Map<PersistentEntityId, EntityData> work = new LinkedHashMap<PersistentEntityId, EntityData>();
  final Map<PersistentEntityId, EntityData> orig = new HashMap<PersistentEntityId, EntityData>();
  final Set<PersistentEntityId> removed = new LinkedHashSet<PersistentEntityId>();
  private final TransientChangesTrackerImpl tracker = new TransientChangesTrackerImpl(this);
  int modCount;
  private boolean open = true;
  private Set<TransientEntityChange> flushed = new LinkedHashSet<TransientEntityChange>();
  private final List<Runnable> afterCommit = new ArrayList<Runnable>();

  public TransientSessionImpl(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public static TransientSessionImpl required(PersistentEntityStoreImpl store) {
    TransientSessionImpl result = (TransientSessionImpl) store.getTransientStore().getThreadSession();
    if (result == null || !result.open) {
      throw new IllegalStateException("No transient session on this thread");
    }
    return result;
  }

  public EntityData view(EntityId id) {
    EntityData result = work.get(id);
    return result != null ? result : store.committed(id);
  }

  EntityData forWrite(PersistentEntityId id) {
    checkOpen();
    modCount++;
    EntityData result = work.get(id);
    if (result == null) {
      EntityData committed = store.committed(id);
      if (committed == null) {
        throw new EntityRemovedInDatabaseException("Entity " + id + " was removed");
      }
      orig.put(id, committed);
      work.put(id, result = committed.copy());
    }
    return result;
  }

  EntityData detach(PersistentEntityId id) {
    EntityData result = forWrite(id);
    work.remove(id);
    orig.remove(id);
    removed.remove(id);
    return result;
  }

  public TransientEntityImpl newEntity(String type) {
    checkOpen();
    modCount++;
    PersistentEntityId id = store.newId(type);
    work.put(id, new EntityData(type, id));
    orig.put(id, null);
    return new TransientEntityImpl(store, id, type, null, null);
  }

  void markRemoved(PersistentEntityId id) {
    forWrite(id);
    removed.add(id);
  }

  public boolean isRemoved(EntityId id) {
    return removed.contains(id);
  }

  public boolean isNew(EntityId id) {
    return orig.containsKey(id) && orig.get(id) == null;
  }

  public boolean isTouched(EntityId id) {
    return work.containsKey(id);
  }

  public List<PersistentEntityId> getCreated() {
    List<PersistentEntityId> result = new ArrayList<PersistentEntityId>();
    for (PersistentEntityId id : work.keySet()) {
      if (orig.get(id) == null && !removed.contains(id)) {
        result.add(id);
      }
    }
    return result;
  }

  public Set<String> getChangedMembers(EntityId id) {
    EntityData data = work.get(id);
    return data == null ? Collections.<String>emptySet() : data.diff(orig.get(id));
  }

  public Set<TransientEntityChange> getChanges() {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (Map.Entry<PersistentEntityId, EntityData> e : work.entrySet()) {
      EntityData old = orig.get(e.getKey());
      boolean isRemoved = removed.contains(e.getKey());
      if (old == null && isRemoved) {
        continue;
      }
      Set<String> members = e.getValue().diff(old);
      if (old != null && !isRemoved && members.isEmpty()) {
        continue;
      }
      EntityChangeType kind = isRemoved ? EntityChangeType.REMOVE : (old == null ? EntityChangeType.ADD : EntityChangeType.UPDATE);
      result.add(new TransientEntityChange(new TransientEntityImpl(store, e.getKey(), e.getValue().type, isRemoved ? e.getValue() : null, members), kind, members));
    }
    return result;
  }

  public void intermediateCommit() {
    flush();
  }

  public void intermediateAbort() {
    checkOpen();
    discard();
  }

  private void discard() {
    work.clear();
    orig.clear();
    removed.clear();
  }

  public void flush() {
    checkOpen();
    if (getChanges().isEmpty()) {
      return;
    }
    // listeners and checks read through the thread's session, so this one is attached while it flushes
    TransientEntityStoreImpl transientStore = store.getTransientStore();
    TransientStoreSession previous = transientStore.getThreadSession();
    transientStore.resume(this);
    try {
      flushAttached();
    } finally {
      if (previous == null) {
        transientStore.suspend(this);
      } else {
        transientStore.resume(previous);
      }
    }
  }

  private void flushAttached() {
    List<TransientStoreSessionListener> listeners = store.getTransientStore().getListeners();
    for (TransientStoreSessionListener l : listeners) {
      l.beforeFlush(getChanges());
    }
    EventsMultiplexer.getInstance().fire(getChanges(), new HashMap<PersistentEntityId, EntityData>(orig), EventsMultiplexer.BEFORE_CONSTRAINTS);
    for (TransientEntityChange c : getChanges()) {
      BasePersistentClassImpl pc = DnqUtils.getPersistentClassInstance(c.getTransientEntity(), c.getTransientEntity().getType());
      if (pc != null) {
        pc.executeBeforeFlushTrigger(c.getTransientEntity());
      }
    }
    Set<TransientEntityChange> changes;
    Map<PersistentEntityId, EntityData> old;
    // one flush at a time from the checks to the write, so two sessions can't both pass a uniqueness or incoming-link check
    synchronized (store.getTransientStore()) {
      checkConstraints(getChanges());
      for (TransientStoreSessionListener l : listeners) {
        l.beforeFlushAfterConstraintsCheck(getChanges());
      }
      EventsMultiplexer.getInstance().fire(getChanges(), new HashMap<PersistentEntityId, EntityData>(orig), EventsMultiplexer.SYNC);
      changes = getChanges();
      old = new HashMap<PersistentEntityId, EntityData>(orig);
      store.apply(work, orig, removed);
    }
    discard();
    flushed.addAll(changes);
    for (TransientStoreSessionListener l : listeners) {
      l.flushed(changes);
    }
    EventsMultiplexer.getInstance().fire(changes, old, EventsMultiplexer.ASYNC);
  }

  public void commit() {
    if (!open) {
      return;
    }
    try {
      flush();
    } catch (RuntimeException e) {
      abort();
      throw e;
    } catch (Error e) {
      abort();
      throw e;
    }
    close();
    for (TransientStoreSessionListener l : store.getTransientStore().getListeners()) {
      if (!flushed.isEmpty()) {
        l.commited(flushed);
      }
    }
    for (Runnable action : afterCommit) {
      action.run();
    }
    afterCommit.clear();
  }

  public void abort() {
    if (open) {
      discard();
      afterCommit.clear();
      close();
    }
  }

  public void afterCommit(Runnable action) {
    checkOpen();
    afterCommit.add(action);
  }

  private void close() {
    open = false;
    store.getTransientStore().detach(this);
  }

  public Entity getEntity(EntityId id) {
    return store.getEntity(id);
  }

  public Object getTransientChangesTracker() {
    return tracker;
  }

  private void checkOpen() {
    if (!open) {
      throw new IllegalStateException("The transient session is finished");
    }
  }

  private void checkConstraints(Set<TransientEntityChange> changes) {
    List<String> errors = new ArrayList<String>();
    Set<PersistentEntityId> removedNow = new LinkedHashSet<PersistentEntityId>();
    for (TransientEntityChange c : changes) {
      TransientEntityImpl e = TransientEntityImpl.of(c.getTransientEntity());
      if (c.getChangeType() == EntityChangeType.REMOVE) {
        removedNow.add(e.getPersistentId());
        continue;
      }
      BasePersistentClassImpl pc = DnqUtils.getPersistentClassInstance(e, e.getType());
      if (pc == null) {
        continue;
      }
      EntityData data = e.read();
      Set<String> names = new LinkedHashSet<String>(pc.required);
      names.addAll(store.getModelMetaData().getPropertyNames(e.getType()));
      for (String name : names) {
        Object value = data.props.containsKey(name) ? data.props.get(name) : data.blobs.get(name);
        if ((value == null || "".equals(value)) && pc.isPropertyRequired(name, e)) {
          errors.add("Property \"" + name + "\" of " + e.getType() + " is required");
        }
      }
      for (String name : pc.unique) {
        Object value = data.props.get(name);
        if (value == null) {
          continue;
        }
        for (Entity other : store.getAll(e.getType())) {
          if (!other.equals(e) && EntityData.same(value, TransientEntityImpl.of(other).getProperty(name))) {
            errors.add(e.getType() + " with " + name + " \"" + value + "\" already exists");
            break;
          }
        }
      }
    }
    if (!removedNow.isEmpty()) {
      // target -> (source type + link name) -> linking entities
      Map<PersistentEntityId, Map<List<String>, List<Entity>>> incoming = new LinkedHashMap<PersistentEntityId, Map<List<String>, List<Entity>>>();
      for (EntityData source : store.getAllData()) {
        if (removed.contains(source.id)) {
          continue;
        }
        for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> link : source.links.entrySet()) {
          for (PersistentEntityId target : link.getValue()) {
            if (removedNow.contains(target)) {
              Map<List<String>, List<Entity>> perLink = incoming.get(target);
              if (perLink == null) {
                incoming.put(target, perLink = new LinkedHashMap<List<String>, List<Entity>>());
              }
              List<String> key = Arrays.asList(source.type, link.getKey());
              if (!perLink.containsKey(key)) {
                perLink.put(key, new ArrayList<Entity>());
              }
              perLink.get(key).add(new TransientEntityImpl(store, source.id, source.type, null, null));
            }
          }
        }
      }
      for (Map.Entry<PersistentEntityId, Map<List<String>, List<Entity>>> e : incoming.entrySet()) {
        EntityData targetData = work.get(e.getKey());
        Entity target = new TransientEntityImpl(store, e.getKey(), targetData.type, targetData, null);
        for (Map.Entry<List<String>, List<Entity>> perLink : e.getValue().entrySet()) {
          BasePersistentClassImpl pc = DnqUtils.getPersistentClassInstance(null, perLink.getKey().get(0));
          String linkName = perLink.getKey().get(1);
          IncomingLinkViolation violation = pc != null ? pc.createIncomingLinkViolation(linkName) : new IncomingLinkViolation(linkName);
          violation.init(target, perLink.getKey().get(0), perLink.getValue());
          errors.addAll(violation.getDescription());
        }
      }
    }
    if (!errors.isEmpty()) {
      throw new ConstraintsValidationException(errors);
    }
  }
}
