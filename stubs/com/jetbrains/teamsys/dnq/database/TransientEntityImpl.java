// Stand-in for the entity store's entity handle: reads go to the thread's session (or the committed state), writes to the session.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;

public class TransientEntityImpl implements TransientEntity {
  private final PersistentEntityStoreImpl store;
  private final PersistentEntityId id;
  private final String type;
  // a fixed version (history, the old side of an event) or the data of a temporary entity
  private EntityData fixed;
  private boolean temporary;
  // the members changed by the flush this handle was handed out for (event listeners)
  private final Set<String> changes;

  public TransientEntityImpl(PersistentEntityStoreImpl store, PersistentEntityId id, String type, EntityData fixed, Set<String> changes) {
    this.store = store;
    this.id = id;
    this.type = type;
    this.fixed = fixed;
    this.changes = changes;
  }

  public static TransientEntityImpl of(Entity e) {
    return (TransientEntityImpl) e;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }

  public EntityId getId() {
    return id;
  }

  public PersistentEntityId getPersistentId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public int getVersion() {
    return read().version;
  }

  public String toIdString() {
    return id.toString();
  }

  public boolean isTemporary() {
    return temporary;
  }

  public void markAsTemporary() {
    if (!temporary) {
      fixed = TransientSessionImpl.required(store).detach(id);
      temporary = true;
    }
  }

  public EntityData getFixed() {
    return fixed;
  }

  public Set<String> getChanges() {
    return changes;
  }

  public EntityData readOrNull() {
    return fixed != null ? fixed : store.view(id);
  }

  public EntityData read() {
    EntityData result = readOrNull();
    if (result == null) {
      throw new EntityRemovedInDatabaseException(type + " " + id + " was removed");
    }
    return result;
  }

  public EntityData write() {
    if (temporary) {
      return fixed;
    }
    if (fixed != null) {
      throw new IllegalStateException("A past version of " + this + " can't be changed");
    }
    return TransientSessionImpl.required(store).forWrite(id);
  }

  public Object getProperty(String name) {
    return read().props.get(name);
  }

  public void setProperty(String name, Object value) {
    EntityData data = write();
    store.getModelMetaData().learnProperty(type, name);
    if (value == null) {
      data.props.remove(name);
    } else {
      data.props.put(name, value);
    }
  }

  public Object getBlob(String name) {
    return read().blobs.get(name);
  }

  public void setBlob(String name, Object value) {
    EntityData data = write();
    if (value == null) {
      data.blobs.remove(name);
    } else {
      data.blobs.put(name, value);
    }
  }

  public List<Entity> getLinks(String name) {
    List<Entity> result = new ArrayList<Entity>();
    EntityData data = readOrNull();
    if (data != null && data.links.get(name) != null) {
      for (PersistentEntityId target : data.links.get(name)) {
        Entity e = store.getEntity(target);
        if (e != null) {
          result.add(e);
        }
      }
    }
    return result;
  }

  public Entity getLink(String name) {
    List<Entity> result = getLinks(name);
    return result.isEmpty() ? null : result.get(0);
  }

  public void addLink(String name, Entity target) {
    write().links(name).add(of(target).id);
  }

  public void removeLink(String name, Entity target) {
    write().links(name).remove(of(target).id);
  }

  public void clearLinks(String name) {
    write().links.remove(name);
  }

  public boolean equals(Object o) {
    return o instanceof TransientEntityImpl && ((TransientEntityImpl) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return type + "[" + id + "]";
  }
}
